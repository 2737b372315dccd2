package com.dalratra.dalratra.model.response;

import c.b.c.x.c_2;

import com.dalratra.dalratra.model.JsonOptional;

import java.util.List;

/**
 * Scanned nodes from the "result" key; the getter returns null, not an empty list, when the key is
 * absent.
 */
public final class MeshNodeScanResponse {
    @c_2("result")
    @JsonOptional
    private List<MeshNodeScanModel> meshNodeScanModels;

    public final List<MeshNodeScanModel> getMeshNodeScanModels() {
        return meshNodeScanModels;
    }
}
