package com.dalratra.dalratra.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

import org.apache.commons.lang3.StringUtils;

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
     * True only when StringUtils.isEmpty(currentMac) is false and currentMac differs from the default, where a
     * null default counts as "".
     */
    public final boolean isChangeMac() {
        return !StringUtils.isEmpty(currentMac) && !Intrinsics.areEqual(getDefaultMac(), currentMac);
    }
}
