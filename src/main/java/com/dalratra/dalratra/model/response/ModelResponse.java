/*
 * Device model record with an id string and a hardware version. Gson fills it from "id" and
 * "version", and it moves between Android components as a Parcelable. isM2 and isBee compare the
 * id, ignoring case, with entries 0 and 1 of the OptionCodes code array. writeToParcel and the
 * Parcel constructor must keep the same field order, id then version, because a Parcel is read
 * back by position.
 */
package com.dalratra.dalratra.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.config.OptionCodes;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ModelResponse implements Parcelable {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    @SerializedName("id")
    private final String id;

    @SerializedName("version")
    private final HardwareVersionResponse hardwareVersionResponse;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final HardwareVersionResponse getHardwareVersionResponse() {
        return this.hardwareVersionResponse;
    }

    public final String getId() {
        return this.id;
    }

    /**
     * Case-insensitive match of the id against element 1 of OptionCodes.getCodes(). A null id
     * makes checkNotNull throw rather than return false, so the model id must be present before
     * calling.
     */
    public final boolean isBee() {
        String code = OptionCodes.INSTANCE.getCodes()[1];
        String id = this.id;
        Intrinsics.checkNotNull(id);
        return kotlin.text.StringsKt.equals(code, id, true);
    }

    /**
     * Same test as isBee against element 0, with the same requirement that the id is not null.
     */
    public final boolean isM2() {
        String code = OptionCodes.INSTANCE.getCodes()[0];
        String id = this.id;
        Intrinsics.checkNotNull(id);
        return kotlin.text.StringsKt.equals(code, id, true);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        parcel.writeString(this.id);
        parcel.writeParcelable(this.hardwareVersionResponse, i);
    }

    protected ModelResponse(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "in");
        this.id = parcel.readString();
        // The read uses HardwareVersionResponse's class loader so its CREATOR can be found. A null
        // written by writeParcelable comes back as null.
        this.hardwareVersionResponse = (HardwareVersionResponse) parcel.readParcelable(HardwareVersionResponse.class.getClassLoader());
    }

    /**
     * Android rebuilds parcelled instances through this static CREATOR field; newArray only
     * allocates an array of nulls of the requested size.
     */
    public static final Creator<ModelResponse> CREATOR = new Creator<ModelResponse>() {
        @Override
        public ModelResponse createFromParcel(Parcel in) {
            Intrinsics.checkNotNullParameter(in, "in");
            return new ModelResponse(in);
        }

        @Override
        public ModelResponse[] newArray(int size) {
            return new ModelResponse[size];
        }
    };
}
