/*
 * Reads the end section of iperf output. Each getter uses its own direction's sum first and falls
 * back to the combined sum.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class IperfEnd {
    @JsonOptional
    @SerializedName("sum_sent") private IperfSentOrReceive mIperfSent;
    @JsonOptional
    @SerializedName("sum_received") private IperfSentOrReceive mIperfReceived;
    @JsonOptional
    @SerializedName("sum") private IperfSentOrReceive mIperfSum;

    /**
     * Example: JSON that holds only sum returns that same object from both getters; if all three
     * keys are missing, both return null.
     */
    public final IperfSentOrReceive getIperfReceived() {
        IperfSentOrReceive iperfSentOrReceive = mIperfReceived;
        if (iperfSentOrReceive == null) {
            iperfSentOrReceive = mIperfSum;
        }
        return iperfSentOrReceive;
    }

    public final IperfSentOrReceive getIperfSent() {
        IperfSentOrReceive iperfSentOrReceive = mIperfSent;
        if (iperfSentOrReceive == null) {
            iperfSentOrReceive = mIperfSum;
        }
        return iperfSentOrReceive;
    }
}
