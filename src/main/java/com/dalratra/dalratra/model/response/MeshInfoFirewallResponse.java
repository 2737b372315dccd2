package com.dalratra.dalratra.model.response;

import c.b.c.x.c_2;

import com.dalratra.dalratra.model.FireWall;
import com.dalratra.dalratra.model.JsonOptional;

/**
 * Firewall settings from the "result" key; the getter returns null when the key was absent.
 */
public final class MeshInfoFirewallResponse {

    @c_2("result")
    @JsonOptional
    private FireWall fireWall;

    public final FireWall getFireWall() {
        return fireWall;
    }
}
