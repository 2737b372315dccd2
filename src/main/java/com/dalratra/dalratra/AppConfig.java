/*
 * Holds the app's endpoints. Each getter reads a JVM system property when it is called and falls
 * back to a built-in default, so a property set later takes effect on the next call. The client id
 * is read only once, when the class loads.
 */
package com.dalratra.dalratra;

/**
 * Build configuration: the cloud API base, the router's host, the country lookup and the sign-in
 * client id. The cloud base URL, the router host and the country lookup are settings: the system
 * properties "dalratra.apiBaseUrl", "dalratra.routerHost" and "dalratra.ipInfoUrl" point them
 * elsewhere (a run or a test points them at this machine).
 */
public final class AppConfig {

    public static final AppConfig instance = new AppConfig();

    public static final String googleClientId = System.getProperty("dalratra.googleClientId",
            "mesh-wifi.apps.googleusercontent.com");

    private AppConfig() {
    }

    public String getApiBaseUrl() {
        return System.getProperty("dalratra.apiBaseUrl", "https://cloud.router.example");
    }

    public String getRouterHost() {
        return System.getProperty("dalratra.routerHost", "mywifi.router.example");
    }

    public String getIpInfoUrl() {
        return System.getProperty("dalratra.ipInfoUrl", "https://ipinfo.io/json");
    }

    /**
     * This is not a setting: the store page link is fixed and no system property changes it.
     */
    public String getFirmwareUrl() {
        return "https://play.google.com/store/apps/details?id=com.laki.wifi";
    }
}
