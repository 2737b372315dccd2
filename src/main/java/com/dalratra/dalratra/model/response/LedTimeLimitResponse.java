/*
 * An immutable LED schedule: an enabled flag with begin and end time strings, set once and then
 * only read.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

public final class LedTimeLimitResponse {
    /**
     * A primitive boolean, so getEnabled can never return null.
     */
    private final boolean enabled;

    @SerializedName("begin_time") private final String beginTime;

    @SerializedName("end_time") private final String endTime;

    public LedTimeLimitResponse(boolean enabled, String beginTime, String endTime) {
        this.enabled = enabled;
        this.beginTime = beginTime;
        this.endTime = endTime;
    }

    public final String getBeginTime() {
        return this.beginTime;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

    public final String getEndTime() {
        return this.endTime;
    }
}
