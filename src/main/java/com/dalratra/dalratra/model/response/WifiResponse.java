/*
 * Wi-Fi settings from Gson: SSID, password, hidden and smart-connect flags, compatibility mode,
 * and per-band values under "bands". getSsid and getPassword read the 2.4G band first and fall
 * back to the top-level field only when the band's value is null or empty. Both therefore need
 * bandsInfo and its 2.4G band to be non-null. When Gson builds the object, it skips the
 * constructor because there is no no-argument constructor, so bandsInfo comes only from the
 * "bands" key.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import org.apache.commons.lang3.StringUtils;

public final class WifiResponse {
    @SerializedName("id")
    @JsonOptional
    private String id;
    @SerializedName("hidden")
    @JsonOptional
    private boolean isHidden;
    @SerializedName("ssid")
    @JsonOptional
    private final String mSsid;
    @SerializedName("password")
    @JsonOptional
    private final String mPassword;
    @SerializedName("smart_connect")
    @JsonOptional
    private Boolean mSmartConnect;
    @SerializedName("compatibility_mode")
    @JsonOptional
    private Boolean mCompatibilityMode;
    @SerializedName("admin_password")
    @JsonOptional
    private String mAdminPassword;
    @SerializedName("bands")
    private final Bands bandsInfo;

    /**
     * Seeds both bands with the same SSID and password, so on an object built here getSsid and
     * getPassword return exactly the values passed in.
     */
    public WifiResponse(String mSsid, String mPassword) {
        this.mSsid = mSsid;
        this.mPassword = mPassword;
        this.bandsInfo = new Bands(new Band(mSsid, mPassword), new Band(mSsid, mPassword));
    }

    public final Bands getBandsInfo() {
        return bandsInfo;
    }

    public final String getId() {
        return id;
    }

    public final Boolean getMCompatibilityMode() {
        return mCompatibilityMode;
    }

    // Prefers the 2.4G band value, falling back to the top-level one when it is empty
    public final String getPassword() {
        return StringUtils.isEmpty(bandsInfo.getBand2G().getPassword()) ? mPassword : bandsInfo.getBand2G().getPassword();
    }

    /**
     * Uses the same fallback as getPassword. For example, a 2.4G SSID of null or "" returns mSsid
     * instead.
     */
    public final String getSsid() {
        return StringUtils.isEmpty(bandsInfo.getBand2G().getSsid()) ? mSsid : bandsInfo.getBand2G().getSsid();
    }

    public final boolean isHidden() {
        return isHidden;
    }

    /**
     * Defaults to true when "smart_connect" is absent, unlike VPNInfo.isEnabled, which defaults to
     * false.
     */
    public final boolean isSmartConnect() {
        Boolean bool = this.mSmartConnect;
        if (bool == null) {
            return true;
        }
        return bool.booleanValue();
    }
}
