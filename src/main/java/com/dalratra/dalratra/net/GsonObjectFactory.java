/*
 * Builds a request object whose class depends on RouterMetaFetcher's snMatched flag:
 * RouterGsonObjectRequest when it is true, ServerGsonObjectRequest otherwise. The flag is read on
 * each create call, so changing it affects only requests built afterward.
 */
package com.dalratra.dalratra.net;

import android.content.Context;
import android.util.Pair;

import com.dalratra.dalratra.prefs.RouterMetaFetcher;

import java.util.Arrays;

public final class GsonObjectFactory {

    public static final GsonObjectFactory INSTANCE = new GsonObjectFactory();

    private GsonObjectFactory() {
    }

    /**
     * Body variant: the JSON string goes unchanged to whichever class is picked.
     */
    public final <T> GsonObjectRequest<T> create(int method, String dalratraMethod, Context context,
                                           VolleyListener<T> listener, String jsonObject) {
        return RouterMetaFetcher.INSTANCE.getSnMatched() ?
                new RouterGsonObjectRequest<>(method, dalratraMethod, context, listener, jsonObject) :
                new ServerGsonObjectRequest<>(method, dalratraMethod, context, listener, jsonObject);
    }

    public final <T> GsonObjectRequest<T> create(int method, String dalratraMethod, Context context,
                                           VolleyListener<T> listener, Pair<String, String>... parameters) {
        // The varargs array is copied, so the request does not share it with the caller.
        return RouterMetaFetcher.INSTANCE.getSnMatched() ?
                new RouterGsonObjectRequest<>(method, dalratraMethod, context, listener,
                        Arrays.copyOf(parameters, parameters.length)) :
                new ServerGsonObjectRequest<>(method, dalratraMethod, context, listener,
                        Arrays.copyOf(parameters, parameters.length));
    }
}
