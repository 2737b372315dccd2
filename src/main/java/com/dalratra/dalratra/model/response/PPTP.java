/*
 * Gson model of the two flags read from the keys mppc and mppe; each getter turns a missing or
 * null value into false.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

public final class PPTP {


    @SerializedName("mppc")
    private Boolean mMPPC;

    @SerializedName("mppe")
    private Boolean mMPPE;

    public final boolean isMPPE() {
        Boolean bool = this.mMPPE;
        if (bool == null) {
            return false;
        }
        return bool.booleanValue();
    }

    public final boolean isMppc() {
        Boolean bool = this.mMPPC;
        if (bool == null) {
            return false;
        }
        return bool.booleanValue();
    }
}
