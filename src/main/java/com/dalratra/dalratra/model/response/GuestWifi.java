/*
 * A guest Wi-Fi entry parsed from JSON. Its boolean getters turn a missing value into false. Its
 * duration getters turn a missing value into a fixed number: -1 for the duration and 0 for the
 * remaining time. isPermanentOpening is derived from the -1 duration value.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

/** Guest Wifi info */
public final class GuestWifi {

    @SerializedName("id") private String id;

    /** false -> disable true-> enable */
    @SerializedName(value = "enabled") private Boolean mEnabled;

    @SerializedName("bands") private Bands bands;

    @SerializedName(value = "smart_connect") private Boolean mIsSmartConnect;

    /** Optional, guest wifi alive duration; absent means permanently open */
    @JsonOptional
    @SerializedName(value = "duration") private Long mDuration;

    /** Optional, guest wifi alive remaining duration */
    @JsonOptional
    @SerializedName(value = "remaining_duration") private Long mRemainingDuration;

    /** Whether guest wifi security is enabled */
    @JsonOptional
    @SerializedName(value = "security") private Boolean mIsSecurity;

    public final Bands getBands() {
        return bands;
    }

    /**
     * Returns -1 when duration is absent, which is the value isPermanentOpening checks for; a
     * duration sent as -1 reads the same way.
     */
    public final long getDuration() {
        Long local = mDuration;

        return local == null ? -1L : local;
    }

    public final String getId() {
        return id;
    }

    /**
     * A missing remaining_duration reads as 0.
     */
    public final long getRemainingDuration() {
        Long local = mRemainingDuration;

        return local == null ? 0L : local;
    }

    public final boolean isEnabled() {
        Boolean local = mEnabled;
        return local == null ? false : local;
    }

    /**
     * Example: JSON without duration makes getDuration return -1, so this returns true; a duration
     * of 3600 returns false.
     */
    public final boolean isPermanentOpening() {
        return getDuration() == -1L;
    }

    public final boolean isSecurity() {
        Boolean local = mIsSecurity;
        return local == null ? false : local;
    }

    public final boolean isSmartConnect() {
        Boolean local = mIsSmartConnect;
        return local == null ? false : local;
    }

    /**
     * The only mutator; it stores a non-null Boolean, so isEnabled then returns exactly the given
     * value.
     */
    public final void setEnabled(boolean isEnable) {
        mEnabled = Boolean.valueOf(isEnable);
    }
}
