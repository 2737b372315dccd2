/*
 * Holds five settings from the JSON keys switch_strategy, begin_time, end_time, interval and
 * traffic_threshold, and flattens them into an Android Parcel and back. A Parcel is read by
 * position, so writeToParcel and the Parcel constructor must handle the fields in the same order:
 * strategy, begin time, end time, interval, then threshold. CREATOR is the entry point the
 * platform uses to rebuild an instance. Only the five-argument constructor and setSwitchStrategy
 * reject a null strategy, and the other string fields accept null.
 */
package com.dalratra.dalratra.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Acs implements Parcelable {
    @SerializedName("switch_strategy") private @JsonOptional String switchStrategy;
    @SerializedName("begin_time") private @JsonOptional String beginTime;
    @SerializedName("end_time") private @JsonOptional String endTime;
    /**
     * This field has no SerializedName, so under Gson's default naming it matches the JSON key
     * "interval", and a missing key leaves it at 0.
     */
    @JsonOptional private long interval;
    @SerializedName("traffic_threshold") private @JsonOptional long trafficThreshold;

    /**
     * Android looks up this static field by the name CREATOR to unparcel an Acs; the null argument
     * only fills the Kotlin runtime marker parameter of the public constructor.
     */
    public static final CREATOR CREATOR = new CREATOR(null);

    /**
     * Reads the first field from the parcel, before the other fields are read from it. The value
     * may be null, as the switch strategy key is optional.
     */
    private static String readSwitchStrategy(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        String readString = parcel.readString();
        return readString;
    }

    /**
     * Only switchStrategy is checked, and Intrinsics throws on null; beginTime and endTime may be
     * null.
     */
    public Acs(final String switchStrategy, final String beginTime, final String endTime, final long interval, final long trafficThreshold) {
        Intrinsics.checkNotNullParameter(switchStrategy, "switchStrategy");
        this.switchStrategy = switchStrategy;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.interval = interval;
        this.trafficThreshold = trafficThreshold;
    }

    /**
     * Reads the strategy, then the two time strings, then interval and threshold as longs, exactly
     * as writeToParcel wrote them; reordering either side shifts every later value.
     */
    public Acs(final Parcel parcel) {
        this.switchStrategy = readSwitchStrategy(parcel);
        this.beginTime = parcel.readString();
        this.endTime = parcel.readString();
        this.interval = parcel.readLong();
        this.trafficThreshold = parcel.readLong();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int n) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        parcel.writeString(this.switchStrategy);
        parcel.writeString(this.beginTime);
        parcel.writeString(this.endTime);
        parcel.writeLong(this.interval);
        parcel.writeLong(this.trafficThreshold);
    }

    public final String getBeginTime() {
        return this.beginTime;
    }

    public final String getEndTime() {
        return this.endTime;
    }

    public final long getInterval() {
        return this.interval;
    }

    public final String getSwitchStrategy() {
        return this.switchStrategy;
    }

    public final long getTrafficThreshold() {
        return this.trafficThreshold;
    }

    public final void setBeginTime(final String beginTime) {
        this.beginTime = beginTime;
    }

    public final void setEndTime(final String endTime) {
        this.endTime = endTime;
    }

    public final void setInterval(final long interval) {
        this.interval = interval;
    }

    public final void setSwitchStrategy(final String switchStrategy) {
        Intrinsics.checkNotNullParameter(switchStrategy, "<set-?>");
        this.switchStrategy = switchStrategy;
    }

    public final void setTrafficThreshold(final long trafficThreshold) {
        this.trafficThreshold = trafficThreshold;
    }

    public static final class CREATOR implements Parcelable.Creator<Acs> {
        private CREATOR() {
        }

        public CREATOR(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public Acs createFromParcel(final Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new Acs(parcel);
        }

        @Override
        public Acs[] newArray(final int n) {
            return new Acs[n];
        }
    }
}
