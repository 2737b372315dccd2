/*
 * Holds the optional API timing object read from the JSON "time_consuming" key; it is null when
 * that key is absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class TimeConsume {
    @SerializedName("time_consuming")
    @JsonOptional
    private ApiTime apiTime;

    public final ApiTime getApiTime() {
        return apiTime;
    }
}
