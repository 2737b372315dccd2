package com.dalratra.dalratra.model.response;

import c.b.c.x.c_2;

import g.k.c.k_2;

/**
 * Holds the OpenVPN "url". The field is final and set only in the constructor.
 */
public final class OpenVPN {

    @c_2("url")
    private final String url;

    public OpenVPN(String url) {
        k_2.d(url, "url");
        this.url = url;
    }

    public final String getUrl() {
        return this.url;
    }
}
