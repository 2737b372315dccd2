/*
 * Speed-test reply: an optional Speed result from the "speed" key and the test's status string
 * from the "status" key, both returned unchanged.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class WanSpeedResponse {
    @SerializedName("speed")
    @JsonOptional
    private Speed speedResponse;
    @SerializedName("status")
    private String speedTestStatus;

    public final Speed getSpeedResponse() {
        return speedResponse;
    }

    public final String getSpeedTestStatus() {
        return speedTestStatus;
    }
}
