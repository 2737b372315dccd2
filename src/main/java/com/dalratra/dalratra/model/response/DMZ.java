/*
 * Holds a host IP string and an enabled flag from the JSON keys ip and enabled.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class DMZ {
    @SerializedName("ip") private String ip;
    @SerializedName("enabled") private Boolean mEnabled;

    public final String getIp() {
        return this.ip;
    }

    /**
     * An absent or null enabled key reads as false; setEnabled always stores a non-null value
     * through autoboxing.
     */
    public final boolean isEnabled() {
        Boolean mEnabled = this.mEnabled;
        if (mEnabled == null) {
            return false;
        }
        Intrinsics.checkNotNull(mEnabled);
        return mEnabled;
    }

    public final void setEnabled(final boolean booleanValue) {
        this.mEnabled = booleanValue;
    }

    public final void setIp(final String ip) {
        this.ip = ip;
    }
}
