/*
 * One node found by a mesh scan: a MAC object and serial number from JSON, plus a selection flag
 * that the app sets itself.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class MeshNodeScanModel {

    @SerializedName("mac")
    private MacResponse macResponse;

    /**
     * Gson skips transient fields by default, so this flag is never filled from the response. It
     * starts false and changes only through setNodeSelected.
     */
    @JsonOptional
    private transient boolean isNodeSelected;

    @SerializedName("sn")
    @JsonOptional
    private String sn;

    public final MacResponse getMacResponse() {
        return macResponse;
    }

    public final String getSn() {
        return sn;
    }

    public final boolean isNodeSelected() {
        return this.isNodeSelected;
    }

    public final void setNodeSelected(boolean isNodeSelected) {
        this.isNodeSelected = isNodeSelected;
    }
}
