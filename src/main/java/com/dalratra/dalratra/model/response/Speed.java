/*
 * Up and down speed values, each an optional Long from JSON, passed between components as a
 * Parcel. writeToParcel writes up and then down with writeValue, and the Parcel constructor reads
 * them back through readLong in that same order. The getters map a missing value to 0, while
 * isLimited needs the values to be present.
 */
package com.dalratra.dalratra.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Speed implements Parcelable {
    @SerializedName("down")
    @JsonOptional
    private final Long mDown;

    @SerializedName("up")
    @JsonOptional
    private final Long mUp;

    public static final CREATOR CREATOR = new CREATOR(null);

    public Speed(android.os.Parcel parcel) {
        // Java evaluates arguments left to right, so the first readLong gets up and the second
        // gets down, matching the write order.
        this(readLong(parcel), readLong(parcel));
    }
    private static Long readLong(android.os.Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // readValue returns the boxed value that was written. Anything that is not a Long,
        // including the null that writeValue stores for a missing speed, comes back as null.
        Object readValue = parcel.readValue(Long.TYPE.getClassLoader());
        if (readValue instanceof Long) {
            return (Long) readValue;
        }
        return null;
    }



    public Speed(Long up, Long down) {
        this.mUp = up;
        this.mDown = down;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null down speed reads as 0, as it does in getUp.
     */
    public final long getDown() {
        Long l = this.mDown;
        if (l == null) {
            return 0L;
        }
        return l.longValue();
    }

    public final long getUp() {
        Long l = this.mUp;
        if (l == null) {
            return 0L;
        }
        return l.longValue();
    }

    /**
     * Unlike the getters, this throws when up is null, and also when up is 0 or less and down is
     * null. For example, up 0 and down 512 give true, while up 0 and down 0 give false.
     */
    public final boolean isLimited() {
        Long l = this.mUp;
        Intrinsics.checkNotNull(l);
        if (l.longValue() > 0) {
            return true;
        }
        Long l2 = this.mDown;
        Intrinsics.checkNotNull(l2);
        return l2.longValue() > 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        parcel.writeValue(this.mUp);
        parcel.writeValue(this.mDown);
    }

    public static final class CREATOR implements android.os.Parcelable.Creator<Speed> {
        private CREATOR() {
        }

        @Override
        public Speed createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new Speed(parcel);
        }

        @Override
        public Speed[] newArray(int i) {
            return new Speed[i];
        }

        public CREATOR(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
