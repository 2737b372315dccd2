/*
 * Gson-mapped wrapper that reads the IPv6 WAN network details from the JSON "result" key; a
 * missing key leaves them null.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class MeshInfoWanNetIPv6Response {

    @SerializedName("result")
    @JsonOptional
    private WANNetInfo6 wanNetInfo;

    public final WANNetInfo6 getWanNetInfo() {
        return wanNetInfo;
    }
}
