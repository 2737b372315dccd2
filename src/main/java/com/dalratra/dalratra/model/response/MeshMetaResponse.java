package com.dalratra.dalratra.model.response;

import c.b.c.x.c_2;

/**
 * Wifi metadata for the mesh, read from the "result" key.
 */
public final class MeshMetaResponse {

    @c_2("result")
    private WifiResponse wifiResponse;

    public final WifiResponse getWifiResponse() {
        return wifiResponse;
    }
}
