package com.dalratra.dalratra.model.response;

import c.b.c.x.SerializedName;

import com.dalratra.dalratra.model.DeleteObj;
import com.dalratra.dalratra.model.JsonOptional;

import j.a.a.a.a_2;

public final class BlackResponse extends DeleteObj {
    @SerializedName("alias")
    @JsonOptional
    private String mAlias;

    @SerializedName("mac")
    private String mMacaddr;

    @SerializedName("name")
    @JsonOptional
    private String mName;

    /**
     * Falls back from alias to name to MAC, testing each with a_2.a. The last step returns the raw
     * mMacaddr, not getMacaddr, so it can be null.
     */
    public final String getAlias() {
        String str = this.mAlias;
        if (!a_2.a(str)) {
            return str;
        }
        String str2 = this.mName;
        return !a_2.a(str2) ? str2 : this.mMacaddr;
    }

    /**
     * An empty string stands in for a missing MAC.
     */
    public final String getMacaddr() {
        String str = this.mMacaddr;
        return str == null ? "" : str;
    }

    /**
     * Same chain as getAlias, with name tried before alias.
     */
    public final String getName() {
        String str = this.mName;
        if (!a_2.a(str)) {
            return str;
        }
        String str2 = this.mAlias;
        return !a_2.a(str2) ? str2 : this.mMacaddr;
    }
}
