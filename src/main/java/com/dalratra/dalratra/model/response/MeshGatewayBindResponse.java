/*
 * Wraps the result object as a MeshBrief holding an id and an SSID.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

public final class MeshGatewayBindResponse {
    @SerializedName("result") private MeshBrief meshBrief;

    public final MeshBrief getMeshBrief() {
        return this.meshBrief;
    }
}
