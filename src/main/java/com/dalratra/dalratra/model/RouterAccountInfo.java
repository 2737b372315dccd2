/*
 * Pairs a router id with a router session. GsonUtils keeps a List type for this class so arrays of
 * it can be parsed.
 */
package com.dalratra.dalratra.model;

import com.google.gson.annotations.SerializedName;

public final class RouterAccountInfo {

    @SerializedName("id")
    @JsonOptional
    private String routerId;

    @SerializedName("router_session")
    @JsonOptional
    private String routerSession;

    /**
     * Either argument may be null. Both fields are JsonOptional, so strict parsing also accepts
     * JSON with neither id nor router_session.
     */
    public RouterAccountInfo(String routerId, String routerSession) {
        this.routerId = routerId;
        this.routerSession = routerSession;
    }

    public final String getRouterId() {
        return routerId;
    }

    public final String getRouterSession() {
        return routerSession;
    }

    public final void setRouterId(String routerId) {
        this.routerId = routerId;
    }

    public final void setRouterSession(String routerSession) {
        this.routerSession = routerSession;
    }
}
