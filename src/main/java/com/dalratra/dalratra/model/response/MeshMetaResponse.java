/*
 * Gson-mapped wrapper that reads a Wi-Fi response object from the JSON "result" key.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

public final class MeshMetaResponse {

    @SerializedName("result")
    private WifiResponse wifiResponse;

    public final WifiResponse getWifiResponse() {
        return wifiResponse;
    }
}
