package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

/**
 * Both bounds are boxed, so either may be null. Nothing enforces from <= to.
 */
public final class PortRange {
    @SerializedName("from")
    private Long from;

    @SerializedName("to")
    private Long to;

    public PortRange(Long l, Long l2) {
        this.from = l;
        this.to = l2;
    }

    public final Long getFrom() {
        return this.from;
    }

    public final Long getTo() {
        return this.to;
    }

    public final void setFrom(Long l) {
        this.from = l;
    }

    public final void setTo(Long l) {
        this.to = l;
    }
}
