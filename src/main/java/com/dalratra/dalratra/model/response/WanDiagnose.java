/*
 * Result of a WAN diagnosis: a status string, a latency and error details, all optional and
 * returned without defaults.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class WanDiagnose {
    @SerializedName("status")
    @JsonOptional
    private String status;
    @SerializedName("latency")
    @JsonOptional
    private Long latency;
    @SerializedName("error")
    @JsonOptional
    private ErrorInfo errorInfo;

    public final ErrorInfo getErrorInfo() {
        return this.errorInfo;
    }

    /**
     * This is a boxed Long and is null when the JSON omits "latency", so callers must check for
     * null before unboxing.
     */
    public final Long getLatency() {
        return this.latency;
    }

    public final String getStatus() {
        return this.status;
    }
}
