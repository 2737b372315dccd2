/*
 * Wraps the JSON "result" object as a MeshInfoResponse; the getter returns null when the key was
 * absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class RouterMeshInfoResponse {
    @SerializedName("result")
    @JsonOptional
    private MeshInfoResponse meshInfoResponse;

    public final MeshInfoResponse getMeshInfoResponse() {
        return this.meshInfoResponse;
    }
}
