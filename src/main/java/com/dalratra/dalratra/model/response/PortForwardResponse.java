/*
 * Wraps the JSON "result" array as PortForward rules; the getter returns the array itself, or null
 * if the key was absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class PortForwardResponse {
    @SerializedName("result")
    @JsonOptional
    private PortForward[] portForward;

    public final PortForward[] getPortForward() {
        return this.portForward;
    }
}
