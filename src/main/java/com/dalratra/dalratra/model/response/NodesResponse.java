package com.dalratra.dalratra.model.response;

import c.b.c.x.c_2;

import com.dalratra.dalratra.model.JsonOptional;

import java.util.List;

/**
 * Node list from the "result" key; the getter returns null, not an empty list, when the key is
 * absent.
 */
public final class NodesResponse {

    @c_2("result")
    @JsonOptional
    private List<Router> nodesList;

    public final List<Router> getNodesList() {
        return nodesList;
    }
}
