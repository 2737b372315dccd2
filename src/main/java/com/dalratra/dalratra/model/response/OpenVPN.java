/*
 * Holds a single OpenVPN URL. Gson maps it from "url", and the constructor rejects a null url
 * through checkNotNullParameter. The field is final, so it cannot change after construction.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class OpenVPN {

    @SerializedName("url")
    private final String url;

    public OpenVPN(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        this.url = url;
    }

    public final String getUrl() {
        return this.url;
    }
}
