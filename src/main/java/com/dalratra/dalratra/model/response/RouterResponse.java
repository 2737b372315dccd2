/*
 * Wraps the JSON "result" object as a Router; the getter returns null when the key was absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class RouterResponse {
    @SerializedName("result")
    @JsonOptional
    private Router router;

    public final Router getRouter() {
        return this.router;
    }
}
