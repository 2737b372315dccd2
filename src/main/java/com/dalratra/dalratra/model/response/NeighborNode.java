package com.dalratra.dalratra.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import c.b.c.x.c_2;

import g.k.c.g_2;
import g.k.c.k_2;

/**
 * A neighbouring node, given by its serial number and the signal strength (rssi) reported for it.
 */
public final class NeighborNode implements Parcelable {
    public static final Companion Companion = new Companion((g_2) null);

    @c_2("rssi")
    private final int rssi;

    @c_2("sn")
    private final String sn;

    public static final class Companion {
        private Companion() {
        }

        public Companion(g_2 marker) {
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

    /**
     * Writes sn before rssi. The Parcel constructor reads them in the same order, and swapping
     * either side would mix up the string and the int.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        k_2.d(parcel, "dest");
        parcel.writeString(this.sn);
        parcel.writeInt(this.rssi);
    }

    /**
     * Reads sn, then rssi, matching writeToParcel; rssi reads back as 0 only if 0 was written.
     */
    protected NeighborNode(Parcel parcel) {
        k_2.d(parcel, "in");
        this.sn = parcel.readString();
        this.rssi = parcel.readInt();
    }

    public static final Creator<NeighborNode> CREATOR = new Creator<NeighborNode>() {
        @Override
        public NeighborNode createFromParcel(Parcel in) {
            k_2.d(in, "in");
            return new NeighborNode(in);
        }

        @Override
        public NeighborNode[] newArray(int size) {
            return new NeighborNode[size];
        }
    };
}
