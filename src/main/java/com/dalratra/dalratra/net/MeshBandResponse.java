/*
 * Gson wrapper that reads the JSON "result" object into a MeshBandsSupported; the field stays null
 * when the response has no "result" key.
 */
package com.dalratra.dalratra.net;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class MeshBandResponse {

    @SerializedName("result")
    @JsonOptional
    private MeshBandsSupported meshBandsSupported;

    public final MeshBandsSupported getMeshBandsSupported() {
        return meshBandsSupported;
    }

    public final void setMeshBandsSupported(MeshBandsSupported meshBandsSupported) {
        this.meshBandsSupported = meshBandsSupported;
    }
}
