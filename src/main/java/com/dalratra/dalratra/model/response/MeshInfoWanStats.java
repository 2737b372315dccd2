package com.dalratra.dalratra.model.response;

import c.b.c.x.c_2;

import g.k.c.k_2;

/**
 * WAN traffic, bandwidth and speed for the mesh, nested in mesh info or in a stats response.
 */
public final class MeshInfoWanStats {

    @c_2("traffic")
    private TrafficResponse trafficResponse;

    @c_2("bandwidth")
    private Long mBandwidth;

    @c_2("speed")
    private AllSpeedResponse allSpeedResponse;

    public final AllSpeedResponse getAllSpeedResponse() {
        return allSpeedResponse;
    }

    /**
     * Call only when "bandwidth" was present; a null Long cannot be returned as a primitive long.
     */
    public final long getBandwidth() {
        Long bandwidth = mBandwidth;
        k_2.b(bandwidth);
        return bandwidth;
    }

    public final TrafficResponse getTrafficResponse() {
        return trafficResponse;
    }
}
