/*
 * Holds PPPoE account settings that Gson fills from JSON, and lets Android components pass them to
 * each other as a Parcel. writeToParcel writes the account, the share flag as one byte, the
 * password and then the dns list. The Parcel constructor reads them back in that same order.
 * CREATOR is the entry point the framework calls to rebuild an instance.
 */
package com.dalratra.dalratra.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.IPv6;
import com.dalratra.dalratra.model.JsonOptional;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PPPoe6 implements Parcelable {
    @SerializedName("account")
    private final String account;

    /**
     * Not final, so the Parcel constructor can set it after it delegates to the three-argument
     * constructor. That constructor never sets it, so it stays null unless Gson or the Parcel
     * fills it.
     */
    @JsonOptional
    @SerializedName("dns")
    private ArrayList<IPv6> dns;

    @JsonOptional
    @SerializedName("share_ipv4_credentials")
    private final boolean shareIPv4Credentials;

    @SerializedName("password")
    private final String password;

    public static final CREATOR CREATOR = new CREATOR(null);

    /**
     * The three fixed fields are read through the main constructor first, and dns is read last
     * because it was written last; any other read order would misalign the Parcel.
     */
    public PPPoe6(Parcel parcel) {
        // Any nonzero byte reads as true; writeToParcel only ever writes 1 or 0.
        this(parcel.readString(), parcel.readByte() != 0, parcel.readString());
        this.dns = parcel.createTypedArrayList(IPv6.CREATOR);
    }

    public PPPoe6(String account, boolean shareIPv4Credentials, String password) {
        this.account = account;
        this.shareIPv4Credentials = shareIPv4Credentials;
        this.password = password;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final String getAccount() {
        return this.account;
    }

    public final ArrayList<IPv6> getDns() {
        return this.dns;
    }

    public final String getPassword() {
        return this.password;
    }

    public final boolean getShareIPv4Credentials() {
        return this.shareIPv4Credentials;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        parcel.writeString(this.account);
        parcel.writeByte(this.shareIPv4Credentials ? (byte) 1 : (byte) 0);
        parcel.writeString(this.password);
        // This must stay the last write so that it matches the createTypedArrayList call that ends
        // the Parcel constructor.
        parcel.writeTypedList(this.dns);
    }

    /**
     * Bit 2 of the mask selects the default false for the share flag and ignores
     * shareIPv4Credentials.
     */
    public PPPoe6(String account, boolean shareIPv4Credentials, String password, int defaultsMask, DefaultConstructorMarker defaultConstructorMarker) {
        this(account, (defaultsMask & 2) != 0 ? false : shareIPv4Credentials, password);
    }

    public static final class CREATOR implements Parcelable.Creator<PPPoe6> {
        private CREATOR() {
        }

        public CREATOR(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        @Override
        public PPPoe6 createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new PPPoe6(parcel);
        }

        @Override
        public PPPoe6[] newArray(int i) {
            return new PPPoe6[i];
        }
    }
}
