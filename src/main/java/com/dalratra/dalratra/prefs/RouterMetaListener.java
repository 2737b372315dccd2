/*
 * Handles the router metadata response by writing RouterMetaFetcher's shared snMatched flag, which
 * both failure callbacks reset to false.
 */
package com.dalratra.dalratra.prefs;

import android.content.Context;

import com.dalratra.dalratra.model.response.RouterResponse;
import com.dalratra.dalratra.net.DefaultVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;

import kotlin.jvm.internal.Intrinsics;

public final class RouterMetaListener extends DefaultVolleyListener<RouterResponse> {
    final String sn;
    final Context context;

    /**
     * sn may be null; it is kept only for the comparison in onSuccess.
     */
    RouterMetaListener(String sn, Context context) {
        super(context, false);
        this.sn = sn;
        this.context = context;
    }

    @Override
    public void onFailure(ErrorPrompt errorPrompt) {
        Intrinsics.checkNotNullParameter(errorPrompt, "errorPrompt");
        RouterMetaFetcher.INSTANCE.setSnMatched(false);
    }

    @Override
    public void onFailure(String errorMsg) {
        Intrinsics.checkNotNullParameter(errorMsg, "errorMsg");
        RouterMetaFetcher.INSTANCE.setSnMatched(false);
    }

    @Override
    public void onSuccess(RouterResponse routerResponse) {
        Intrinsics.checkNotNullParameter(routerResponse, "response");
        RouterMetaFetcher routerMetaFetcher = RouterMetaFetcher.INSTANCE;
        String expectedSn = this.sn;
        // Example: with sn "R1", a router reporting "R1" sets the flag to true. A null or empty
        // sn, a missing router or a different serial number each give false, so a null sn never
        // matches even a null reported one.
        boolean snEmpty = expectedSn == null || expectedSn.length() == 0;
        boolean matched = false;
        // Matches only when a serial number was given and the router reports the same one
        if (!snEmpty && routerResponse.getRouter() != null) {
            matched = Intrinsics.areEqual(this.sn, routerResponse.getRouter().getSn());
        }
        routerMetaFetcher.setSnMatched(matched);
    }
}
