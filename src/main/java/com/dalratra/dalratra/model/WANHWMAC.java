package com.dalratra.dalratra.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

import j.a.a.a.a_2;

public final class WANHWMAC {

    @SerializedName("current")
    @JsonOptional
    private String currentMac;

    @SerializedName("default")
    private String mDefaultMac;

    public final String getCurrentMac() {
        return currentMac;
    }

    /**
     * A null default is returned as "", never null.
     */
    public final String getDefaultMac() {
        String defaultMac = mDefaultMac;
        return defaultMac == null ? "" : defaultMac;
    }

    /**
     * True only when a_2.a(currentMac) is false and currentMac differs from the default, where a
     * null default counts as "".
     */
    public final boolean isChangeMac() {
        return !a_2.a(currentMac) && !Intrinsics.areEqual(getDefaultMac(), currentMac);
    }
}
