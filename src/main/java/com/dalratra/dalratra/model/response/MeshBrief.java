/*
 * Minimal mesh identity parsed from JSON: an id and the mesh SSID, both returned as sent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

public final class MeshBrief {
    @SerializedName("id") private String id;
    /** Mesh ssid */
    @SerializedName("ssid") private String ssid;

    public final String getId() {
        return this.id;
    }

    public final String getSsid() {
        return this.ssid;
    }
}
