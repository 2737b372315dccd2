/*
 * Gson-mapped wrapper that takes the WAN hardware MAC object from the JSON "result" key, or leaves
 * it null when that key is absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;
import com.dalratra.dalratra.model.WANHWMAC;

public final class MeshInfoWanMacResponse {

    @SerializedName("result")
    @JsonOptional
    private WANHWMAC wanhwmac;

    public final WANHWMAC getWanhwmac() {
        return wanhwmac;
    }
}
