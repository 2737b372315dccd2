/*
 * Wraps the JSON "result" object as a WanSpeedResponse; the getter returns null when the key was
 * absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class RouterToInternetSpeedResponse {
    @SerializedName("result")
    @JsonOptional
    private WanSpeedResponse wanSpeedResponse;

    public final WanSpeedResponse getWanSpeedResponse() {
        return this.wanSpeedResponse;
    }
}
