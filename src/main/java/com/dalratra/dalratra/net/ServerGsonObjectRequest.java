/*
 * Volley request to the server's v4 app URL that sends client headers and, for a logged-in
 * account, a Cookie built from the load-balancer cookie plus the account session. After each
 * reply, the superclass parses the body first. The AWSALB value from Set-Cookie is then kept in
 * the static slot on GsonObjectRequest and in preferences, and the preference copy is read back
 * when the static slot is null. setSession stores a Set-Cookie containing "_cookie" as the account
 * session.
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
import com.dalratra.dalratra.store.AccountStore;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.util.PrefsStore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public final class ServerGsonObjectRequest<T> extends GsonObjectRequest<T> {

    public ServerGsonObjectRequest(final int httpMethod,  String dalratraMethod,
                                 Context context, VolleyListener<T> listener, String jsonParam) {
        super(httpMethod, dalratraMethod, ServerUrls.INSTANCE.getV4AppUrl(), context, listener, jsonParam);
    }


    @SafeVarargs
    public ServerGsonObjectRequest(final int httpMethod,  String dalratraMethod,
                                 Context context, VolleyListener<T> listener, Pair<String, String>... parameters) {
        super(httpMethod, dalratraMethod, ServerUrls.INSTANCE.getV4AppUrl(), context, listener, parameters);
    }

    @Override
    public Map<String, String> getHeaders() {

        Map<String, String> headers = new HashMap<>();

        String version = "";

        // As in the router request, a failed package lookup drops the version, trace and caller
        // headers together.
        try {
            version = getMContext().getPackageManager().getPackageInfo(getMContext().getPackageName(), 0).versionName;

            headers.put("X-ClientVersion", version);

            headers.put("X-Trace-Id", NetworkUtils2.INSTANCE.generateUuid());

            headers.put("X-Caller", NetworkUtils2.INSTANCE.getDeviceModelName() + '-' + NetworkUtils2.INSTANCE.getDeviceId());


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TimeZone tz = TimeZone.getDefault();
        int offsetFromUtc = tz.getOffset(new Date().getTime()) / 1000;

        headers.put("X-ClientTimeOffset", String.valueOf(offsetFromUtc));
        headers.put("Accept-Language", NetworkUtils2.INSTANCE.getLocaleTag());

        if (AccountManager.Companion.getAccountSession().isLoggedIn()) {

            var awsCookie = GsonObjectRequest.Companion.getSAwsCookie();
            if (awsCookie == null) {
                // Attempt to recover AWS Cookie from prefs
                awsCookie = PrefsStore.INSTANCE.getString("aws cookie");
            }
            // A cached AWSALB value gets a ';' separator, e.g. "AWSALB=x" and session "s=1" give
            // "AWSALB=x;s=1"; with no cached value, only the session is sent.
            awsCookie = awsCookie != null ? awsCookie + ";" : "";

            String phpCookie = AccountManager.Companion.getAccountSession().getSession();
            headers.put("Cookie", awsCookie + phpCookie);
        }

        return headers;
    }

    @Override
    public void setSession(Context context) {

        if (context == null) return;

        AccountStore accountStore = AccountManager.Companion.getAccountSession();

        String cookie = getCustomCookieFromHeader();
        // The cookie is saved when nobody is logged in or when it differs from the stored session,
        // so an unchanged session is not rewritten.
        if (cookie != null && (!accountStore.isLoggedIn()
                                   || (accountStore.isLoggedIn() && !Objects.equals(accountStore.getSession(), cookie)))) {
            accountStore.setSession(cookie);
        }
    }

    /**
     * Extract the session cookie from the header if there is one
     */
    private String getCustomCookieFromHeader() {
        String cookie = null;
        if (getMResponseHeaders() == null) return cookie;
        for (Header header : getMResponseHeaders()) {
            // Only the first Set-Cookie header containing "_cookie" is used, cut at the first ';'
            // down to its name=value part.
            if ("Set-Cookie".equals(header.getName()) && header.getValue().contains("_cookie")) {
                int index = header.getValue().indexOf(";");
                if (index == -1) {
                    cookie = header.getValue();
                } else {
                    cookie = header.getValue().substring(0, index);
                }
                break;
            }
        }
        return cookie;
    }

    /**
     * Extract the AWSALB cookie from the header if there is one
     */
    private String getAwsCookieFromHeader() {
        String cookie = null;
        if (getMResponseHeaders() == null) return cookie;
        for (Header header : getMResponseHeaders()) {
            // Same extraction, applied to the first Set-Cookie header that mentions AWSALB.
            if ("Set-Cookie".equals(header.getName()) &&
                    header.getValue().contains("AWSALB")) {
                int index = header.getValue().indexOf(";");
                if (index == -1) {
                    cookie = header.getValue();
                } else {
                    cookie = header.getValue().substring(0, index);
                }
                break;
            }
        }
        return cookie;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {

        // The body is parsed first, and the cookie update below happens whatever that result is.
        Response<T> parsedResponse = super.parseNetworkResponse(response);

        String awsCookie = getAwsCookieFromHeader();

        if (awsCookie != null) {
            if (!Objects.equals(GsonObjectRequest.Companion.getSAwsCookie(), awsCookie)) {
                // We found a new or different AWS cookie.  Store it.
                PrefsStore.INSTANCE.put("aws cookie", awsCookie);
            }
            // The static copy is refreshed even when the value is unchanged, while the preference
            // write above happens only when the value differs.
            GsonObjectRequest.Companion.setSAwsCookie(awsCookie);
        }

        return parsedResponse;
    }

}
