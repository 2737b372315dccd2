/*
 * Mutable endpoint of a port-forwarding rule: an optional IP string and a PortRange read from the
 * "port" key. PortForward uses it for both the local and the remote side.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class PortForwardUnit {
    @SerializedName("ip")
    @JsonOptional
    private String ip;

    @SerializedName("port")
    private PortRange portRange;

    /**
     * Neither argument is checked, so either may be null.
     */
    public PortForwardUnit(String str, PortRange portRange) {
        this.ip = str;
        this.portRange = portRange;
    }

    public final String getIp() {
        return this.ip;
    }

    public final PortRange getPortRange() {
        return this.portRange;
    }

    public final void setIp(String str) {
        this.ip = str;
    }

    public final void setPortRange(PortRange portRange) {
        this.portRange = portRange;
    }
}
