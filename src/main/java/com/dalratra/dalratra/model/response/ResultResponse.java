/*
 * Generic wrapper for a JSON "result" value of type T; the getter returns null when the key is
 * absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class ResultResponse<T> {
    @SerializedName("result")
    @JsonOptional
    private T response;

    public final T getResponse() {
        return this.response;
    }
}
