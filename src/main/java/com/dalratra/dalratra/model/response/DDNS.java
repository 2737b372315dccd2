/*
 * Holds an enabled flag and four strings (domain, password, service and username) from the
 * matching JSON keys, each with a getter and a setter.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class DDNS {
    /**
     * A primitive boolean, so a missing enabled key reads as false and cannot be told apart from
     * an explicit false.
     */
    @SerializedName("enabled")
    private boolean isEnabled;
    @SerializedName("domain")
    @JsonOptional
    private String domain;
    @SerializedName("password")
    @JsonOptional
    private String password;
    @SerializedName("service")
    @JsonOptional
    private String service;
    @SerializedName("username")
    @JsonOptional
    private String username;

    public final String getDomain() {
        return this.domain;
    }

    public final String getPassword() {
        return this.password;
    }

    public final String getService() {
        return this.service;
    }

    public final String getUsername() {
        return this.username;
    }

    public final boolean isEnabled() {
        return this.isEnabled;
    }

    public final void setDomain(String str) {
        this.domain = str;
    }

    public final void setEnabled(boolean z) {
        this.isEnabled = z;
    }

    public final void setPassword(String str) {
        this.password = str;
    }

    public final void setService(String str) {
        this.service = str;
    }

    public final void setUsername(String str) {
        this.username = str;
    }
}
