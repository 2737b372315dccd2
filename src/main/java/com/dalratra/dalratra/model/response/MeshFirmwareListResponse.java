/*
 * Holds the result list of firmware entries; the getter returns the list itself, or null when
 * result was absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import java.util.ArrayList;

public final class MeshFirmwareListResponse {
    @JsonOptional @SerializedName("result") private ArrayList<Firmware> firmwares;

    public final ArrayList<Firmware> getFirmwares() {
        return this.firmwares;
    }
}
