/*
 * Holds a device count from the JSON key count.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceCountModel {
    @SerializedName("count")
    private Integer mCount;

    /**
     * Throws NullPointerException if count was absent or null, instead of defaulting to 0.
     */
    public final int getCount() {
        Integer num = this.mCount;
        Intrinsics.checkNotNull(num);
        return num.intValue();
    }
}
