/*
 * Wraps the JSON result object as a DeviceCountModel, which getDeviceCountModel returns as null
 * when the key is absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class DeviceCountResponse {
    @SerializedName("result")
    @JsonOptional
    private DeviceCountModel deviceCountModel;

    public final DeviceCountModel getDeviceCountModel() {
        return this.deviceCountModel;
    }
}
