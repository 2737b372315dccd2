/*
 * Holds an IPv6 address and its prefix length, read from the JSON keys ip and prefix_length or
 * passed between Android components as a Parcelable. writeToParcel writes ip and then
 * prefixLength, and the Parcel constructor, reached through CREATOR, reads them back in the same
 * order. The two methods must stay in step, or values land in the wrong fields.
 */
package com.dalratra.dalratra.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class IPv6 implements Parcelable {


    public static final Companion Companion = new Companion(null);

    /**
     * Android locates this static field by the name CREATOR to rebuild IPv6 objects from a Parcel.
     * newArray only allocates an empty array of the given size.
     */
    public static final Creator<IPv6> CREATOR = new Creator<IPv6>() {


        @Override
        public IPv6 createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "in");
            return new IPv6(parcel);
        }

        @Override
        public IPv6[] newArray(int size) {
            return new IPv6[size];
        }
    };

    @SerializedName("ip")
    @JsonOptional
    private String ip;

    /**
     * Both fields carry JsonOptional. This one is primitive anyway, so the strict null check never
     * fires for it.
     */
    @SerializedName("prefix_length")
    @JsonOptional
    private int prefixLength;

    protected IPv6(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "in");
        prefixLength = 64;
        ip = parcel.readString();
        prefixLength = parcel.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0, meaning the parcelled data holds no file descriptors.
        return 0;
    }

    public final String getIp() {
        return ip;
    }

    public final int getPrefixLength() {
        return prefixLength;
    }

    public final void setIp(String ip) {
        this.ip = ip;
    }

    public final void setPrefixLength(int prefixLength) {
        this.prefixLength = prefixLength;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        parcel.writeString(ip);
        parcel.writeInt(prefixLength);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
