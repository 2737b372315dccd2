/*
 * Wraps the JSON "result" object as a WanStatusResponse; the getter returns null when the key was
 * absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class RouterCheckWanStatusResponse {
    @SerializedName("result")
    @JsonOptional
    private WanStatusResponse wanStatusResponse;

    public final WanStatusResponse getWanStatusResponse() {
        return this.wanStatusResponse;
    }
}
