/*
 * Holds an account record that Gson fills from JSON keys such as email, mobile, session, nick,
 * user_id and last_login. Under StrictTypeAdapterFactory only mUserId must be present, because
 * every other field carries JsonOptional. Getters exist for email, mobile, nick, session and type,
 * and setters for email, mobile and session.
 */
package com.dalratra.dalratra.model;

import com.google.gson.annotations.SerializedName;

public final class AccountInfo {

    @SerializedName("type")
    @JsonOptional
    private String type = "mobile_password";
    @SerializedName("email")
    @JsonOptional
    private String email;
    @SerializedName("mobile")
    @JsonOptional
    private String mobile;
    @SerializedName("session")
    @JsonOptional
    private String session;
    @SerializedName("nick")
    @JsonOptional
    private String nick;

    /**
     * Because this field has no JsonOptional, strict parsing rejects JSON that lacks user_id, and
     * the error names mUserId rather than the JSON key.
     */
    @SerializedName("user_id")
    private String mUserId;

    @SerializedName("last_login")
    @JsonOptional
    private long mLastLogin;


    public final String getEmail() {
        return email;
    }

    public final String getMobile() {
        return mobile;
    }

    public final String getNick() {
        return nick;
    }

    public final String getSession() {
        return session;
    }

    public final String getType() {
        return type;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public final void setSession(String session) {
        this.session = session;
    }
}
