/*
 * Current VPN connection state from JSON: a status string, enabled flag, connection time, default
 * profile id and an optional error. The four status checks compare the status string to fixed
 * literals with Kotlin's null-safe Intrinsics.areEqual. As a result, at most one of them is true,
 * and a null or unknown status makes all four false. Boxed fields are unboxed with defaults: a
 * missing connected_time reads as 0 and a missing enabled flag as false.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import kotlin.jvm.internal.Intrinsics;

public final class VPNInfo {
    @SerializedName("netinfo")
    @JsonOptional
    private NetInfoResponse mNetInfoResponse;
    @SerializedName("enabled")
    private Boolean mEnabled;
    @SerializedName("status")
    private String status;
    @SerializedName("error")
    @JsonOptional
    private ErrorInfo errorPrompt;
    @SerializedName("connected_time")
    @JsonOptional
    private Long mConnectedTime;
    @SerializedName("default_vpn")
    private String defaultVPNId;

    /**
     * Returns 0 when "connected_time" is absent, so 0 also stands for "no value".
     */
    public final long getConnectedTime() {
        Long l = this.mConnectedTime;
        if (l == null) {
            return 0;
        }
        return l.longValue();
    }

    public final String getDefaultVPNId() {
        return this.defaultVPNId;
    }

    public final ErrorInfo getErrorPrompt() {
        return this.errorPrompt;
    }

    public final String getStatus() {
        return this.status;
    }

    /**
     * The match is exact and case-sensitive: a status of "Connected" returns false.
     */
    public final boolean isConnected() {
        String str = this.status;
        return Intrinsics.areEqual("connected", str);
    }

    public final boolean isConnecting() {
        String str = this.status;
        return Intrinsics.areEqual("connecting", str);
    }

    public final boolean isDisconnected() {
        String str = this.status;
        return Intrinsics.areEqual("disconnected", str);
    }

    public final boolean isDisconnecting() {
        String str = this.status;
        return Intrinsics.areEqual("disconnecting", str);
    }

    public final boolean isEnabled() {
        Boolean bool = this.mEnabled;
        if (bool == null) {
            return false;
        }
        return bool.booleanValue();
    }
}
