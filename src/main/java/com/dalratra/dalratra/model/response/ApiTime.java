/*
 * Holds six long values from JSON, one for each request or response hop between app, server and
 * router, each read back through its own getter; any key missing from the JSON leaves its field at
 * 0.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

public final class ApiTime {
    @SerializedName("app_server_req_recv") private @JsonOptional long appServerReqRecv;
    /**
     * The field is filled only from the key spelled exactly "router_sever_resp_recv", so the JSON
     * must use that spelling for this value to be set.
     */
    @SerializedName("router_sever_resp_recv") private @JsonOptional long routerServerRespRecv;
    @SerializedName("router_server_resp_send") private @JsonOptional long routerServerRespSend;
    @SerializedName("server_app_resp_send") private @JsonOptional long serverAppRespSend;
    @SerializedName("server_router_req_recv") private @JsonOptional long serverRouterReqRecv;
    @SerializedName("server_router_req_send") private @JsonOptional long serverRouterReqSend;

    public final long getAppServerReqRecv() {
        return this.appServerReqRecv;
    }

    public final long getRouterServerRespRecv() {
        return this.routerServerRespRecv;
    }

    public final long getRouterServerRespSend() {
        return this.routerServerRespSend;
    }

    public final long getServerAppRespSend() {
        return this.serverAppRespSend;
    }

    public final long getServerRouterReqRecv() {
        return this.serverRouterReqRecv;
    }

    public final long getServerRouterReqSend() {
        return this.serverRouterReqSend;
    }
}
