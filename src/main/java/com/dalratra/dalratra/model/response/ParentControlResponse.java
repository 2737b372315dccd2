/*
 * Wraps the JSON "result" object as a ParentControl; the getter returns null when the key was
 * absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class ParentControlResponse {
    @SerializedName("result")
    @JsonOptional
    private ParentControl parentControl;

    public final ParentControl getParentControl() {
        return this.parentControl;
    }
}
