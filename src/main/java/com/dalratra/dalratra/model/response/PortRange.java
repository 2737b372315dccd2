/*
 * Mutable pair of boxed port bounds read from the JSON keys "from" and "to". Either may be null,
 * and nothing checks that from is at most to.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

public final class PortRange {
    @SerializedName("from")
    private Long from;

    @SerializedName("to")
    private Long to;

    public PortRange(Long from, Long to) {
        this.from = from;
        this.to = to;
    }

    public final Long getFrom() {
        return this.from;
    }

    public final Long getTo() {
        return this.to;
    }

    public final void setFrom(Long from) {
        this.from = from;
    }

    public final void setTo(Long to) {
        this.to = to;
    }
}
