/*
 * IPv6 WAN details in which the address, gateway and DNS entries are all IPv6 objects, not
 * strings. Gson fills the fields from JSON keys, setters let code change them, and instances
 * travel through an Android Parcel. Writing and reading use the same order: family, address list,
 * gateway, DNS list. The gateway is a single Parcelable, while the address and DNS fields are
 * typed lists built through IPv6.CREATOR.
 */
package com.dalratra.dalratra.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.IPv6;
import com.dalratra.dalratra.model.JsonOptional;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class NetInfo6Response implements Parcelable {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    @SerializedName("family")
    @JsonOptional
    private String family;

    @SerializedName("address")
    @JsonOptional
    private ArrayList<IPv6> address;

    /**
     * A single IPv6 object rather than a string, so it is written with writeParcelable and not
     * writeString.
     */
    @SerializedName("gateway")
    @JsonOptional
    private IPv6 gateway;

    /**
     * A list of IPv6 objects, so each DNS entry keeps the same structure as the addresses.
     */
    @SerializedName("dns")
    @JsonOptional
    private ArrayList<IPv6> dns;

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

    public final ArrayList<IPv6> getAddress() {
        return this.address;
    }

    public final ArrayList<IPv6> getDns() {
        return this.dns;
    }

    public final String getFamily() {
        return this.family;
    }

    public final IPv6 getGateway() {
        return this.gateway;
    }

    public final void setAddress(ArrayList<IPv6> address) {
        this.address = address;
    }

    public final void setDns(ArrayList<IPv6> dns) {
        this.dns = dns;
    }

    public final void setFamily(String family) {
        this.family = family;
    }

    public final void setGateway(IPv6 gateway) {
        this.gateway = gateway;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        parcel.writeString(this.family);
        parcel.writeTypedList(this.address);
        parcel.writeParcelable(this.gateway, i);
        parcel.writeTypedList(this.dns);
    }

    public NetInfo6Response(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "in");
        this.family = parcel.readString();
        this.address = parcel.createTypedArrayList(IPv6.CREATOR);
        // Reading with IPv6's class loader lets the parcel find IPv6.CREATOR; a gateway written as
        // null comes back as null.
        this.gateway = (IPv6) parcel.readParcelable(IPv6.class.getClassLoader());
        // The last read matches the last write in writeToParcel, so any field added later must go
        // after this in both methods.
        this.dns = parcel.createTypedArrayList(IPv6.CREATOR);
    }

    public static final Creator<NetInfo6Response> CREATOR = new Creator<NetInfo6Response>() {
        @Override
        public NetInfo6Response createFromParcel(Parcel in) {
            Intrinsics.checkNotNullParameter(in, "in");
            return new NetInfo6Response(in);
        }

        @Override
        public NetInfo6Response[] newArray(int size) {
            return new NetInfo6Response[size];
        }
    };
}
