/*
 * IPv6 WAN configuration parsed by Gson: an enabled flag, an optional type string, and optional
 * auto, PPPoE, static and netinfo sections that the getters return unchanged. It has no type
 * checks, so callers must compare getMType themselves.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class WANNetInfo6 {
    /**
     * This is a primitive boolean, so an absent "enabled" key reads as false.
     */
    @SerializedName("enabled")
    private boolean enabled;
    @SerializedName("auto")
    @JsonOptional
    private Auto auto;
    @SerializedName("type")
    @JsonOptional
    private String mType;
    @SerializedName("netinfo")
    @JsonOptional
    private NetInfo6Response netInfoResponse;
    @SerializedName("pppoe")
    @JsonOptional
    private PPPoe6 pppoe;
    @SerializedName("static")
    @JsonOptional
    private StaticConfig6 staticConfig;

    public final Auto getAuto() {
        return auto;
    }

    public final boolean getEnabled() {
        return enabled;
    }

    public final String getMType() {
        return mType;
    }

    public final NetInfo6Response getNetInfoResponse() {
        return netInfoResponse;
    }

    public final PPPoe6 getPppoe() {
        return pppoe;
    }

    public final StaticConfig6 getStaticConfig() {
        return staticConfig;
    }

    public final void setEnabled(boolean z) {
        enabled = z;
    }

    public final void setMType(String str) {
        mType = str;
    }

    public final void setPppoe(PPPoe6 pppoe6) {
        pppoe = pppoe6;
    }
}
