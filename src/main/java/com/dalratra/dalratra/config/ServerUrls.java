package com.dalratra.dalratra.config;

import com.dalratra.dalratra.AppConfig;

import g.k.c.DefaultConstructorMarker;

/**
 * Collections of urls
 */
public final class ServerUrls {

    private static final String HOST = "mywifi.router.example";

    private static final String BASE_URL = "http://" + HOST;

    /**
     * INSTANCE is a UrlBuilder, not a ServerUrls.
     */
    public static final UrlBuilder INSTANCE = new UrlBuilder(null);

    public static final class UrlBuilder {

        private UrlBuilder() {}

        public UrlBuilder(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * This URL uses the configured API base rather than the fixed router host.
         */
        public final String getV4AppUrl() {
            return AppConfig.instance.getApiBaseUrl() + "/v4/app";
        }

        public String getAppUrl(){
            return getBaseUrl() + "/app";
        }

        public String getLogUrl(){
            // The current time in milliseconds is appended, so every call produces a different
            // URL.
            return getBaseUrl() + "/log.log?t=" + System.currentTimeMillis();
        }

        public String getHost(){
            return HOST;
        }

        public String getBaseUrl() {
            return BASE_URL;
        }

    }
}
