package com.dalratra.dalratra.model.response;

import c.b.c.x.c_2;

import com.dalratra.dalratra.model.JsonOptional;

/**
 * WAN connection status from the "result" key; the getter returns null when the key was absent.
 */
public final class MeshIsWanConnectedResponse {

    @c_2("result")
    @JsonOptional
    private WanStatusResponse wanStatusResponse;

    public final WanStatusResponse getWanStatusResponse() {
        return wanStatusResponse;
    }
}
