/*
 * Wraps the JSON "result" array as a list of TimeLimit entries. The list stays null if the key is
 * missing, and the setter replaces it whole.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class TimeLimitResponse {
    @SerializedName("result")
    private ArrayList<TimeLimit> timeLimits;


    public final ArrayList<TimeLimit> getTimeLimits() {
        return timeLimits;
    }

    public final void setTimeLimits(ArrayList<TimeLimit> timeLimits) {
        this.timeLimits = timeLimits;
    }
}
