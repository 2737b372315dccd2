/*
 * Editable Gson model of one port-forwarding rule, extending DeleteObj: an id, a name, a protocol,
 * a local and a remote PortForwardUnit, and an enabled flag. Setters let a caller build or change
 * a rule in place.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.DeleteObj;
import com.dalratra.dalratra.model.JsonOptional;

import kotlin.jvm.internal.Intrinsics;

public final class PortForward extends DeleteObj {
    @SerializedName("id")
    private String id;



    @SerializedName("local")
    private PortForwardUnit local;

    @SerializedName("name")
    private String name;

    @SerializedName("protocol")
    private String protocol;

    @SerializedName("remote")
    private PortForwardUnit remote;

    /**
     * The class has an implicit no-argument constructor, so Gson runs this initializer and a rule
     * parsed without "enabled" reads as enabled. An explicit JSON null still replaces it with
     * null.
     */
    @JsonOptional
    @SerializedName("enabled")
    private Boolean mEnabled = Boolean.TRUE;

    public final String getId() {
        return this.id;
    }

    public final PortForwardUnit getLocal() {
        return this.local;
    }

    public final String getName() {
        return this.name;
    }

    public final String getProtocol() {
        return this.protocol;
    }

    public final PortForwardUnit getRemote() {
        return this.remote;
    }

    /**
     * Returns false only when mEnabled is null, for example after a JSON null; setEnabled always
     * stores a non-null value.
     */
    public final boolean isEnabled() {
        Boolean bool = this.mEnabled;
        if (bool == null) {
            return false;
        }
        Intrinsics.checkNotNull(bool);
        return bool.booleanValue();
    }

    public final void setEnabled(boolean z) {
        this.mEnabled = Boolean.valueOf(z);
    }

    public final void setId(String str) {
        this.id = str;
    }

    public final void setLocal(PortForwardUnit portForwardUnit) {
        this.local = portForwardUnit;
    }

    public final void setName(String str) {
        this.name = str;
    }

    public final void setProtocol(String str) {
        this.protocol = str;
    }

    public final void setRemote(PortForwardUnit portForwardUnit) {
        this.remote = portForwardUnit;
    }
}
