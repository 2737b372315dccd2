/*
 * Mesh summary from JSON: an id, an SSID and an optional gateway router. The id is exposed as
 * getMeshId, and getGatewayRouter returns null when gateway is absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class MeshBriefInfoResponse {
    @SerializedName("id") private String meshId;
    @JsonOptional
    @SerializedName("gateway") private Router gatewayRouter;
    /** Mesh ssid */
    @SerializedName("ssid") private String ssid;

    public final Router getGatewayRouter() {
        return this.gatewayRouter;
    }

    public final String getMeshId() {
        return this.meshId;
    }

    public final String getSsid() {
        return this.ssid;
    }
}
