/*
 * Gson wrapper whose optional result object is exposed as an OutResponse, or null when result is
 * absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class DiagnosisResponse {
    @JsonOptional
    @SerializedName("result") private OutResponse outResponse;

    public final OutResponse getOutResponse() {
        return outResponse;
    }
}
