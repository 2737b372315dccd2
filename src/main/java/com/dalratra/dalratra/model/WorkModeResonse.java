/*
 * Carries the mode string from the JSON key mode, which strict parsing requires to be present.
 */
package com.dalratra.dalratra.model;

import com.google.gson.annotations.SerializedName;

public final class WorkModeResonse {

    @SerializedName("mode")
    private String mode;

    public final String getMode() {
        return mode;
    }
}
