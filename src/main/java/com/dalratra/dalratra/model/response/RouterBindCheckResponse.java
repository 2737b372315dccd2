/*
 * Reads the JSON "result" object as a BoolStatusResponse and reduces it to a single boolean.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class RouterBindCheckResponse {





    @SerializedName("result")
    @JsonOptional
    private BoolStatusResponse mStatusResponse;

    /**
     * Returns true only if the wrapper and its status are both present and the status is true; a
     * missing level at either point gives false.
     */
    public final boolean isBinded() {
        BoolStatusResponse boolStatusResponse = this.mStatusResponse;
        if (boolStatusResponse == null) {
            return false;
        }
        Boolean status = boolStatusResponse.getStatus();
        if (status == null) {
            return false;
        }
        return status.booleanValue();
    }
}
