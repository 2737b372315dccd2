/*
 * Stores the MAC addresses of one device by interface, which Gson reads from the lan, wan, 2.4G
 * and 5G keys. It is passed between Android components as a Parcelable of four strings. All four
 * addresses are optional and may be null.
 */
package com.dalratra.dalratra.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

/** Mac value list */
public final class MacResponse implements Parcelable {
    /**
     * Android needs a static field named CREATOR; this one holds the only instance of the nested
     * class, whose constructor is private.
     */
    public static final CREATOR CREATOR = new CREATOR();

    /** Lan mac */
    @JsonOptional
    @SerializedName("lan") private String lan;

    /** Wan mac */
    @SerializedName("wan")
    @JsonOptional private String wan;

    /** Wlan mac */
    @SerializedName("2.4G")
    @JsonOptional private String wlan1Mac;

    /**
     * Filled from the 5G key, while wlan1Mac is filled from 2.4G; the getters and setters keep
     * these field names.
     */
    @SerializedName("5G")
    @JsonOptional private String wlan0Mac;

    public MacResponse() {}

    /**
     * Reads lan, wan, 2.4G and 5G in the same order that writeToParcel writes them; reordering
     * only one side would swap the addresses.
     */
    public MacResponse(Parcel parcel) {
        this.lan = parcel.readString();
        this.wan = parcel.readString();
        this.wlan1Mac = parcel.readString();
        this.wlan0Mac = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final String getLan() {
        return this.lan;
    }

    public final String getWan() {
        return this.wan;
    }

    public final String getWlan0Mac() {
        return this.wlan0Mac;
    }

    public final String getWlan1Mac() {
        return this.wlan1Mac;
    }

    public final void setLan(String lan) {
        this.lan = lan;
    }

    public final void setWan(String wan) {
        this.wan = wan;
    }

    public final void setWlan0Mac(String wlan0Mac) {
        this.wlan0Mac = wlan0Mac;
    }

    public final void setWlan1Mac(String wlan1Mac) {
        this.wlan1Mac = wlan1Mac;
    }

    /**
     * writeString and readString both handle null, so an unset address is still null after the
     * round trip.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.lan);
        parcel.writeString(this.wan);
        parcel.writeString(this.wlan1Mac);
        parcel.writeString(this.wlan0Mac);
    }

    public static final class CREATOR implements Parcelable.Creator<MacResponse> {
        private CREATOR() {}

        @Override
        public MacResponse createFromParcel(Parcel parcel) {
            return new MacResponse(parcel);
        }

        @Override
        public MacResponse[] newArray(int size) {
            return new MacResponse[size];
        }
    }
}
