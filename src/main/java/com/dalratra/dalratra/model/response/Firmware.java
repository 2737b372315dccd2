/*
 * Firmware details for one unit, parsed from JSON: model, serial number, name, changelog, and a
 * version object that holds the current and latest versions. isUpgradeSuccess and mIsSelected have
 * no SerializedName and are set through their setters. Every version getter and setCurrentVersion
 * works through mVersion.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class Firmware {
    @SerializedName("model") private ModelResponse model;

    @JsonOptional
    @SerializedName("changelog") private String changelog;

    @SerializedName("version") private VersionDescription mVersion;

    @SerializedName("sn") private String sn;

    @JsonOptional @SerializedName("name") private String name;

    /**
     * Boxed, so it stays null until setUpgradeSuccess stores a result; isUpgradeSuccess returns
     * that null as is.
     */
    @JsonOptional private Boolean isUpgradeSuccess;

    @JsonOptional private Boolean mIsSelected;

    public final String getChangelog() {
        return this.changelog;
    }

    /**
     * Delegates to the version object with no null check, so version must have been parsed.
     */
    public final String getLatestVersion() {
        VersionDescription versionDescription = mVersion;
        return versionDescription.getLatestVersion();
    }

    protected final Boolean getMIsSelected() {
        return mIsSelected;
    }

    public final ModelResponse getModel() {
        return this.model;
    }

    public final String getName() {
        return this.name;
    }

    public final String getSn() {
        return this.sn;
    }

    public final String getVersion() {
        VersionDescription versionDescription = mVersion;
        return versionDescription.getCurVersion();
    }

    /**
     * A null mIsSelected, as before any setter call, reads as false.
     */
    public final boolean isSelected() {
        Boolean selected = mIsSelected;
        boolean result = false;
        if (selected != null) {
            result = selected.booleanValue();
        }
        return result;
    }

    public final Boolean isUpgradeSuccess() {
        return this.isUpgradeSuccess;
    }

    /**
     * Writes into the version object, so later getVersion calls return this value; mVersion must
     * not be null.
     */
    public final void setCurrentVersion(String version) {
        VersionDescription versionDescription = mVersion;
        versionDescription.setCurVersion(version);
    }

    protected final void setMIsSelected(Boolean isSelected) {
        mIsSelected = isSelected;
    }

    /**
     * Autoboxes into mIsSelected, so after this call isSelected no longer sees null.
     */
    public final void setSelected(boolean selected) {
        mIsSelected = selected;
    }

    public final void setUpgradeSuccess(Boolean upgradeSuccess) {
        isUpgradeSuccess = upgradeSuccess;
    }
}
