/*
 * Wraps the JSON "result" array as a list of RSVDIP entries; the list is null if the key is
 * missing.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.RSVDIP;

import java.util.List;

public final class RSVDIPResponse {
    @SerializedName("result")
    private List<RSVDIP> rsvdipList;

    public final List<RSVDIP> getRsvdipList() {
        return this.rsvdipList;
    }
}
