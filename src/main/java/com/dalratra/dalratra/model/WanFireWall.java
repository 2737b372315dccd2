/*
 * Holds the dos and ping flags. Both are primitive, so strict parsing accepts JSON that is missing
 * either key.
 */
package com.dalratra.dalratra.model;

import com.google.gson.annotations.SerializedName;

public final class WanFireWall {
    @SerializedName("dos")
    private boolean mDosEnabled;
    @SerializedName("ping")
    @JsonOptional
    private boolean mPingEnable;
}
