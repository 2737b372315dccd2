/*
 * IPv4 WAN configuration: a connection type string plus optional DHCP, PPPoE, static and netinfo
 * sections. The four type checks test mType against fixed literals with the null-safe
 * Intrinsics.areEqual. A null or unrecognised type therefore makes every check false, and at most
 * one is ever true. setMType and setType both write the same mType field, so either one changes
 * what the checks return.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import kotlin.jvm.internal.Intrinsics;

public final class WANNetInfo {
    @SerializedName("type")
    private String mType;
    @SerializedName("netinfo")
    @JsonOptional
    private NetInfoResponse netInfoResponse;
    @SerializedName("dhcp")
    @JsonOptional
    private Dhcp dhcp;
    @SerializedName("pppoe")
    @JsonOptional
    private PPPoe pppoe;
    @SerializedName("static")
    @JsonOptional
    private StaticConfig staticConfig;

    public final Dhcp getDhcp() {
        return dhcp;
    }

    public final String getMType() {
        return this.mType;
    }

    public final NetInfoResponse getNetInfoResponse() {
        return netInfoResponse;
    }

    public final PPPoe getPppoe() {
        return pppoe;
    }

    public final StaticConfig getStaticConfig() {
        return staticConfig;
    }

    /**
     * Only an exact match counts. For example, mType "dhcp" makes isDhcp() true and isAuto()
     * false.
     */
    public final boolean isAuto() {
        String str = this.mType;
        return Intrinsics.areEqual("auto", str);
    }

    public final boolean isDhcp() {
        String str = this.mType;
        return Intrinsics.areEqual("dhcp", str);
    }

    public final boolean isPppoe() {
        String str = this.mType;
        return Intrinsics.areEqual("pppoe", str);
    }

    public final boolean isStatic() {
        String str = this.mType;
        return Intrinsics.areEqual("static", str);
    }

    public final void setMType(String str) {
        this.mType = str;
    }

    public final void setPppoe(PPPoe pppoe) {
        this.pppoe = pppoe;
    }

    /**
     * Writes the same field as setMType.
     */
    public final void setType(String type) {
        this.mType = type;
    }
}
