/*
 * Holds the status flag as a Boolean, so null means the status key was absent or null.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

public final class BoolStatusResponse {
    @SerializedName("status") private Boolean status;

    public final Boolean getStatus() {
        return this.status;
    }

    public final void setStatus(final Boolean status) {
        this.status = status;
    }
}
