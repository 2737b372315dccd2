/*
 * Reacts to Wi-Fi network-state broadcasts. A disconnect clears the RouterMetaFetcher snMatched
 * flag. A connect reads the stored gateway id and, when it is present, asks RouterMetaFetcher to
 * fetch router metadata. Other actions and other states, such as connecting, are ignored.
 */
package com.dalratra.dalratra.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.dalratra.dalratra.prefs.RouterMetaFetcher;
import com.dalratra.dalratra.prefs.UtilsManager;

import kotlin.jvm.internal.Intrinsics;
import org.apache.commons.lang3.StringUtils;

public final class WifiStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (Intrinsics.areEqual(WifiManager.NETWORK_STATE_CHANGED_ACTION, intent.getAction())) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // A broadcast without network info is dropped with no state change.
            if (networkInfo == null) {
                return;
            }
            if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                RouterMetaFetcher.INSTANCE.setSnMatched(false);
            } else if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                String gatewayId = UtilsManager.Companion.getInstance(context.getApplicationContext()).getGatewayId();
                // A null or empty gateway id skips the fetch, so snMatched keeps whatever value it
                // already had.
                if (!StringUtils.isEmpty(gatewayId)) {
                    RouterMetaFetcher.INSTANCE.fetchRouterMeta(
                            context.getApplicationContext(), gatewayId
                    );
                }
            }
        }
    }
}
