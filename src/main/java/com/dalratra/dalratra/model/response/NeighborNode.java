/*
 * Neighbor entry for a mesh node, pairing a serial number with a signal strength (rssi). Gson
 * fills it from "sn" and "rssi", and it can be passed through an Android Parcel. The write and
 * read paths keep the same order, sn then rssi, because Parcel data has no field names. Both
 * fields are final, so after construction the object cannot change.
 */
package com.dalratra.dalratra.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NeighborNode implements Parcelable {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    /**
     * Stored as a primitive int, so a JSON object with no "rssi" key leaves this at 0 rather than
     * null.
     */
    @SerializedName("rssi")
    private final int rssi;

    @SerializedName("sn")
    private final String sn;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final int getRssi() {
        return this.rssi;
    }

    public final String getSn() {
        return this.sn;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        // The string goes before the int, and the constructor reads in the same order. Swapping
        // either side alone would make readString consume the int's bytes.
        parcel.writeString(this.sn);
        parcel.writeInt(this.rssi);
    }

    /**
     * Used only by CREATOR; the parcel argument is checked for null before reading, and each field
     * is set exactly once.
     */
    protected NeighborNode(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "in");
        this.sn = parcel.readString();
        this.rssi = parcel.readInt();
    }

    public static final Creator<NeighborNode> CREATOR = new Creator<NeighborNode>() {
        @Override
        public NeighborNode createFromParcel(Parcel in) {
            Intrinsics.checkNotNullParameter(in, "in");
            return new NeighborNode(in);
        }

        @Override
        public NeighborNode[] newArray(int size) {
            return new NeighborNode[size];
        }
    };
}
