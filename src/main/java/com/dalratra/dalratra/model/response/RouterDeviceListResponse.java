/*
 * Holds the JSON "result" list of DevicesResponse entries.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class RouterDeviceListResponse {
    @SerializedName("result")
    @JsonOptional
    private final List<DevicesResponse> devicesResponses;

    /**
     * The constructor rejects a null list with an exception. Gson can still build this class
     * without calling it, so the field may be null after parsing.
     */
    public RouterDeviceListResponse(List<DevicesResponse> list) {
        Intrinsics.checkNotNullParameter(list, "devicesResponses");
        this.devicesResponses = list;
    }

    public final List<DevicesResponse> getDevicesResponses() {
        return this.devicesResponses;
    }
}
