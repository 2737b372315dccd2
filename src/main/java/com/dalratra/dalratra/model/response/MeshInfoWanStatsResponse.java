/*
 * Gson-mapped wrapper that reads a MeshInfoWanStats object from the JSON "result" key, leaving it
 * null when that key is absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class MeshInfoWanStatsResponse {

    @SerializedName("result")
    @JsonOptional
    private MeshInfoWanStats meshInfoWanStats;

    public final MeshInfoWanStats getMeshInfoWanStats() {
        return meshInfoWanStats;
    }
}
