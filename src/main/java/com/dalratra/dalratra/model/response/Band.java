/*
 * Describes one band's wireless settings parsed from JSON: SSID, encryption, password, Channel,
 * mode, and the enabled and hidden flags. The flags are stored as Boolean so that an absent key
 * stays null, but isEnabled and isHidden report an absent flag as false. Only ssid, encrypt and
 * password have setters.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class Band {
    @SerializedName("ssid")
    @JsonOptional
    private String ssid;

    @SerializedName("encrypt")
    @JsonOptional
    private String encrypt;
    @SerializedName("password")
    @JsonOptional
    private String password;
    @SerializedName("channel")
    @JsonOptional
    private Channel channel;
    @SerializedName("mode")
    @JsonOptional
    private String mode;

    @SerializedName("enabled")
    @JsonOptional
    private Boolean mEnabled;

    @SerializedName("hidden")
    @JsonOptional
    private Boolean mIsHidden;

    /**
     * A null value, meaning the key was absent, maps to false, so a caller cannot tell an absent
     * flag from an explicit false.
     */
    public final boolean isEnabled() {
        Boolean mEnabled = this.mEnabled;
        return mEnabled == null ? false : mEnabled.booleanValue();
    }

    public final boolean isHidden() {
        Boolean mIsHidden = this.mIsHidden;
        return mIsHidden == null ? false : mIsHidden.booleanValue();
    }

    /**
     * Sets only the SSID and password; every other field stays null, so isEnabled and isHidden
     * return false.
     */
    public Band(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    public final Channel getChannel() {
        return channel;
    }

    public final String getEncrypt() {
        return encrypt;
    }

    public final String getMode() {
        return mode;
    }

    public final String getPassword() {
        return password;
    }

    public final String getSsid() {
        return ssid;
    }

    public final void setEncrypt(String str) {
        this.encrypt = str;
    }

    public final void setPassword(String str) {
        this.password = str;
    }

    public final void setSsid(String str) {
        this.ssid = str;
    }
}
