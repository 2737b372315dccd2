/*
 * Unwraps the optional JSON "result" array into a list of VPN profiles; it is null when the key is
 * absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import java.util.List;

public final class VPNResponse {
    @SerializedName("result")
    @JsonOptional
    private List<VPN> vpnList;

    public final List<VPN> getVpnList() {
        return vpnList;
    }
}
