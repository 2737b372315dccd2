/*
 * Maps the JSON "enabled" flag and the "default_vpn" string into two private fields.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

public final class VPNConfig {
    @SerializedName("enabled")
    private boolean mEnabled;
    @SerializedName("default_vpn")
    private String mDefaultVPN;
}
