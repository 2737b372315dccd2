/*
 * Holds one time zone entry: an offset and a position plus an optional country name and detail
 * text. It is read from JSON and passed between Android components as a Parcelable, and GsonUtils
 * keeps a List type for reading arrays of it. writeToParcel writes countryName and then
 * timeZoneDetail, and the Parcel constructor reads them back in that order, so the two methods
 * must change together.
 */
package com.dalratra.dalratra.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TimeZoneModel implements Parcelable {

    /**
     * Android finds this static field by the name CREATOR. Its type is the nested class of the
     * same name, which builds instances through the Parcel constructor.
     */
    public static final CREATOR CREATOR = new CREATOR(null);

    @SerializedName("offset")
    private int offset;

    /**
     * The JSON key is spelled coutryName, so a payload that uses countryName leaves this field
     * null, which is allowed.
     */
    @SerializedName("coutryName")
    @JsonOptional
    private String countryName;

    @SerializedName("position")
    private int position;

    @SerializedName("timezoneDetail")
    @JsonOptional
    private String timeZoneDetail;


    public TimeZoneModel() {
    }

    /**
     * Runs the no-argument constructor first, then reads the two strings in the order
     * writeToParcel wrote them.
     */
    public TimeZoneModel(Parcel parcel) {
        this();
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        countryName = parcel.readString();
        timeZoneDetail = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final String getCountryName() {
        return countryName;
    }

    public final int getOffset() {
        return offset;
    }

    public final int getPosition() {
        return position;
    }

    public final String getTimeZoneDetail() {
        return timeZoneDetail;
    }

    public final void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public final void setTimeZoneDetail(String timeZoneDetail) {
        this.timeZoneDetail = timeZoneDetail;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        parcel.writeString(countryName);
        parcel.writeString(timeZoneDetail);
    }

    public static final class CREATOR implements Creator<TimeZoneModel> {
        private CREATOR() {
        }

        public CREATOR(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }


        @Override
        public TimeZoneModel createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new TimeZoneModel(parcel);
        }

        @Override
        public TimeZoneModel[] newArray(int size) {
            return new TimeZoneModel[size];
        }
    }


}
