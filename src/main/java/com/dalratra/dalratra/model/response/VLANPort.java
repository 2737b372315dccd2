package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

public final class VLANPort {
    /**
     * tagged is the tagged flag for this port in the VLAN.
     */
    public VLANPort(Port port, boolean tagged) {
        this.port = port;
        this.tagged = tagged;
    }

    public final Port getPort() {
        return port;
    }

    public final boolean getTagged() {
        return tagged;
    }

    @SerializedName("port")
    private final Port port;
    @SerializedName("tagged")
    private final boolean tagged;






}
