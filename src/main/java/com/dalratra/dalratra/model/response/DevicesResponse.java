/*
 * Holds one client device as Gson reads it from JSON and as it is passed between Android
 * components through a Parcel. The display getters fall back among alias, name and MAC. The time
 * getters turn a missing value into 0. The Parcel carries, in this order, four strings, two
 * nullable Longs, the two nested Parcelables, two flag bytes, and then three JSON strings for the
 * limit objects. The Parcel constructor must read them back in exactly that order.
 */
package com.dalratra.dalratra.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.JsonOptional;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;

/** Devices info */
public final class DevicesResponse implements Parcelable {
    /** Device MAC */
    @SerializedName("mac") private String mac;
    /** Current IP address of the device */
    @JsonOptional
    @SerializedName("ip") private String ip;
    /** Device name */
    @JsonOptional
    @SerializedName("name") private String mName;

    /** Device alias */
    @JsonOptional
    @SerializedName("alias") private String mAlias;

    /** The connected router */
    @JsonOptional
    @SerializedName("access_node") private Router accessNode;
    /**
     * Boxed so a missing connected_time stays null; getConnectedTime reports that case as 0.
     */
    @JsonOptional
    @SerializedName("connected_time") private Long mConnectedTime;

    /**
     * Same as the connected time: a missing offline_time is null here and 0 from getOfflineTime.
     */
    @JsonOptional
    @SerializedName("offline_time") private Long mOfflineTime;

    @JsonOptional
    @SerializedName("online_info") private OnlineInfo onlineInfo;

    /**
     * These two flags have no SerializedName; across a Parcel each travels as one byte, 1 for true
     * and 0 for false.
     */
    private boolean isBlackList;
    private boolean isSelected;

    /**
     * One entry per time rule; isTimeLimit reports whether any of them is enabled.
     */
    @JsonOptional
    @SerializedName("time_limit") private ArrayList<TimeLimit> timeLimit;

    @JsonOptional
    @SerializedName("speed_limit") private SpeedLimit speedLimit;

    @JsonOptional
    @SerializedName("parent_control") private ParentControl parentControl;

    /**
     * Leaves every field at its default, for callers or Gson to fill.
     */
    public DevicesResponse() {}

    /**
     * Must mirror writeToParcel field for field; if one side is reordered or a field is added to
     * only one side, every later read is shifted onto the wrong data.
     */
    public DevicesResponse(Parcel in) {
        mac = in.readString();
        ip = in.readString();
        mName = in.readString();
        mAlias = in.readString();
        // readValue returns whatever writeValue stored, including null; the instanceof test maps
        // null, or anything that is not a Long, to null.
        Object obj = in.readValue(Long.TYPE.getClassLoader());
        mConnectedTime = (obj instanceof Long) ? (Long) obj : null;
        obj = in.readValue(Long.TYPE.getClassLoader());
        mOfflineTime = (obj instanceof Long) ? (Long) obj : null;
        onlineInfo = in.readParcelable(OnlineInfo.class.getClassLoader());
        accessNode = in.readParcelable(Router.class.getClassLoader());
        // Any non-zero byte reads as true, which matches the 1 or 0 that writeToParcel writes.
        isBlackList = in.readByte() != 0;
        isSelected = in.readByte() != 0;
        // The limits are not Parcelable, so they travel as JSON; "null" reads back as null.
        timeLimit = GsonUtils.INSTANCE.gson().fromJson(in.readString(),
                new TypeToken<ArrayList<TimeLimit>>() {
                }.getType());
        speedLimit = GsonUtils.INSTANCE.gson().fromJson(in.readString(), SpeedLimit.class);
        parentControl = GsonUtils.INSTANCE.gson().fromJson(in.readString(), ParentControl.class);
    }

    public final boolean isBlackList() {
        return isBlackList;
    }

    public final void setBlackList(boolean blackList) {
        isBlackList = blackList;
    }

    public final boolean isSelected() {
        return isSelected;
    }

    public final void setSelected(boolean selected) {
        isSelected = selected;
    }

    public final Router getAccessNode() {
        return accessNode;
    }

    /**
     * Callers cannot tell a missing connected_time from a real 0, because both return 0.
     */
    public final long getConnectedTime() {
        Long local = mConnectedTime;

        return local == null ? 0L : local;
    }

    /**
     * Prefers alias, then name, then MAC; a value is skipped when StringUtils.isEmpty returns true for it.
     */
    public final String getAlias() {
        if (!StringUtils.isEmpty(mAlias)) {
            return mAlias;
        }
        return StringUtils.isEmpty(mName) ? mac : mName;
    }

    public final String getIp() {
        return ip;
    }

    public final String getMac() {
        return mac;
    }

    /**
     * Same fallback as getAlias but with name first: if name is "" and alias is "Den", this
     * returns "Den"; if both are empty it returns mac, which may itself be null.
     */
    public final String getName() {
        if (!StringUtils.isEmpty(mName)) {
            return mName;
        }
        return StringUtils.isEmpty(mAlias) ? mac : mAlias;
    }

    public final long getOfflineTime() {
        Long local = mOfflineTime;

        return local == null ? 0L : local;
    }

    public final OnlineInfo getOnlineInfo() {
        return onlineInfo;
    }

    public final SpeedLimit getSpeedLimit() {
        return speedLimit;
    }

    public final ArrayList<TimeLimit> getTimeLimit() {
        return this.timeLimit;
    }

    public final ParentControl getParentControl() {
        return this.parentControl;
    }

    public final void setParentControl(ParentControl parentControl) {
        this.parentControl = parentControl;
    }

    /**
     * Returns true at the first enabled entry; a null list, an empty list or a list with no
     * enabled entry gives false.
     */
    public final boolean isTimeLimit() {
        if ((timeLimit != null) && (timeLimit.size() > 0)) {
            for (TimeLimit timeLimit : this.timeLimit) {
                if (timeLimit.isEnabled()) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public final void setAccessNode(Router router) {
        accessNode = router;
    }

    public final void setIp(String ip) {
        this.ip = ip;
    }

    public final void setMac(String mac) {
        this.mac = mac;
    }

    public final void setOnlineInfo(OnlineInfo onlineInfo) {
        this.onlineInfo = onlineInfo;
    }

    public final void setTimeLimit(ArrayList<TimeLimit> timeLimit) {
        this.timeLimit = timeLimit;
    }

    public final void setSpeedLimit(SpeedLimit speedLimit) {
        this.speedLimit = speedLimit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order is the Parcel format the constructor reads. writeValue keeps null for the
     * two Longs, and the three limit objects go out as Gson JSON text.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(ip);
        dest.writeString(mName);
        dest.writeString(mAlias);
        dest.writeValue(mConnectedTime);
        dest.writeValue(mOfflineTime);
        dest.writeParcelable(onlineInfo, flags);
        dest.writeParcelable(accessNode, flags);
        dest.writeByte((byte) (isBlackList ? 1 : 0));
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeString(GsonUtils.INSTANCE.gson().toJson(timeLimit));
        dest.writeString(GsonUtils.INSTANCE.gson().toJson(speedLimit));
        dest.writeString(GsonUtils.INSTANCE.gson().toJson(parentControl));
    }

    /**
     * Android rebuilds Parcelables through a static field named CREATOR; this one holds the
     * instance of the nested class of the same name.
     */
    public static final CREATOR CREATOR = new CREATOR();

    /**
     * The private constructor means the CREATOR field holds the only instance; createFromParcel
     * simply calls the Parcel constructor.
     */
    public static final class CREATOR implements Creator<DevicesResponse> {
        private CREATOR() {}

        @Override
        public DevicesResponse createFromParcel(Parcel parcel) {
            return new DevicesResponse(parcel);
        }

        @Override
        public DevicesResponse[] newArray(int size) {
            return new DevicesResponse[size];
        }
    }
}
