/*
 * Holds upload and download counters read from the "ul" and "dl" JSON keys and carries them across
 * Android Parcels. Both are boxed Longs, so an absent value stays null until a getter turns it
 * into 0. writeToParcel and the Parcel constructor handle upload first, then download.
 */
package com.dalratra.dalratra.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public final class TrafficResponse implements Parcelable {
    public static final CREATOR CREATOR = new CREATOR();

    public static final class CREATOR implements Parcelable.Creator<TrafficResponse> {
        private CREATOR() {
        }

        @Override
        public TrafficResponse createFromParcel(Parcel parcel) {
            return new TrafficResponse(parcel);
        }

        @Override 
        public TrafficResponse[] newArray(int size) {
            return new TrafficResponse[size];
        }
    }

    public TrafficResponse() {
    }

    public TrafficResponse(Parcel parcel) {
        this();
        // writeValue stores a type tag, so a null written by writeToParcel comes back as null. The
        // instanceof check turns null, or any value that is not a Long, into null.
        Object readValue = parcel.readValue(Long.TYPE.getClassLoader());
        this.mUpLoad = readValue instanceof Long ? (Long) readValue : null;
        Object readValue2 = parcel.readValue(Long.TYPE.getClassLoader());
        this.mDownLoad = readValue2 instanceof Long ? (Long) readValue2 : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A missing value reads as 0. For example, JSON {"ul":5} gives getUpload() = 5 and
     * getDownLoad() = 0.
     */
    public final long getDownLoad() {
        Long l = this.mDownLoad;
        if (l == null) {
            return 0;
        }
        return l.longValue();
    }

    public final long getUpload() {
        Long l = this.mUpLoad;
        if (l == null) {
            return 0;
        }
        return l.longValue();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeValue(this.mUpLoad);
        parcel.writeValue(this.mDownLoad);
    }
    @SerializedName("ul")
    private  Long mUpLoad;

    @SerializedName("dl")
    private  Long mDownLoad;


}
