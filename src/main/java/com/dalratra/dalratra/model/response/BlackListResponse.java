/*
 * Wraps the JSON result key as a list of BlackResponse entries; getBlackResponses returns null,
 * not an empty list, when the key is missing.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import java.util.List;

public final class BlackListResponse {
    @SerializedName("result")
    @JsonOptional
    private List<BlackResponse> blackResponses;

    public final List<BlackResponse> getBlackResponses() {
        return this.blackResponses;
    }
}
