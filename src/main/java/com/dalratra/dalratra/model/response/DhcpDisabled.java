/*
 * Gson model that holds the netinfo object sent in a DHCP-disabled block.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

public final class DhcpDisabled {
    @SerializedName("netinfo") private NetInfoResponse mNetInfoResponse;
}
