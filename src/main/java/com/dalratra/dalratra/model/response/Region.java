/*
 * Region entry with an id read from the JSON key "id" and the display fields name, sortLetter and
 * isFirst, which are set through the setters.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Region {
    @SerializedName("id")
    private final Integer id;

    @JsonOptional
    private boolean isFirst;

    @JsonOptional
    private String name;

    @JsonOptional
    private String sortLetter;

    public Region() {
        // Passes mask 1, so the marker constructor replaces the id with null.
        this((Integer) null, 1, (DefaultConstructorMarker) null);
    }

    public Region(Integer num) {
        this.id = num;
    }

    /**
     * Bit 1 of i selects the default null id. For example, i = 1 ignores num and i = 0 keeps it.
     */
    public Region(Integer num, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this((i & 1) != 0 ? null : num);
    }

    public final Integer getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final String getSortLetter() {
        return this.sortLetter;
    }

    public final boolean isFirst() {
        return this.isFirst;
    }

    public final void setFirst(boolean z) {
        this.isFirst = z;
    }

    public final void setName(String str) {
        this.name = str;
    }

    public final void setSortLetter(String str) {
        this.sortLetter = str;
    }
}
