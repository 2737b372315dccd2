/*
 * Gson-mapped wrapper that reads the list of mesh router nodes from the JSON "result" array; the
 * list is null when the key is missing.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import java.util.List;

public final class NodesResponse {

    @SerializedName("result")
    @JsonOptional
    private List<Router> nodesList;

    public final List<Router> getNodesList() {
        return nodesList;
    }
}
