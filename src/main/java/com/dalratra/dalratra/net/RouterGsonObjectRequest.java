/*
 * Volley request sent to the router's "/app" endpoint over plain HTTP, adding client headers and
 * the stored router session cookie to each call. When a reply has a 2xx or 3xx status, its
 * API-version header is compared with 4, and the listener receives either the application or the
 * firmware version callback. setSession saves the first Set-Cookie value from the response as the
 * router session, which later requests then send back. Both constructors pass the method name and
 * parameters straight to GsonObjectRequest.
 */
package com.dalratra.dalratra.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Pair;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import com.dalratra.dalratra.config.ServerUrls;
import com.dalratra.dalratra.store.AccountManager;
import com.dalratra.dalratra.util.NetworkUtils2;

import org.apache.commons.lang3.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public final class RouterGsonObjectRequest<T> extends GsonObjectRequest<T> {

    /**
     * Built once at class load from the configured router host, so a host change after that point
     * is not picked up.
     */
    private static final String mRouterUrl = "http://" + ServerUrls.INSTANCE.getRouterHost() + "/app";

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {}
    }

    @SafeVarargs
    public RouterGsonObjectRequest(final int httpMethod,  String dalratraMethod,
                                 Context context, VolleyListener<T> listener, Pair<String, String>... parameters) {
        super(httpMethod, dalratraMethod, mRouterUrl, context, listener, parameters);
    }

    public RouterGsonObjectRequest(final int httpMethod,  String dalratraMethod,
                                 Context context, VolleyListener<T> listener, String param) {
        super(httpMethod, dalratraMethod, mRouterUrl, context, listener, param);
    }

    @Override
    public Map<String, String> getHeaders() {

        Map<String, String> headers = new HashMap<>();

        String version = "";

        // The client version, trace id and caller headers are added only when the package lookup
        // succeeds; a failure skips all three but still sends the remaining headers.
        try {
            version = getMContext().getPackageManager().getPackageInfo(getMContext().getPackageName(), 0).versionName;

            headers.put("X-ClientVersion", version);

            headers.put("X-Trace-Id", NetworkUtils2.INSTANCE.generateUuid());

            headers.put("X-Caller", NetworkUtils2.INSTANCE.getDeviceModelName() + '-' + NetworkUtils2.INSTANCE.getDeviceId());

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TimeZone tz = TimeZone.getDefault();
        // Offset of the default time zone from UTC in seconds, daylight saving included, e.g.
        // UTC+05:30 gives 19800.
        int offsetFromUtc = tz.getOffset(new Date().getTime()) / 1000;

        headers.put("X-ClientTimeOffset", String.valueOf(offsetFromUtc));
        headers.put("Accept-Language", NetworkUtils2.INSTANCE.getLocaleTag());

        // The router session cookie is sent only when a router account is stored.
        if (AccountManager.Companion.getLocalStore().hasRouterAccount(getMContext())) {
            String phpCookie = AccountManager.Companion.getLocalStore().getRouterSession(getMContext());
            headers.put("Cookie", phpCookie);
        }

        return headers;
    }

    @Override
    public void setSession(Context context) {
        if (context == null) return;
        String cookie = getCustomCookieFromHeader();
        // An empty or missing cookie leaves the saved session as it was.
        if (cookie != null && cookie.length() > 0) {
            AccountManager.Companion.getLocalStore().saveRouterSession(context, cookie);
        }

    }

    private final String checkRouterVersion(Map<String, String> headers) {
        String routerVer = headers.get("X-Dalratra-API-Version");
        if (!StringUtils.isEmpty(routerVer)) {
            if (NetworkUtils2.INSTANCE.isNumeric(routerVer)) {
                // A version above 4 triggers the application callback and one below 4 triggers the
                // firmware callback. Exactly 4, or a non-numeric value, triggers none. Only
                // DefaultVolleyListener listeners are notified.
                if (Integer.valueOf(routerVer) > Integer.valueOf("4")) {
                    if (getListener() instanceof DefaultVolleyListener) {
                        ((DefaultVolleyListener) getListener()).onApplicationLatestVersionRequest();
                    }
                } else if (Integer.valueOf(routerVer) < Integer.valueOf("4")) {
                    if (getListener() instanceof DefaultVolleyListener) {
                        ((DefaultVolleyListener) getListener()).onFirmwareLatestVersionRequest();
                    }
                }
            }

        }
        return routerVer;
    }

    /**
     * Extract the session cookie from header if there is one
     */
    private final String getCustomCookieFromHeader() {
        String cookie = null;
        if (getMResponseHeaders() == null) return cookie;
        for (Header header : getMResponseHeaders()) {
            if ("Set-Cookie".equals(header.getName())) {
                // Keeps only the name=value part before the first ';', e.g. "sid=ab; Path=/"
                // becomes "sid=ab"; only the first Set-Cookie header counts.
                int index = header.getValue().indexOf(";");
                if (index == -1) {
                    cookie = header.getValue();
                } else {
                    cookie = header.getValue().substring(0, index);
                }
                return cookie;
            }
        }
        return cookie;
    }

    @Override
    protected Response<T> parseNetworkResponse(final NetworkResponse response) {
        // Error statuses skip the version check but still go to the superclass parser.
        int code = response.statusCode;
        if (code >= 200 && code <= 399) {

            checkRouterVersion(response.headers);
        }

        return super.parseNetworkResponse(response);
    }
}
