/*
 * Gson model of an error: a numeric code, which is null when its key is missing, and an optional
 * message text.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class ErrorInfo {
    @SerializedName("code") private Integer error;

    @JsonOptional
    @SerializedName("message") private String errorMsg;

    public final Integer getError() {
        return error;
    }

    public final String getErrorMsg() {
        return errorMsg;
    }
}
