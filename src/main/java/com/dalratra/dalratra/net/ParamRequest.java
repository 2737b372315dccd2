/*
 * Base Volley request that carries name/value pairs in two places at once. For methods other than
 * POST and PUT, the pairs are URL-encoded into the query string. They are also kept in a map that
 * getParams hands to Volley for the request body. A pair that is null, or has a null name or
 * value, is skipped in both places, and the constructor is the only place the parameters are set.
 */
package com.dalratra.dalratra.net;

import android.content.Context;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public abstract class ParamRequest<T> extends BaseRequest<T> {

    private final Map<String, String> mParameters;

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private final String getFullUrl(int httpMethod, String urlWithoutParameters, Pair<String, String>... parameters) {

            String fullUrl = urlWithoutParameters;

            // POST and PUT send their parameters in the body, so their URL is left unchanged.
            if (httpMethod == Method.POST || httpMethod == Method.PUT) {
                return fullUrl;
            }

            if (parameters.length == 0) {
                return fullUrl;
            }

            String sOrQuestionMark = "?";

            var parametersStr = "";

            try {
                for (Pair<String, String> p : parameters) {
                    if (p == null || p.first == null || p.second == null) continue;
                    parametersStr += (parametersStr.isEmpty() ? "" : "&") + URLEncoder.encode(p.first, "UTF-8") + "=" + URLEncoder.encode(p.second, "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                // rethrown unchecked, so the constructors need not declare it
                throw sneakyThrow(e);
            }

            if (!parametersStr.trim().isEmpty()) {

                // Appends with '&' when the base URL already has a query and with '?' otherwise,
                // e.g. "/a?x=1" plus b=2 gives "/a?x=1&b=2".
                if (urlWithoutParameters.indexOf('?') < 0) {
                    sOrQuestionMark = "?";
                } else {
                    sOrQuestionMark = "&";
                }

                fullUrl += sOrQuestionMark + parametersStr;
            }

            return fullUrl;
        }

        /**
         * The cast is erased at runtime, so the original exception object propagates as it is.
         */
        @SuppressWarnings("unchecked")
        private static <E extends Throwable> E sneakyThrow(Throwable thrown) throws E {
            throw (E) thrown;
        }

        private Companion() {}

    }

    @SafeVarargs
    public ParamRequest(int httpMethod, String urlWithoutParameters,
                    Context context, final VolleyListener<T> listener, Pair<String, String>... parameters) {
        super(httpMethod, Companion.getFullUrl(httpMethod, urlWithoutParameters, parameters), listener);
        mParameters = new HashMap<>();
        for (Pair<String, String> p : parameters) {
            if (p == null || p.first == null || p.second == null) continue;
            ((HashMap) mParameters).put(p.first, p.second);
        }
    }

    @Override
    protected Map<String, String> getParams() {
        return mParameters;
    }

}
