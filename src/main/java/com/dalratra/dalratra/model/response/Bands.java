/*
 * Pairs the Band for the JSON key "2.4G" with the Band for the key "5G"; the constructor rejects a
 * null band, but an instance built by JSON parsing may still hold null for a missing key.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class Bands {
    @SerializedName("2.4G") private final Band band2G;
    @SerializedName("5G") private final Band band5G;

    public Bands(final Band band2G, final Band band5G) {
        Intrinsics.checkNotNullParameter(band2G, "band2G");
        Intrinsics.checkNotNullParameter(band5G, "band5G");
        this.band2G = band2G;
        this.band5G = band5G;
    }

    public final Band getBand2G() {
        return this.band2G;
    }

    public final Band getBand5G() {
        return this.band5G;
    }
}
