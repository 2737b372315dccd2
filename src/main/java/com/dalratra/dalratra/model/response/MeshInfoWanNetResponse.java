package com.dalratra.dalratra.model.response;

import c.b.c.x.c_2;

import com.dalratra.dalratra.model.JsonOptional;

/**
 * IPv4 WAN network info from the "result" key; the getter returns null when the key was absent.
 */
public final class MeshInfoWanNetResponse {

    @c_2("result")
    @JsonOptional
    private WANNetInfo wanNetInfo;

    public final WANNetInfo getWanNetInfo() {
        return wanNetInfo;
    }
}
