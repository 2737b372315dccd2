/*
 * One iperf total: a transfer rate in bits per second and a byte count.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class IperfSentOrReceive {
    @JsonOptional
    @SerializedName("bits_per_second") private Double mBitsPerSecond;

    @JsonOptional
    @SerializedName("bytes") private Long mBytes;

    /**
     * The cast drops the fraction toward zero, so 123.9 becomes 123; a missing value gives 0.
     */
    public final long getBitsPerSecond() {
        Double bitsPerSecond = mBitsPerSecond;
        if (bitsPerSecond != null) {
            return (long) bitsPerSecond.doubleValue();
        }
        return 0;
    }

    /**
     * Unboxes with no null check, unlike getBitsPerSecond, so bytes must be present.
     */
    public final long getBytes() {
        Long bytes = mBytes;
        return bytes.longValue();
    }
}
