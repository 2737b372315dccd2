package com.dalratra.dalratra.model.response;

import c.b.c.x.c_2;

import com.dalratra.dalratra.model.JsonOptional;

/**
 * WAN stats from the "result" key; the getter returns null when the key was absent.
 */
public final class MeshInfoWanStatsResponse {

    @c_2("result")
    @JsonOptional
    private MeshInfoWanStats meshInfoWanStats;

    public final MeshInfoWanStats getMeshInfoWanStats() {
        return meshInfoWanStats;
    }
}
