/*
 * VPN profile deserialized by Gson, extending DeleteObj. The getters for name, password, protocol,
 * server and username return an empty string instead of null, so callers can use them without a
 * null check. getId, getOpenVPN and getPptp return the raw fields, which are null when the JSON
 * leaves them out. Protocol-specific settings sit in the optional openvpn and pptp sub-objects.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.DeleteObj;
import com.dalratra.dalratra.model.JsonOptional;

public final class VPN extends DeleteObj {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String mName;
    @SerializedName("password")
    @JsonOptional
    private String mPassword;
    @SerializedName("protocol")
    private String mProtocol;
    @SerializedName("server")
    @JsonOptional
    private String mServer;
    @SerializedName("username")
    @JsonOptional
    private String mUsername;
    @SerializedName("openvpn")
    @JsonOptional
    private OpenVPN openVPN;
    @SerializedName("pptp")
    @JsonOptional
    private PPTP pptp;

    /**
     * There is no fallback here: a missing "id" yields null.
     */
    public final String getId() {
        return id;
    }

    /**
     * For example, JSON without "name" leaves mName null, so this method returns "".
     */
    public final String getName() {
        String mName = this.mName;
        if (mName == null) {
            return "";
        }
        return mName;
    }

    public final OpenVPN getOpenVPN() {
        return openVPN;
    }

    public final String getPassword() {
        String mPassword = this.mPassword;
        if (mPassword == null) {
            return "";
        }
        return mPassword;
    }

    public final PPTP getPptp() {
        return pptp;
    }

    public final String getProtocol() {
        String mProtocol = this.mProtocol;
        if (mProtocol == null) {
            return "";
        }
        return mProtocol;
    }

    public final String getServer() {
        String mServer = this.mServer;
        if (mServer == null) {
            return "";
        }
        return mServer;
    }

    public final String getUsername() {
        String mUsername = this.mUsername;
        if (mUsername == null) {
            return "";
        }
        return mUsername;
    }
}
