/*
 * Groups three Speed readings parsed from the JSON keys average, peak and realtime, plus a tag
 * string from the key tag; each getter returns its reading as parsed, or null when the key was
 * absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class AllSpeedResponse {
    @SerializedName("tag") private @JsonOptional String mTag;
    @SerializedName("average") private Speed average;
    @SerializedName("peak") private Speed peak;
    @SerializedName("realtime") private Speed realTime;

    public final Speed getAverage() {
        return this.average;
    }

    public final Speed getPeak() {
        return this.peak;
    }

    public final Speed getRealTime() {
        return this.realTime;
    }
}
