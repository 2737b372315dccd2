/*
 * Model of one mesh router that Gson parses and Android components pass to each other as a Parcel.
 * writeToParcel and the Parcel constructor handle the fields in one fixed order: sn, name, owner,
 * mac, model, version, meshId, a gateway byte, status, lan, neighbors, stations, linkWithGateway,
 * progress. Status strings drive isOnline and isOffline, and the nullable gateway flag is exposed
 * as a plain boolean. getBestRssi scans the neighbor list for the highest RSSI. linkWithGateway is
 * transient, so it travels only through Parcels and never through JSON.
 */
package com.dalratra.dalratra.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Router implements Parcelable {
    public static final Companion Companion = new Companion(null);

    /**
     * Entry point the framework calls to unparcel a Router; it delegates to the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Router> CREATOR = new Parcelable.Creator<Router>() {
        @Override
        public Router createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "in");
            return new Router(parcel);
        }

        @Override
        public Router[] newArray(int i) {
            return new Router[i];
        }
    };

    @SerializedName("name")
    @JsonOptional
    private String name;

    @SerializedName("owner")
    @JsonOptional
    private final String owner;

    @SerializedName("model")
    @JsonOptional
    private final ModelResponse model;

    @SerializedName("mesh_id")
    @JsonOptional
    private final String meshId;

    @SerializedName("is_gw")
    @JsonOptional
    private Boolean mIsGwRouter;

    @SerializedName("stations")
    @JsonOptional
    private final List<Station> stations;

    @SerializedName("neighbors")
    @JsonOptional
    private final List<NeighborNode> neighbors;

    @SerializedName("sn")
    private final String sn;

    @SerializedName("version")
    @JsonOptional
    private final VersionDescription version;

    @SerializedName("lan")
    @JsonOptional
    private final NetInfoResponse lan;

    @SerializedName("mac")
    @JsonOptional
    private MacResponse mac;

    @SerializedName("status")
    @JsonOptional
    private String status;

    /**
     * The transient modifier keeps Gson from reading or writing this field. It is set only through
     * setLinkWithGateway and is copied through the Parcel.
     */
    private transient int linkWithGateway;

    @SerializedName("progress")
    private int progress;

    protected Router(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "in");
        this.status = "online";
        this.sn = parcel.readString();
        this.name = parcel.readString();
        this.owner = parcel.readString();
        // Each nested Parcelable is read with its own class's loader so that the framework can
        // find the matching CREATOR.
        this.mac = (MacResponse) parcel.readParcelable(MacResponse.class.getClassLoader());
        this.model = (ModelResponse) parcel.readParcelable(ModelResponse.class.getClassLoader());
        this.version = (VersionDescription) parcel.readParcelable(VersionDescription.class.getClassLoader());
        this.meshId = parcel.readString();
        byte readByte = parcel.readByte();
        // Decodes the three-state byte written by writeToParcel: 0 means null, 1 means true, and
        // any other value (2 is written) means false.
        this.mIsGwRouter = readByte == 0 ? null : Boolean.valueOf(readByte == 1);
        this.status = parcel.readString();
        this.lan = (NetInfoResponse) parcel.readParcelable(NetInfoResponse.class.getClassLoader());
        // Neighbors come before stations here, and the two int fields follow them, which matches
        // the write order exactly.
        this.neighbors = parcel.createTypedArrayList(NeighborNode.CREATOR);
        this.stations = parcel.createTypedArrayList(Station.CREATOR);
        this.linkWithGateway = parcel.readInt();
        this.progress = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the largest getRssi() among the neighbors, or Integer.MIN_VALUE when the list is
     * null or empty. For example, RSSIs of -70, -55 and -80 give -55. The result is boxed but
     * never null.
     */
    public final Integer getBestRssi() {
        List<NeighborNode> list = this.neighbors;
        int best = Integer.MIN_VALUE;
        if (list != null && list.size() > 0) {
            // Index of the last neighbor; the loop covers indices 0 through lastIndex inclusive.
            int lastIndex = this.neighbors.size() - 1;
            if (lastIndex >= 0) {
                int next = 0;
                do {
                    int index = next;
                    next++;
                    if (this.neighbors.get(index).getRssi() > best) {
                        best = this.neighbors.get(index).getRssi();
                    }
                } while (next <= lastIndex);
            }
        }
        return Integer.valueOf(best);
    }

    public final NetInfoResponse getLan() {
        return this.lan;
    }

    public final int getLinkWithGateway() {
        return this.linkWithGateway;
    }

    public final MacResponse getMac() {
        return this.mac;
    }

    public final String getMeshId() {
        return this.meshId;
    }

    public final ModelResponse getModel() {
        return this.model;
    }

    public final String getName() {
        return this.name;
    }

    public final List<NeighborNode> getNeighbors() {
        return this.neighbors;
    }

    public final String getOwner() {
        return this.owner;
    }

    public final int getProgress() {
        return this.progress;
    }

    public final String getSn() {
        return this.sn;
    }

    public final List<Station> getStations() {
        return this.stations;
    }

    public final String getStatus() {
        return this.status;
    }

    public final VersionDescription getVersion() {
        return this.version;
    }

    /**
     * A null flag, as when the JSON omits is_gw, reads as false.
     */
    public final boolean isGwRouter() {
        Boolean bool = this.mIsGwRouter;
        if (bool == null) {
            return false;
        }
        Intrinsics.checkNotNull(bool);
        return bool.booleanValue();
    }

    /**
     * Both status checks are false for a null or any other status string, so !isOnline() does not
     * mean isOffline().
     */
    public final boolean isOffline() {
        return Intrinsics.areEqual("offline", this.status);
    }

    public final boolean isOnline() {
        return Intrinsics.areEqual("online", this.status);
    }

    public final void setGwRouter(boolean isGwRouter) {
        this.mIsGwRouter = Boolean.valueOf(isGwRouter);
    }

    public final void setLinkWithGateway(int i) {
        this.linkWithGateway = i;
    }

    public final void setMac(MacResponse macResponse) {
        this.mac = macResponse;
    }

    public final void setName(String str) {
        this.name = str;
    }

    public final void setProgress(int i) {
        this.progress = i;
    }

    public final void setStatus(String str) {
        this.status = str;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        parcel.writeString(this.sn);
        parcel.writeString(this.name);
        parcel.writeString(this.owner);
        parcel.writeParcelable(this.mac, i);
        parcel.writeParcelable(this.model, i);
        parcel.writeParcelable(this.version, i);
        parcel.writeString(this.meshId);
        Boolean bool = this.mIsGwRouter;
        // Encodes the nullable flag as 0 for null, 1 for true and 2 for false, matching the
        // decoding in the Parcel constructor.
        parcel.writeByte((byte) (bool == null ? 0 : !Intrinsics.areEqual(bool, Boolean.FALSE) ? 1 : 2));
        parcel.writeString(this.status);
        parcel.writeParcelable(this.lan, i);
        parcel.writeTypedList(this.neighbors);
        parcel.writeTypedList(this.stations);
        parcel.writeInt(this.linkWithGateway);
        parcel.writeInt(this.progress);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
