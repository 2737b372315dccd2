/*
 * Gson model for a DHCP block whose only data is an optional array of DNS server strings.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class Dhcp {
    @JsonOptional
    @SerializedName("dns") private String[] dns;

    public final String[] getDns() {
        return dns;
    }
}
