/*
 * Unwraps the optional JSON "result" object into a VersionResponse; it is null when the key is
 * absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class UpdateResponse {
    @SerializedName("result")
    @JsonOptional
    private VersionResponse versionResponse;

    public final VersionResponse getVersionResponse() {
        return versionResponse;
    }
}
