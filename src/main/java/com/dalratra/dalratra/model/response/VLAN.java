/*
 * VLAN entry from JSON: id, enabled flag, priority, bridged flag and its member ports with their
 * tagging. Every field is final and is set once, either by the constructor or by Gson reflection.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class VLAN {
    @SerializedName("enabled")
    private final boolean enabled;
    @SerializedName("id")
    private final int id;
    @SerializedName("ports")
    private final ArrayList<VLANPort> ports;
    @SerializedName("priority")
    private final int priority;
    /**
     * The JSON key is "is_bridged", while the getter is isBridge().
     */
    @SerializedName("is_bridged")
    private final boolean isBridge;

    /**
     * The parameter order (id, enabled, ports, priority, isBridge) differs from the field order,
     * so positional callers must follow this signature.
     */
    public VLAN(int id, boolean enabled, ArrayList<VLANPort> ports, int priority, boolean isBridge) {
        this.id = id;
        this.enabled = enabled;
        this.ports = ports;
        this.priority = priority;
        this.isBridge = isBridge;
    }


    public final boolean getEnabled() {
        return enabled;
    }

    public final int getId() {
        return id;
    }

    public final ArrayList<VLANPort> getPorts() {
        return ports;
    }

    public final int getPriority() {
        return priority;
    }

    public final boolean isBridge() {
        return isBridge;
    }
}
