/*
 * Unwraps the optional JSON "result" object into a TimeZoneModel, which is null when the reply
 * leaves it out.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;
import com.dalratra.dalratra.model.TimeZoneModel;

public final class TimezoneResponse {
    @SerializedName("result")
    @JsonOptional
    private TimeZoneModel timeZoneModel;

    public final TimeZoneModel getTimeZoneModel() {
        return timeZoneModel;
    }
}
