package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.DeleteObj;
import com.dalratra.dalratra.model.JsonOptional;

import org.apache.commons.lang3.StringUtils;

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
     * Falls back from alias to name to MAC, testing each with StringUtils.isEmpty. The last step returns the raw
     * mMacaddr, not getMacaddr, so it can be null.
     */
    public final String getAlias() {
        String str = this.mAlias;
        if (!StringUtils.isEmpty(str)) {
            return str;
        }
        String str2 = this.mName;
        return !StringUtils.isEmpty(str2) ? str2 : this.mMacaddr;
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
        if (!StringUtils.isEmpty(str)) {
            return str;
        }
        String str2 = this.mAlias;
        return !StringUtils.isEmpty(str2) ? str2 : this.mMacaddr;
    }
}
