/*
 * Gson model for a reply that carries a single enabled flag.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

public final class EnableResponse {

    @SerializedName(value = "enabled") private Boolean mEnabled;

    /**
     * Unboxes with no null check, so the reply must have included enabled.
     */
    public final boolean getEnabled() {
        Boolean enabled = mEnabled;
        return enabled.booleanValue();
    }
}
