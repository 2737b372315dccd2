/*
 * Holds the country read from the JSON key country. Strict parsing requires that key, because the
 * field has no JsonOptional.
 */
package com.dalratra.dalratra.model;

import com.google.gson.annotations.SerializedName;

public final class IpInfo {

    @SerializedName("country")
    private String country;

    public final String getCountry() {
        return country;
    }

    public final void setCountry$dalratra_orionRelease(String country) {
        this.country = country;
    }
}
