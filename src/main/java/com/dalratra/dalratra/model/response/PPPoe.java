package com.dalratra.dalratra.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import c.b.c.x.c_2;

import com.dalratra.dalratra.model.JsonOptional;

import g.k.c.g_2;
import g.k.c.k_2;

/**
 * PPPoE account and password, with optional dns servers and VLAN entries.
 */
public final class PPPoe implements Parcelable {
    public static final CREATOR CREATOR = new CREATOR((g_2) null);

    @c_2("account")
    private final String account;

    @c_2("password")
    private final String password;

    @c_2("dns")
    @JsonOptional
    private String[] dns;

    @c_2("vlan")
    @JsonOptional
    private VLAN[] vlan;

    public static final class CREATOR implements Creator<PPPoe> {
        private CREATOR() {
        }

        public CREATOR(g_2 marker) {
            this();
        }

        @Override
        public PPPoe createFromParcel(Parcel parcel) {
            k_2.d(parcel, "parcel");
            return new PPPoe(parcel);
        }

        @Override
        public PPPoe[] newArray(int i) {
            return new PPPoe[i];
        }
    }

    public PPPoe(Parcel parcel) {
        // Java evaluates arguments left to right, so account is read before password, matching
        // writeToParcel.
        this(parcel.readString(), parcel.readString());
        k_2.d(parcel, "parcel");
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
     * Account and password are stored as given; neither is checked for null here.
     */
    public PPPoe(String account, String password) {
        this.account = account;
        this.password = password;
    }

    /**
     * Only account and password are written, account first; the Parcel constructor reads exactly
     * these two strings.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        k_2.d(parcel, "parcel");
        parcel.writeString(this.account);
        parcel.writeString(this.password);
    }
}
