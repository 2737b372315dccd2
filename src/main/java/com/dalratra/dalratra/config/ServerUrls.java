package com.dalratra.dalratra.config;

import com.dalratra.dalratra.AppConfig;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Collections of urls
 */
public final class ServerUrls {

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
         * This URL uses the configured API base rather than the router host.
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

        /**
         * The router's address for HTTP, host[:port], is the configured one (AppConfig), read on
         * every call.
         */
        public String getRouterHost() {
            return AppConfig.instance.getRouterHost();
        }

        /**
         * The router's host name without the port, as iperf's -c takes it.
         */
        public String getHost(){
            return getRouterHost().split(":")[0];
        }

        public String getBaseUrl() {
            return "http://" + getRouterHost();
        }

    }
}
