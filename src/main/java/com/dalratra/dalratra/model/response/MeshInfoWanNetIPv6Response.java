package com.dalratra.dalratra.model.response;

import c.b.c.x.c_2;

import com.dalratra.dalratra.model.JsonOptional;

/**
 * IPv6 WAN network info from the "result" key; the getter returns null when the key was absent.
 */
public final class MeshInfoWanNetIPv6Response {

    @c_2("result")
    @JsonOptional
    private WANNetInfo6 wanNetInfo;

    public final WANNetInfo6 getWanNetInfo() {
        return wanNetInfo;
    }
}
