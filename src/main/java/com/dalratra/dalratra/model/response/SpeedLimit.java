/*
 * Gson model of a speed limit with optional up and down values and a required enabled flag.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import kotlin.jvm.internal.Intrinsics;

public final class SpeedLimit {
    @SerializedName("down")
    @JsonOptional
    private final Long mDown;

    @SerializedName("enabled")
    private final Boolean mEnabled;

    @SerializedName("up")
    @JsonOptional
    private final Long mUp;

    /**
     * The arguments are, in order, up, down and enabled.
     */
    public SpeedLimit(Long l, Long l2, Boolean bool) {
        this.mUp = l;
        this.mDown = l2;
        this.mEnabled = bool;
    }

    public final long getDown() {
        Long l = this.mDown;
        if (l == null) {
            return 0L;
        }
        return l.longValue();
    }

    public final long getUp() {
        Long l = this.mUp;
        if (l == null) {
            return 0L;
        }
        return l.longValue();
    }

    /**
     * Reads only the enabled flag and ignores the up and down values. It throws if enabled is
     * null, while the getters map a null value to 0.
     */
    public final boolean isLimited() {
        Boolean bool = this.mEnabled;
        Intrinsics.checkNotNull(bool);
        return bool.booleanValue();
    }
}
