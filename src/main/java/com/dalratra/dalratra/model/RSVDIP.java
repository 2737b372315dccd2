/*
 * Holds one entry of id, ip, mac and name, and inherits the selection flag from DeleteObj. Under
 * strict parsing ip, mac and name must be present and id may be missing. The inherited flag is
 * never checked, because only fields declared here are inspected.
 */
package com.dalratra.dalratra.model;

import com.google.gson.annotations.SerializedName;

public final class RSVDIP extends DeleteObj {

    @SerializedName("id")
    @JsonOptional
    private String id;

    @SerializedName("ip")
    private String ip;

    @SerializedName("mac")
    private String mac;

    @SerializedName("name")
    private String name;

    public final String getId() {
        return id;
    }

    public final String getIp() {
        return ip;
    }

    public final String getMac() {
        return mac;
    }

    public final String getName() {
        return name;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setIp(String ip) {
        this.ip = ip;
    }

    public final void setMac(String mac) {
        this.mac = mac;
    }

    public final void setName(String name) {
        this.name = name;
    }
}
