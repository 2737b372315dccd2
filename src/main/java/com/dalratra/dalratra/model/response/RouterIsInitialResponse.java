/*
 * Reads the JSON "result" object as a BoolStatusResponse and reduces it to whether the router is
 * in its initial state.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import kotlin.jvm.internal.Intrinsics;

public final class RouterIsInitialResponse {
    @SerializedName("result")
    @JsonOptional
    private BoolStatusResponse mStatus;

    /**
     * A missing result gives false. A result whose status is null makes checkNotNull throw instead
     * of returning false.
     */
    public final boolean isInitial() {
        BoolStatusResponse boolStatusResponse = this.mStatus;
        boolean z = false;
        if (boolStatusResponse != null) {
            Boolean status = boolStatusResponse.getStatus();
            Intrinsics.checkNotNull(status);
            z = status.booleanValue();
        }
        return z;
    }
}
