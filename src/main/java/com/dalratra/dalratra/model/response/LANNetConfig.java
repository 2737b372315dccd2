/*
 * LAN settings parsed from JSON: a type string plus optional netinfo, DNS list, DHCP server block
 * and DHCP-disabled block. Each getter returns the parsed object as is, or null when its key was
 * absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class LANNetConfig {

    @JsonOptional
    @SerializedName("netinfo") private NetInfoResponse netInfoResponse;

    @SerializedName("type") private String type;

    @JsonOptional
    @SerializedName("dns") private String[] dns;

    @JsonOptional
    @SerializedName("dhcp_server") private DhcpServer dhcpServer;

    @JsonOptional
    @SerializedName("dhcp_disabled") private DhcpDisabled dhcpDisabled;

    public final DhcpDisabled getDhcpDisabled() {
        return this.dhcpDisabled;
    }

    public final DhcpServer getDhcpServer() {
        return this.dhcpServer;
    }

    public final String[] getDns() {
        return this.dns;
    }

    public final NetInfoResponse getNetInfoResponse() {
        return this.netInfoResponse;
    }

    public final String getType() {
        return this.type;
    }
}
