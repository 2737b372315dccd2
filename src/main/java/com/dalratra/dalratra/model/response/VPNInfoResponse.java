/*
 * Unwraps the optional JSON "result" object into a VPNInfo; it is null when the key is absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class VPNInfoResponse {
    @SerializedName("result")
    @JsonOptional
    private VPNInfo vpnNetInfo;

    public final VPNInfo getVpnNetInfo() {
        return this.vpnNetInfo;
    }
}
