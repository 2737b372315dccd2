/*
 * Top-level iperf result that exposes the end section, or null when it is absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class IperfReturnModel {
    @JsonOptional
    @SerializedName("end") private IperfEnd iperfEnd;

    public final IperfEnd getIperfEnd() {
        return iperfEnd;
    }
}
