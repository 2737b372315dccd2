/*
 * Holds the optional JSON "netinfo" object as a NetInfo6Response; the getter returns null when the
 * key was absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class StaticConfig6 {
    @SerializedName("netinfo")
    @JsonOptional
    private NetInfo6Response netInfoResponse;

    public final NetInfo6Response getNetInfoResponse() {
        return this.netInfoResponse;
    }
}
