/*
 * Gson wrapper that reads the JSON "result" object into a WorkModeResonse; the field is left null
 * when the response has no "result" key.
 */
package com.dalratra.dalratra.net;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;
import com.dalratra.dalratra.model.WorkModeResonse;

public final class MeshModeResponse {

    @SerializedName("result")
    @JsonOptional
    private WorkModeResonse workModeResonse;

    public final WorkModeResonse getWorkModeResonse() {
        return workModeResonse;
    }

    public final void setWorkModeResonse(WorkModeResonse workModeResonse) {
        this.workModeResonse = workModeResonse;
    }
}
