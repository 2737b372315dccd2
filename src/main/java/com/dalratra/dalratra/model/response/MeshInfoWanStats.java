/*
 * Gson-mapped WAN statistics for a mesh, holding traffic, bandwidth and speed from the keys of the
 * same names. It appears both nested in MeshInfoResponse under "wan" and alone in
 * MeshInfoWanStatsResponse.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class MeshInfoWanStats {

    @SerializedName("traffic")
    private TrafficResponse trafficResponse;

    @SerializedName("bandwidth")
    private Long mBandwidth;

    @SerializedName("speed")
    private AllSpeedResponse allSpeedResponse;

    public final AllSpeedResponse getAllSpeedResponse() {
        return allSpeedResponse;
    }

    /**
     * Unboxes the "bandwidth" value. When the key was absent the field is null and checkNotNull
     * throws instead of yielding 0, so callers need a response that carries a bandwidth.
     */
    public final long getBandwidth() {
        Long bandwidth = mBandwidth;
        Intrinsics.checkNotNull(bandwidth);
        return bandwidth;
    }

    public final TrafficResponse getTrafficResponse() {
        return trafficResponse;
    }
}
