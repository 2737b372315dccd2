/*
 * PPPoE dial-up settings: account, password, and optional DNS servers and VLAN entries. Gson fills
 * all four from JSON, and the object can be sent through an Android Parcel. Only account and
 * password pass through the parcel, written and read in that order. The two-string constructor
 * sets those fields and leaves dns and vlan null.
 */
package com.dalratra.dalratra.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PPPoe implements Parcelable {
    public static final CREATOR CREATOR = new CREATOR((DefaultConstructorMarker) null);

    /**
     * Final, so after construction the account comes only from Gson or the two-string constructor.
     */
    @SerializedName("account")
    private final String account;

    @SerializedName("password")
    private final String password;

    @SerializedName("dns")
    @JsonOptional
    private String[] dns;

    @SerializedName("vlan")
    @JsonOptional
    private VLAN[] vlan;

    public static final class CREATOR implements Creator<PPPoe> {
        private CREATOR() {
        }

        public CREATOR(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public PPPoe createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new PPPoe(parcel);
        }

        @Override
        public PPPoe[] newArray(int i) {
            return new PPPoe[i];
        }
    }

    /**
     * Java evaluates arguments left to right, so the first readString yields the account and the
     * second the password, matching the order writeToParcel uses.
     */
    public PPPoe(Parcel parcel) {
        this(parcel.readString(), parcel.readString());
        Intrinsics.checkNotNullParameter(parcel, "parcel");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final String getAccount() {
        return this.account;
    }

    public final String[] getDns() {
        return this.dns;
    }

    public final String getPassword() {
        return this.password;
    }

    public final VLAN[] getVlan() {
        return this.vlan;
    }

    /**
     * Sets only the account and password; dns and vlan stay null unless Gson fills them from JSON.
     */
    public PPPoe(String account, String password) {
        this.account = account;
        this.password = password;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Account before password; reversing these lines would swap the two values when CREATOR
        // rebuilds the object.
        parcel.writeString(this.account);
        parcel.writeString(this.password);
    }
}
