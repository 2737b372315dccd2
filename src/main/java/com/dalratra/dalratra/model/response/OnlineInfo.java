/*
 * Online state of a connected client: whether it is connected now, band, online duration,
 * real-time speed and traffic. Gson fills it from JSON, setters let code change it, and the object
 * crosses Android components as a Parcelable. Here CREATOR is a named nested class, not an
 * anonymous one. Writing and reading keep one order: connected flag, speed, traffic, band, online
 * time.
 */
package com.dalratra.dalratra.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class OnlineInfo implements Parcelable {

    /**
     * Android requires a public static field named CREATOR. Here the field's type is the nested
     * class of the same name, and it is built through the DefaultConstructorMarker constructor
     * because the no-argument constructor is private.
     */
    public static final CREATOR CREATOR = new CREATOR((DefaultConstructorMarker) null);

    /**
     * A primitive boolean, so a JSON object with no "current_connected" key leaves it false.
     */
    @SerializedName("current_connected")
    private boolean isCurrentConnected;

    @SerializedName("band")
    @JsonOptional
    private String band;

    /**
     * Boxed so that an absent "online_duration" stays null. getOnlineTime turns that null into 0,
     * and the parcel code carries it as a nullable value.
     */
    @SerializedName("online_duration")
    private Long mOnlineTime;

    @SerializedName("realtime_speed")
    @JsonOptional
    private Speed realTimeSpeed;

    @SerializedName("traffic")
    private TrafficResponse traffic;

    public static final class CREATOR implements Creator<OnlineInfo> {
        private CREATOR() {
        }

        public CREATOR(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public OnlineInfo createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new OnlineInfo(parcel);
        }

        @Override
        public OnlineInfo[] newArray(int i) {
            return new OnlineInfo[i];
        }
    }

    /**
     * Calls the empty constructor first so every field starts at its default, then reads in the
     * exact order writeToParcel wrote.
     */
    public OnlineInfo(Parcel parcel) {
        this();
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // A boolean travels as one byte: writeToParcel writes 1 for true, and any nonzero byte
        // reads back as true.
        this.isCurrentConnected = parcel.readByte() != ((byte) 0);
        this.realTimeSpeed = (Speed) parcel.readParcelable(Speed.class.getClassLoader());
        this.traffic = (TrafficResponse) parcel.readParcelable(TrafficResponse.class.getClassLoader());
        this.band = parcel.readString();
        // readValue returns whatever boxed type writeValue recorded, including null. The
        // instanceof test makes a null or non-Long value become null rather than throwing a cast
        // exception.
        Object onlineTime = parcel.readValue(Long.TYPE.getClassLoader());
        this.mOnlineTime = onlineTime instanceof Long ? (Long) onlineTime : null;
    }

    public OnlineInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final String getBand() {
        return this.band;
    }

    /**
     * Returns 0 when the duration was absent from both the JSON and the parcel, so callers never
     * receive null.
     */
    public final long getOnlineTime() {
        Long onlineTime = this.mOnlineTime;
        if (onlineTime == null) {
            return 0;
        }
        return onlineTime.longValue();
    }

    public final Speed getRealTimeSpeed() {
        return this.realTimeSpeed;
    }

    public final TrafficResponse getTraffic() {
        return this.traffic;
    }

    public final boolean isCurrentConnected() {
        return this.isCurrentConnected;
    }

    public final void setBand(String band) {
        this.band = band;
    }

    public final void setCurrentConnected(boolean isCurrentConnected) {
        this.isCurrentConnected = isCurrentConnected;
    }

    public final void setRealTimeSpeed(Speed realTimeSpeed) {
        this.realTimeSpeed = realTimeSpeed;
    }

    public final void setTraffic(TrafficResponse traffic) {
        this.traffic = traffic;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Fields are written in this order: flag byte, speed, traffic, band, online time. The
        // Parcel constructor reads them in the same sequence.
        parcel.writeByte(this.isCurrentConnected ? (byte) 1 : 0);
        parcel.writeParcelable(this.realTimeSpeed, i);
        parcel.writeParcelable(this.traffic, i);
        parcel.writeString(this.band);
        // writeValue records a type tag with the value, so a null duration survives the round trip
        // as null instead of becoming 0.
        parcel.writeValue(this.mOnlineTime);
    }
}
