/*
 * Wraps the JSON result object as a DDNS, which is null when the key is absent; the setter lets
 * the value be replaced after parsing.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class DDNSResponse {
    @SerializedName("result")
    @JsonOptional
    private DDNS ddns;

    public final DDNS getDdns() {
        return this.ddns;
    }

    public final void setDdns$dalratra_orionRelease(DDNS ddns) {
        this.ddns = ddns;
    }
}
