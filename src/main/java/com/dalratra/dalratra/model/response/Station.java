/*
 * Android Parcelable value for a connected client: MAC, editable display name, IP and its
 * ConnectedNetwork. writeToParcel writes mac, name, ip, then the network. The Parcel constructor
 * reads them back in that same order through the four-argument constructor, so the two sequences
 * must change together. CREATOR is what the platform uses to rebuild single instances and arrays
 * from a Parcel.
 */
package com.dalratra.dalratra.model.response;

import android.os.Parcel;
import android.os.Parcelable;

public final class Station implements Parcelable {
    public static final Companion Companion = new Companion();
    public static final Parcelable.Creator<Station> CREATOR = new Parcelable.Creator<Station>() {
        @Override
        public Station createFromParcel(Parcel source) {
            return new Station(source);
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };

    public final static class Companion {
        private Companion() {
        }
    }

    private final String mac;

    /**
     * The only field that is not final, because setName lets a caller rename a station after it is
     * created.
     */
    private String name;
    private final String ip;
    private final ConnectedNetwork connected_network;

    public Station(Parcel parcel) {
        // The reads must stay in step with writeToParcel: a swapped pair would put the IP into
        // name, for example.
        this(parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                (ConnectedNetwork) parcel.readParcelable(ConnectedNetwork.class.getClassLoader()));
    }

    public Station(String mac, String name, String ip, ConnectedNetwork connectedNetwork) {
        this.mac = mac;
        this.name = name;
        this.ip = ip;
        connected_network = connectedNetwork;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final ConnectedNetwork getConnected_network() {
        return connected_network;
    }

    public final String getIp() {
        return ip;
    }

    public final String getMac() {
        return mac;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getMac());
        dest.writeString(getName());
        dest.writeString(getIp());
        dest.writeParcelable(getConnected_network(), flags);
    }
}
