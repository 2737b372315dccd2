/*
 * Reacts to a rejected session for listeners that need one. HrmesErrorListener calls
 * onInvalidSession with whether the failed URL belongs to the router's own server. For a router
 * session, a worker thread looks up a session cookie for the stored gateway id. With a cookie it
 * hands over to AccountManager's expired-session handling and shows a toast. Without one,
 * checkWhetherShowLanSessionOutdated fetches router metadata and opens
 * LanSessionOutdatedChooseActivity if the router's serial matches the gateway id; a cloud session
 * instead opens SessionInvalidPopupActivity, and every path returns true.
 */
package com.dalratra.dalratra.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.laki.wifi.R;
import com.dalratra.dalratra.activity.LanSessionOutdatedChooseActivity;
import com.dalratra.dalratra.activity.SessionInvalidPopupActivity;
import com.dalratra.dalratra.model.response.RouterResponse;
import com.dalratra.dalratra.prefs.RouterMetaFetcher;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.store.AccountManager;
import com.dalratra.dalratra.util.NetworkUtils;
import com.dalratra.dalratra.util.UiUtils;

import org.apache.commons.lang3.StringUtils;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public abstract class DefaultAuthVolleyListener<T> extends DefaultVolleyListener<T> implements AuthVolleyListener<T> {
    public DefaultAuthVolleyListener(Context context, boolean forbidUpdateDialog) {
        super(context, forbidUpdateDialog);
    }

    public DefaultAuthVolleyListener(Context context) {
        this(context, false);
    }

    /**
     * Does nothing while RouterMetaFetcher reports a fetch in progress; otherwise the shared
     * snMatched flag it writes decides which request class GsonObjectFactory builds afterward.
     */
    final void checkWhetherShowLanSessionOutdated(final Activity activity) {
        // Read before the request, so the reply is compared with the gateway id that was current
        // when the check began.
        final String currentGatewayId = UtilsManager.Companion.getInstance(activity).getGatewayId();
        if(!RouterMetaFetcher.INSTANCE.getFetching()) {
            Server.Companion.getInstance().routerMetaGet(null, new DefaultVolleyListener<RouterResponse>(activity, false) {
                @Override
                public void onCancel() {
                    super.onCancel();
                    // A cancelled lookup shows the same toast as a failed one.
                    String messageString=activity.getString(R.string.trans0044);
                    super.onFailure(messageString);
                }

                @Override
                public void onFailure(ErrorPrompt errorPrompt) {
                    // A failed lookup counts as a mismatch, so later GsonObjectFactory requests
                    // use the server variant.
                    RouterMetaFetcher.INSTANCE.setSnMatched(false);
                    String messageString=activity.getString(R.string.trans0044);
                    super.onFailure(messageString);
                }

                @Override
                public void onSuccess(RouterResponse response) {
                    // matched only when the router's serial number equals the current gateway id, ignoring case
                    boolean snMatched = false;
                    if (!StringUtils.isEmpty(currentGatewayId) && response.getRouter() != null) {
                        String sn = response.getRouter().getSn();
                        // A router entry with a null serial throws here instead of counting as a
                        // mismatch.
                        Intrinsics.checkNotNull(sn);
                        snMatched = kotlin.text.StringsKt.equals(sn, currentGatewayId, true);
                    }
                    RouterMetaFetcher.INSTANCE.setSnMatched(snMatched);
                    if (RouterMetaFetcher.INSTANCE.getSnMatched()) {
                        // Keeps a second chooser from stacking on top of one already open.
                        if (UiUtils.INSTANCE.isActivityOpen(LanSessionOutdatedChooseActivity.class)) {
                            return;
                        } else {
                            activity.startActivity(new Intent(activity, LanSessionOutdatedChooseActivity.class));
                        }
                    } else {
                        // Reached for an empty gateway id, a response without a router, or a
                        // different serial.
                        String messageString=activity.getString(R.string.trans0044);
                        super.onFailure(messageString);
                    }

                }
            });
        }
    }

    @SuppressWarnings("MethodOnlyUsedFromInnerClass")
    @Override
    public boolean onInvalidSession(boolean isRouterSession) {
        final Context context = getWeakReference().get();
        // The weak context may be gone; without a live, non-finishing activity no UI is shown, yet
        // the session is still reported as handled.
        if (context == null || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return true;
        }
        // isRouterSession carries the isRouterUrl flag computed in HrmesErrorListener.
        if (isRouterSession) {
            // The cookie lookup runs on a new non-daemon thread. The toast from superOnFailure
            // is then posted by onFailure(String) to the main looper.
            ThreadsKt.thread(true, false, null, null, -1, new Function0<Unit>() {
                @Override
                public Unit invoke() {

                    String sessionKey = null;
                    UtilsManager prefUtils = UtilsManager.Companion.getInstance(context);
                    String gatewayId = prefUtils.getGatewayId();
                    // With no stored gateway id nothing happens: no toast and no metadata check.
                    if (gatewayId != null) {
                        sessionKey = NetworkUtils.INSTANCE.fetchSessionCookie(gatewayId);
                        // A null or empty cookie falls through to the metadata check instead.
                        if (sessionKey != null && sessionKey.length() > 0) {
                            AccountManager.Companion.getAccountSession().showSessionExpired(context, sessionKey);
                            String messageString = ((Activity) context).getString(R.string.trans0044);
                            superOnFailure(messageString);
                        } else {
                            //Local session is outdated
                            checkWhetherShowLanSessionOutdated((Activity) context);
                        }
                    }
                    return Unit.INSTANCE;
                }
            });
        } else {
            ((Activity) context).startActivity(new Intent(context, SessionInvalidPopupActivity.class));
        }

        // Returned without waiting for the worker thread, so HrmesErrorListener's account reset
        // may run before or during the cookie lookup.
        return true;
    }

    /**
     * Calls DefaultVolleyListener's onFailure(String) directly, so the anonymous Function0 can
     * reach it, and any override of that method in a concrete subclass is bypassed.
     */
    @SuppressWarnings("MethodOnlyUsedFromInnerClass")
    private void superOnFailure(String errorMsg) {
        super.onFailure(errorMsg);
    }
}
