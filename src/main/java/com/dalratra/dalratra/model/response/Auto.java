/*
 * Holds an array of IPv6 DNS entries from the JSON key dns and passes it through an Android Parcel
 * as a Parcelable array. writeToParcel writes the array, and the Parcel constructor reads it back
 * with IPv6's class loader, so the element order is kept. A null array is written as null and read
 * back as null.
 */
package com.dalratra.dalratra.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.IPv6;
import com.dalratra.dalratra.model.JsonOptional;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Auto implements Parcelable {
    @SerializedName("dns")
    @JsonOptional
    private IPv6[] dns;
    public static final CREATOR CREATOR = new CREATOR(null);

    /**
     * Used by the Parcel constructor; dns stays null until it is parsed or read.
     */
    public Auto() {
    }

    public Auto(Parcel parcel) {
        this();
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        Parcelable[] values = parcel.readParcelableArray(IPv6.class.getClassLoader());
        // A null result leaves dns null instead of making an empty array.
        if (values != null) {
            // readParcelableArray returns Parcelable[], so the elements are copied over
            this.dns = new IPv6[values.length];
            for (int index = 0; index < values.length; index++) {
                this.dns[index] = (IPv6) values[index];
            }
        }
    }

    public final IPv6[] getDns() {
        return this.dns;
    }

    public static final class CREATOR implements Parcelable.Creator<Auto> {
        private CREATOR() {
        }

        public CREATOR(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public Auto createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new Auto(parcel);
        }

        @Override
        public Auto[] newArray(int size) {
            return new Auto[size];
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A null parcel is skipped silently rather than rejected, unlike in the Parcel
        // constructor.
        if (parcel == null) {
            return;
        }
        parcel.writeParcelableArray(this.dns, flags);
    }
}
