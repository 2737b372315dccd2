/*
 * Wraps the LAN config under result; getLanNetConfig returns null when the reply lacks it.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class LANNetInfoResponse {
    @JsonOptional
    @SerializedName("result") private LANNetConfig lanNetConfig;

    public final LANNetConfig getLanNetConfig() {
        return lanNetConfig;
    }
}
