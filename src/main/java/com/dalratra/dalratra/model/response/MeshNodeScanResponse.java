/*
 * Gson-mapped wrapper that reads the list of scanned mesh nodes from the JSON "result" array; the
 * list is null when the key is absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import java.util.List;

public final class MeshNodeScanResponse {
    @SerializedName("result")
    @JsonOptional
    private List<MeshNodeScanModel> meshNodeScanModels;

    public final List<MeshNodeScanModel> getMeshNodeScanModels() {
        return meshNodeScanModels;
    }
}
