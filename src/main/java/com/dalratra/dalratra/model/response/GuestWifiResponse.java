/*
 * Holds the result array of guest Wi-Fi entries. getGuestWifi returns null when result is absent,
 * and the setter stores the given list reference.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import java.util.List;

public final class GuestWifiResponse {

    @JsonOptional @SerializedName("result") private List<GuestWifi> guestWifi;

    public final List<GuestWifi> getGuestWifi() {
        return this.guestWifi;
    }

    public final void setGuestWifi$dalratra_orionRelease(List<GuestWifi> guestWifi) {
        this.guestWifi = guestWifi;
    }
}
