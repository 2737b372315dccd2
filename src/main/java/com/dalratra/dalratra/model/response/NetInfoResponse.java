/*
 * IPv4-style network settings: ip, mask, gateway and DNS strings. Gson fills them from JSON,
 * setters let code change them, and the object is Parcelable. writeToParcel and the Parcel
 * constructor use one fixed order: ip, mask, gateway, DNS array. The String constructor sets only
 * the ip, leaving the other fields null.
 */
package com.dalratra.dalratra.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NetInfoResponse implements Parcelable {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    @SerializedName("ip")
    @JsonOptional
    private String ip;

    @SerializedName("mask")
    @JsonOptional
    private String mask;

    @SerializedName("gateway")
    @JsonOptional
    private String gateway;

    /**
     * DNS servers as a plain string array; a null array is written as null and read back as null
     * by createStringArray.
     */
    @SerializedName("dns")
    @JsonOptional
    private String[] dns;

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

    public final String[] getDns() {
        return this.dns;
    }

    public final String getGateway() {
        return this.gateway;
    }

    public final String getIp() {
        return this.ip;
    }

    public final String getMask() {
        return this.mask;
    }

    public final void setDns(String[] dns) {
        this.dns = dns;
    }

    public final void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public final void setIp(String ip) {
        this.ip = ip;
    }

    public final void setMask(String mask) {
        this.mask = mask;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        parcel.writeString(this.ip);
        parcel.writeString(this.mask);
        parcel.writeString(this.gateway);
        parcel.writeStringArray(this.dns);
    }

    /**
     * Public, unlike the Parcel constructors of NeighborNode and ModelResponse, so code outside
     * CREATOR can also rebuild an instance from a Parcel.
     */
    public NetInfoResponse(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "in");
        this.ip = parcel.readString();
        this.mask = parcel.readString();
        this.gateway = parcel.readString();
        this.dns = parcel.createStringArray();
    }

    public static final Creator<NetInfoResponse> CREATOR = new Creator<NetInfoResponse>() {
        @Override
        public NetInfoResponse createFromParcel(Parcel in) {
            Intrinsics.checkNotNullParameter(in, "in");
            return new NetInfoResponse(in);
        }

        @Override
        public NetInfoResponse[] newArray(int size) {
            return new NetInfoResponse[size];
        }
    };

    /**
     * Creates settings holding only the ip; checkNotNullParameter rejects a null ip. Mask, gateway
     * and DNS stay null until a setter fills them.
     */
    public NetInfoResponse(String ip) {
        Intrinsics.checkNotNullParameter(ip, "ip");
        this.ip = ip;
    }
}
