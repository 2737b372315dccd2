/*
 * Wraps a WAN diagnosis found under the JSON "result" key.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class WanDiagnoseResponse {


    @SerializedName("result")
    @JsonOptional
    private WanDiagnose wanDiagnose;

    public final WanDiagnose getWanDiagnose() {
        return wanDiagnose;
    }

    /**
     * Overwrites the parsed result; passing null clears it.
     */
    public final void setWanDiagnose$dalratra_orionRelease(WanDiagnose wanDiagnose2) {
        wanDiagnose = wanDiagnose2;
    }
}
