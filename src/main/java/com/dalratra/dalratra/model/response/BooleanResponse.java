/*
 * Wraps the JSON result object as a BoolStatusResponse; callers must check both it and its status
 * for null.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class BooleanResponse {
    @SerializedName("result") private @JsonOptional BoolStatusResponse statusResponse;

    public final BoolStatusResponse getStatusResponse() {
        return this.statusResponse;
    }
}
