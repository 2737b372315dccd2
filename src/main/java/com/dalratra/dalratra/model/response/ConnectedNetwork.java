/*
 * Holds three strings from the JSON keys band, guest_id and type, and carries them through an
 * Android Parcel. The constructor takes them in the order band, type, guest_id, and writeToParcel
 * and the Parcel constructor use that same sequence, so each string round-trips to its own field.
 * Companion holds no members.
 */
package com.dalratra.dalratra.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalratra.dalratra.model.JsonOptional;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ConnectedNetwork implements Parcelable {
    @JsonOptional
    private final String band;
    @JsonOptional
    private final String guest_id;
    private final String type;

    public static final Companion Companion = new Companion(null);

    /**
     * Android finds this field by name to rebuild instances, and it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator < ConnectedNetwork > CREATOR = new Parcelable.Creator < ConnectedNetwork > () {
        @Override
        public ConnectedNetwork createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "source");
            return new ConnectedNetwork(parcel);
        }

        @Override
        public ConnectedNetwork[] newArray(int i) {
            return new ConnectedNetwork[i];
        }
    };

    private static Parcel checkSource(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "source");
        return parcel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ConnectedNetwork(Parcel parcel) {
        // checkSource runs first, then the three reads fill band, type and guest_id in constructor
        // argument order, which matches the write order.
        this(checkSource(parcel).readString(), parcel.readString(), parcel.readString());
    }

    public ConnectedNetwork(String band, String type, String guest_id) {
        this.band = band;
        this.type = type;
        this.guest_id = guest_id;
    }

    public final String getBand() {
        return this.band;
    }

    public final String getGuest_id() {
        return this.guest_id;
    }

    public final String getType() {
        return this.type;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        // Written through the getters in the order band, type, guest_id; changing this order
        // requires the same change in the Parcel constructor.
        parcel.writeString(getBand());
        parcel.writeString(getType());
        parcel.writeString(getGuest_id());
    }

}
