/*
 * Gson model of website-restriction settings: a mode string plus optional block and allow lists of
 * strings.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ParentControl {
    @SerializedName("blacklist")
    @JsonOptional
    private List<String> blackList;

    @SerializedName("mode")
    private String websiteRestrictionMode;

    @SerializedName("whitelist")
    @JsonOptional
    private List<String> whiteList;

    public final List<String> getBlackList() {
        return this.blackList;
    }

    public final String getWebsiteRestrictionMode() {
        return this.websiteRestrictionMode;
    }

    public final List<String> getWhiteList() {
        return this.whiteList;
    }

    public final boolean isBlackList() {
        // Intrinsics.areEqual compares without failing on null, so a missing mode makes
        // isBlackList, isWhiteList and isNoRestriction all false.
        return Intrinsics.areEqual("blacklist", this.websiteRestrictionMode);
    }

    public final boolean isNoRestriction() {
        return Intrinsics.areEqual("free", this.websiteRestrictionMode);
    }

    /**
     * True for every mode except "free", including a null or unrecognised mode, so it can be true
     * while both isBlackList and isWhiteList are false.
     */
    public final boolean isParentControl() {
        return !isNoRestriction();
    }

    public final boolean isWhiteList() {
        return Intrinsics.areEqual("whitelist", this.websiteRestrictionMode);
    }
}
