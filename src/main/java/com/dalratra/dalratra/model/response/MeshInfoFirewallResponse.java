/*
 * Gson-mapped wrapper that takes the firewall object from the JSON "result" key; getFireWall
 * returns it, or null when the key was absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.FireWall;
import com.dalratra.dalratra.model.JsonOptional;

public final class MeshInfoFirewallResponse {

    @SerializedName("result")
    @JsonOptional
    private FireWall fireWall;

    public final FireWall getFireWall() {
        return fireWall;
    }
}
