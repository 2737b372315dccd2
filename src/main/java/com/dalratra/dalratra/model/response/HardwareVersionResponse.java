/*
 * Carries a hardware id string, which Gson parses from id. It moves between Android components as
 * a Parcelable whose only payload is that one string.
 */
package com.dalratra.dalratra.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public final class HardwareVersionResponse implements Parcelable {

    public static final Companion Companion = new Companion();

    @SerializedName("id") private final String id;

    /**
     * Android rebuilds instances through this static CREATOR field; createFromParcel reads back
     * the single string that writeToParcel writes.
     */
    public static final Creator<HardwareVersionResponse> CREATOR =
            new Creator<HardwareVersionResponse>() {

                @Override
                public HardwareVersionResponse createFromParcel(Parcel parcel) {
                    return new HardwareVersionResponse(parcel);
                }

                @Override
                public HardwareVersionResponse[] newArray(int size) {
                    return new HardwareVersionResponse[size];
                }
            };

    /**
     * This is the only declared constructor and it is protected, so code outside this package
     * builds instances from a Parcel through CREATOR.
     */
    protected HardwareVersionResponse(Parcel parcel) {
        this.id = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final String getId() {
        return this.id;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.id);
    }

    public static final class Companion {
        private Companion() {}
    }
}
