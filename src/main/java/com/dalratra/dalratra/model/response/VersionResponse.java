/*
 * Update-check result from Gson in which every field is optional. Only the change log, download
 * URL, version code and version name have getters.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class VersionResponse {
    /**
     * This is a primitive int, so a missing "version_code" leaves 0 rather than null, and
     * getVersionCode cannot tell an absent value from zero.
     */
    @SerializedName("version_code")
    @JsonOptional
    private int versionCode;
    @SerializedName("version")
    @JsonOptional
    private String versionName;
    @SerializedName("url")
    @JsonOptional
    private String url;
    @SerializedName("id")
    @JsonOptional
    private String mId;
    @SerializedName("change_log")
    @JsonOptional
    private String changeLog;
    @SerializedName("size")
    @JsonOptional
    private String mSize;
    @SerializedName("created_time")
    @JsonOptional
    private String mCreatedTime;
    @SerializedName("released_time")
    @JsonOptional
    private String mReleasedTime;

    public final String getChangeLog() {
        return changeLog;
    }

    public final String getUrl() {
        return url;
    }

    public final int getVersionCode() {
        return versionCode;
    }

    public final String getVersionName() {
        return versionName;
    }
}
