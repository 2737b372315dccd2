/*
 * Wraps the JSON "result" array as a list of MeshBriefInfoResponse items. The getter hands out the
 * list itself, or null if the key was absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import java.util.List;

public final class RouterMeshBriefInfoResponse {
    @SerializedName("result")
    @JsonOptional
    private List<MeshBriefInfoResponse> meshBriefInfoResponseList;

    public final List<MeshBriefInfoResponse> getMeshBriefInfoResponseList() {
        return this.meshBriefInfoResponseList;
    }
}
