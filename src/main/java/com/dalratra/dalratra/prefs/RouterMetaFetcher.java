/*
 * Sends a router metadata request and keeps the outcome in static flags shared by every caller.
 * RouterMetaListener writes snMatched when the response arrives. fetchRouterMeta checks fetching
 * but never sets it, so callers must set and clear it through setFetching for the guard to have
 * any effect.
 */
package com.dalratra.dalratra.prefs;

import android.content.Context;

import com.dalratra.dalratra.net.Server;

import kotlin.jvm.internal.Intrinsics;

public final class RouterMetaFetcher {
    public static final RouterMetaFetcher INSTANCE = new RouterMetaFetcher();
    private static boolean fetching;
    private static boolean snMatched;

    private RouterMetaFetcher() {
    }

    public final void fetchRouterMeta(Context context, String sn) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (!fetching) {
            Server.Companion.getInstance().routerMetaGet(null, new RouterMetaListener(sn, context));
        }
    }

    public final boolean getFetching() {
        return fetching;
    }

    public final boolean getSnMatched() {
        return snMatched;
    }

    public final void setFetching(boolean fetching) {
        RouterMetaFetcher.fetching = fetching;
    }

    public final void setSnMatched(boolean snMatched) {
        RouterMetaFetcher.snMatched = snMatched;
    }
}
