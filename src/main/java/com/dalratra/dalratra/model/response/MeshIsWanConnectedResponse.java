/*
 * Gson-mapped wrapper that takes the WAN connection status object from the JSON "result" key, or
 * null if the key is missing.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class MeshIsWanConnectedResponse {

    @SerializedName("result")
    @JsonOptional
    private WanStatusResponse wanStatusResponse;

    public final WanStatusResponse getWanStatusResponse() {
        return wanStatusResponse;
    }
}
