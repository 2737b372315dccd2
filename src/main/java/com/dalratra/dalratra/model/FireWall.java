/*
 * Wraps the WAN firewall settings read from the JSON key wan, which strict parsing requires.
 */
package com.dalratra.dalratra.model;

import com.google.gson.annotations.SerializedName;

public final class FireWall {

    @SerializedName("wan")
    private WanFireWall mWanFireWall;
}
