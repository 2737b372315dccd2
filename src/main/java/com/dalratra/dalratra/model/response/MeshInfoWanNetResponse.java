/*
 * Gson-mapped wrapper that reads the WAN network details from the JSON "result" key; a missing key
 * leaves them null.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class MeshInfoWanNetResponse {

    @SerializedName("result")
    @JsonOptional
    private WANNetInfo wanNetInfo;

    public final WANNetInfo getWanNetInfo() {
        return wanNetInfo;
    }
}
