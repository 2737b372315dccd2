/*
 * IPv6 network settings: address family, address list, gateway and DNS servers. Gson fills the
 * fields from JSON keys, setters let code edit them, and the object can cross Android components
 * as a Parcelable. Parcel writing and reading follow one fixed order: family, addresses, gateway,
 * DNS. The public constructor sets only the family and leaves every other field null until a
 * setter or Gson fills it.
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

public final class NetInfo6 implements Parcelable {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    /**
     * A list of IPv6 objects, written to a Parcel as a typed list and rebuilt through
     * IPv6.CREATOR.
     */
    @SerializedName("address")
    @JsonOptional
    private ArrayList<IPv6> address;

    /**
     * DNS servers as plain strings, unlike NetInfo6Response, which holds them as IPv6 objects.
     */
    @SerializedName("dns")
    @JsonOptional
    private String[] dns;

    @SerializedName("family")
    private String family;

    @SerializedName("gateway")
    @JsonOptional
    private String gateway;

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

    public final String[] getDns() {
        return this.dns;
    }

    public final String getFamily() {
        return this.family;
    }

    public final String getGateway() {
        return this.gateway;
    }

    public final void setAddress(ArrayList<IPv6> address) {
        this.address = address;
    }

    public final void setDns(String[] dns) {
        this.dns = dns;
    }

    public final void setFamily(String family) {
        this.family = family;
    }

    public final void setGateway(String gateway) {
        this.gateway = gateway;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        // Order is family, address list, gateway, dns. The Parcel constructor reads the fields
        // back positionally, so a change here must be matched there.
        parcel.writeString(this.family);
        parcel.writeTypedList(this.address);
        parcel.writeString(this.gateway);
        parcel.writeStringArray(this.dns);
    }

    protected NetInfo6(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "in");
        this.family = parcel.readString();
        // createTypedArrayList uses IPv6.CREATOR to build each element, and writeTypedList accepts
        // a null list, which reads back as null.
        this.address = parcel.createTypedArrayList(IPv6.CREATOR);
        this.gateway = parcel.readString();
        this.dns = parcel.createStringArray();
    }

    public static final Creator<NetInfo6> CREATOR = new Creator<NetInfo6>() {
        @Override
        public NetInfo6 createFromParcel(Parcel in) {
            Intrinsics.checkNotNullParameter(in, "in");
            return new NetInfo6(in);
        }

        @Override
        public NetInfo6[] newArray(int size) {
            return new NetInfo6[size];
        }
    };

    /**
     * Builds a settings object with only the family set; checkNotNullParameter rejects a null
     * family. Address, gateway and DNS stay null until set.
     */
    public NetInfo6(String family) {
        Intrinsics.checkNotNullParameter(family, "family");
        this.family = family;
    }
}
