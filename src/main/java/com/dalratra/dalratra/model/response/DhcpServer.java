/*
 * Describes a DHCP address range: start and end addresses, a lease time, and optional domain and
 * netinfo. The constructor sets the range, lease and netinfo, while domain comes only from JSON.
 * Only the lease can change after construction, through setLeaseTime; the other constructor-set
 * fields are final.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class DhcpServer {
    public DhcpServer(String ipStart, String ipEnd, Long leaseTime, NetInfoResponse netInfoResponse) {
        this.ipStart = ipStart;
        this.ipEnd = ipEnd;
        this.leaseTime = leaseTime;
        this.netInfoResponse = netInfoResponse;
    }

    @JsonOptional
    @SerializedName("domain") private String domain;

    @SerializedName("ip_start") private final String ipStart;

    @SerializedName("ip_end") private final String ipEnd;

    /**
     * Boxed, so it is null when the lease key is missing, and setLeaseTime may also store null.
     */
    @SerializedName("lease") private Long leaseTime;

    @JsonOptional
    @SerializedName("netinfo") private final NetInfoResponse netInfoResponse;

    public final String getDomain() {
        return domain;
    }

    public final String getIpEnd() {
        return ipEnd;
    }

    public final String getIpStart() {
        return ipStart;
    }

    public final Long getLeaseTime() {
        return leaseTime;
    }

    public final NetInfoResponse getNetInfoResponse() {
        return netInfoResponse;
    }

    public final void setLeaseTime(Long leaseTime) {
        this.leaseTime = leaseTime;
    }
}
