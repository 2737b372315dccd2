/*
 * Wraps an optional error object; getError returns null when the reply had no error key.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class ErrorResponse {

    @JsonOptional @SerializedName("error") private ErrorInfo error;

    public final ErrorInfo getError() {
        return this.error;
    }
}
