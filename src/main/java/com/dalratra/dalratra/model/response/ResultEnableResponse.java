/*
 * Wraps the JSON "result" object as an EnableResponse; the getter returns null when the key is
 * absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class ResultEnableResponse {
    @SerializedName("result")
    @JsonOptional
    private EnableResponse result;

    public final EnableResponse getResult() {
        return this.result;
    }
}
