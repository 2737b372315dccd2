/*
 * Gson-mapped summary of one mesh network: its id, SSID, device count, node list, time zone, WAN
 * stats, work mode and firewall, each read from the JSON key in its annotation. Most getters
 * return the stored value unchanged, so a missing key reaches the caller as null. getGateway is
 * the one computed accessor: it scans nodesList in order for the first router flagged as gateway.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.FireWall;
import com.dalratra.dalratra.model.JsonOptional;
import com.dalratra.dalratra.model.TimeZoneModel;

import java.util.List;

public final class MeshInfoResponse {

    @SerializedName("id")
    @JsonOptional
    private String meshId;

    @SerializedName("ssid")
    private String meshSsid;

    @SerializedName("device_count")
    @JsonOptional
    private Integer deviceCount;

    /**
     * Node order is kept as it arrived in the JSON array, and getGateway depends on that order
     * when more than one node is flagged.
     */
    @SerializedName("nodes")
    private List<Router> nodesList;

    @SerializedName("timezone")
    @JsonOptional
    private TimeZoneModel timezone;

    @SerializedName("wan")
    @JsonOptional
    private MeshInfoWanStats meshInfoWanStats;

    @SerializedName("mode")
    @JsonOptional
    private String workMode;

    @SerializedName("firewall")
    @JsonOptional
    private FireWall mFireWall;

    public final Integer getDeviceCount() {
        return deviceCount;
    }

    // Returns the first node that acts as the gateway router, or null if none does.
    public final Router getGateway() {
        List<Router> nodes = nodesList;
        // A missing or empty "nodes" array gives the same null result as a list that has no
        // gateway node.
        if (nodes == null || nodes.size() == 0) {
            return null;
        }
        int lastIndex = nodes.size() - 1;
        if (lastIndex < 0) {
            return null;
        }
        // Walks indices upward from 0 and returns at the first match. For example, with nodes [A,
        // B(gw), C(gw)] it checks A, then returns B at index 1 and never looks at C. If index
        // lastIndex is passed with no match, it returns null.
        int i = 0;
        while (true) {
            int next = i + 1;
            if (nodesList.get(i).isGwRouter()) {
                return nodesList.get(i);
            } else if (next > lastIndex) {
                return null;
            } else {
                i = next;
            }
        }
    }

    public final String getMeshId() {
        return meshId;
    }

    public final MeshInfoWanStats getMeshInfoWanStats() {
        return meshInfoWanStats;
    }

    public final String getMeshSsid() {
        return meshSsid;
    }

    public final List<Router> getNodesList() {
        return nodesList;
    }

    public final TimeZoneModel getTimezone() {
        return timezone;
    }

    public final String getWorkMode() {
        return workMode;
    }
}
