/*
 * Wraps the JSON result object as a DMZ; getDmz returns null when the key is absent or null.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class DMZResponse {
    @SerializedName("result") private @JsonOptional DMZ dmz;

    public final DMZ getDmz() {
        return this.dmz;
    }

    public final void setDmz$dalratra_orionRelease(final DMZ dmz) {
        this.dmz = dmz;
    }
}
