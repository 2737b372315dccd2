/*
 * Holds one country entry: a name and a code read from the JSON keys countryName and countryCode,
 * plus a sortLetter and an isFirst flag. Both flags can only be set through the constructor or the
 * package-level setter. Neither name nor code has JsonOptional, so strict parsing requires both
 * keys.
 */
package com.dalratra.dalratra.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class Country {

    @SerializedName("countryName")
    private final String countryName;

    @SerializedName("countryCode")
    private final String countryCode;


    /**
     * This field has no SerializedName, but it is not transient, so Gson still maps it under the
     * key isFirst.
     */
    private final boolean isFirst;

    private String sortLetter;

    /**
     * Each of the three strings must be non-null; a null one makes its Kotlin check throw before
     * any field is assigned.
     */
    public Country(String sortLetter, String countryName, String countryCode, boolean isFirst) {
        Intrinsics.checkNotNullParameter(sortLetter, "sortLetter");
        Intrinsics.checkNotNullParameter(countryName, "countryName");
        Intrinsics.checkNotNullParameter(countryCode, "countryCode");
        this.sortLetter = " ";
        this.countryName = countryName;
        this.countryCode = countryCode;
        this.isFirst = isFirst;
        setSortLetter(sortLetter);
    }

    public final String getCountryCode() {
        return countryCode;
    }

    public final String getCountryName() {
        return countryName;
    }

    public final String getSortLetter() {
        return sortLetter;
    }

    public final boolean isFirst() {
        return isFirst;
    }

    /**
     * Since the class is final, protected access here means only same-package code can change the
     * letter. A null value is rejected.
     */
    protected final void setSortLetter(String sortLetter) {
        Intrinsics.checkNotNullParameter(sortLetter, "<set-?>");
        this.sortLetter = sortLetter;
    }
}
