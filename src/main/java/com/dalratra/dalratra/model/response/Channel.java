/*
 * Describes a radio channel by its number, bandwidth and mode, plus an optional Acs block, parsed
 * from JSON keys that match the field names and carried through an Android Parcel. writeToParcel
 * writes the number and bandwidth with writeValue so that null survives, then the mode string and
 * the nested Acs. The Parcel constructor reads them back in that same order. Every other
 * constructor ends in the four-argument one.
 */
package com.dalratra.dalratra.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalratra.dalratra.model.JsonOptional;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Channel implements Parcelable {
    @JsonOptional
    private final Acs acs;
    @JsonOptional
    private Integer bandwidth;
    @JsonOptional
    private String mode;
    @JsonOptional
    private Integer number;
    public static final CREATOR CREATOR = new CREATOR(null);

    /**
     * Returns null for a value that was written as null, and also for any value that is not an
     * Integer, rather than throwing.
     */
    private static Integer readInteger(Parcel parcel) {
        Object readValue = parcel.readValue(Integer.TYPE.getClassLoader());
        return readValue instanceof Integer ? (Integer) readValue : null;
    }

    private static Parcel checkParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        return parcel;
    }

    public Channel(Parcel parcel) {
        // Java evaluates arguments left to right, so checkParcel runs before any read, and the
        // reads happen in the write order: number, bandwidth, mode, acs.
        this(readInteger(checkParcel(parcel)), readInteger(parcel), parcel.readString(),
                (Acs) parcel.readParcelable(Acs.class.getClassLoader()));
    }

    public Channel(Integer number, Integer bandwidth, String mode, Acs acs) {
        this.number = number;
        this.bandwidth = bandwidth;
        this.mode = mode;
        this.acs = acs;
    }

    /**
     * Bit value 8 in the mask replaces acs with null; for example, a mask of 8 gives Channel(num,
     * num2, str, null) whatever acs was passed, while a mask of 0 keeps acs. Other bits are
     * ignored.
     */
    public /* synthetic */ Channel(Integer num, Integer num2, String str, Acs acs, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this(num, num2, str, (i & 8) != 0 ? null : acs);
    }

    public final Acs getAcs() {
        return this.acs;
    }

    public final Integer getBandwidth() {
        return this.bandwidth;
    }

    public final String getMode() {
        return this.mode;
    }

    public final Integer getNumber() {
        return this.number;
    }

    public final void setBandwidth(Integer num) {
        this.bandwidth = num;
    }

    public final void setMode(String str) {
        this.mode = str;
    }

    public final void setNumber(Integer num) {
        this.number = num;
    }

    public static final class CREATOR implements Parcelable.Creator<Channel> {
        private CREATOR() {
        }

        public CREATOR(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public Channel createFromParcel(final Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new Channel(parcel);
        }

        @Override
        public Channel[] newArray(final int n) {
            return new Channel[n];
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int n) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        parcel.writeValue(this.number);
        parcel.writeValue(this.bandwidth);
        parcel.writeString(this.mode);
        parcel.writeParcelable(this.acs, n);
    }
}
