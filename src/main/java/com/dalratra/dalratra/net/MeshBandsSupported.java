/*
 * Gson model of which radio bands a mesh supports, read from the JSON keys "5G" and "2.4G"; when a
 * key is absent, its flag keeps the default false.
 */
package com.dalratra.dalratra.net;

import com.google.gson.annotations.SerializedName;

public final class MeshBandsSupported {

    @SerializedName("5G")
    private boolean is5GSupported;

    @SerializedName("2.4G")
    private boolean is2GSupported;


    public final boolean is2GSupported() {
        return  is2GSupported;
    }

    public final boolean is5GSupported() {
       return is5GSupported;
    }

    public final void set2GSupported(boolean is2GSupported) {
        this.is2GSupported = is2GSupported;
    }

    public final void set5GSupported(boolean is5GSupported) {
        this.is5GSupported = is5GSupported;
    }
}
