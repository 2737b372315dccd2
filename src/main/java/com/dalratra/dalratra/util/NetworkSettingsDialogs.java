/*
 * Shows a warning popup on an activity. Its positive button dismisses the popup and opens a system
 * settings screen: VPN settings on API 24 and up, airplane-mode settings below that. The lambda
 * passes the dialog and activity into openNetworkSettings.
 */
package com.dalratra.dalratra.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.laki.wifi.R;
import com.dalratra.dalratra.view.CenterPopupDialog;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkSettingsDialogs {

    public static final NetworkSettingsDialogs INSTANCE = new NetworkSettingsDialogs();

    public final void showWarningDialog(final Activity activity) {
        // A null or finishing activity gets no dialog, because showing a window on a dying
        // activity fails.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final CenterPopupDialog dialog = new CenterPopupDialog(activity, null, R.drawable.img_warning, null,
                activity.getString(R.string.trans0596),
                activity.getString(R.string.trans0179), null, true);
        dialog.setPositiveClickListener(view -> openNetworkSettings(dialog, activity, view));
        dialog.show();
        dialog.setPositiveTextColor(null);
    }

    private static final void openNetworkSettings(final CenterPopupDialog dialog, final Activity activity, final View view) {
        Intrinsics.checkNotNullParameter(dialog, "$dialog");
        Intrinsics.checkNotNullParameter(activity, "$it");
        dialog.dismiss();
        // The N check picks the screen. For example, on API 23 the user lands in airplane-mode
        // settings.
        final Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? new Intent(android.provider.Settings.ACTION_VPN_SETTINGS)
                : new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
        activity.startActivity(intent);
    }

    private NetworkSettingsDialogs() {
    }
}
