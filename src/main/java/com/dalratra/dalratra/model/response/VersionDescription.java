/*
 * Current and latest version strings, read from the "current" and "latest" JSON keys and passed
 * between Android components as a Parcel. writeToParcel writes curVersion then latestVersion, and
 * the protected Parcel constructor reads them in the same order. The class has no no-argument
 * constructor, so Gson builds instances without running any constructor. Gson then fills the
 * fields by reflection, including the final latestVersion.
 */
package com.dalratra.dalratra.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class VersionDescription implements Parcelable {
    public static final Companion Companion = new Companion();
    public static final Parcelable.Creator<VersionDescription> CREATOR = new Parcelable.Creator<VersionDescription>() {
        @Override
        public VersionDescription createFromParcel(Parcel in) {
            return new VersionDescription(in);
        }

        @Override
        public VersionDescription[] newArray(int size) {
            return new VersionDescription[size];
        }
    };

    public final static class Companion {
        private Companion() {
        }
    }

    @SerializedName("current")
    private String curVersion;
    @SerializedName("latest")
    @JsonOptional
    private final String latestVersion;

    protected VersionDescription(Parcel in) {
        this.curVersion = in.readString();
        this.latestVersion = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final String getCurVersion() {
        return this.curVersion;
    }

    public final String getLatestVersion() {
        return this.latestVersion;
    }

    /**
     * Only curVersion can change after creation, because latestVersion is final.
     */
    public final void setCurVersion(String str) {
        this.curVersion = str;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(this.curVersion);
        dest.writeString(this.latestVersion);
    }
}
