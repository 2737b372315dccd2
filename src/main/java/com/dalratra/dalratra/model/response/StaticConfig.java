/*
 * Wraps the JSON "netinfo" object as a NetInfoResponse, which the getter returns as is.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

public final class StaticConfig {
    @SerializedName("netinfo")
    private NetInfoResponse netInfoResponse;

    public final NetInfoResponse getNetInfoResponse() {
        return this.netInfoResponse;
    }
}
