/*
 * Shows a popup for picking a guest Wi-Fi protocol and returns the choice to the caller under the
 * "extraGuestWifiProtocol" extra. onCreate binds each option row and its check image, ticks the
 * protocol passed in under that same extra, and then hides the rows the current gateway does not
 * support. A click on a row goes through a static handler to finishWithProtocol, which sets
 * RESULT_OK and closes the popup. The WPA3 row instead opens a warning dialog and returns "wpa3"
 * only once the dialog's positive button is pressed.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.laki.wifi.R;
import com.dalratra.dalratra.feature.ModelFeatures;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.view.CenterPopupDialog;

public final class WifiProtocolPopupActivity extends BottomPopupActivity {

    /**
     * The option rows are the click targets, and each has a matching image below that marks the
     * current choice; all of them are assigned in onCreate before any listener can fire.
     */
    private View wpa2Wpa3Layout;
    private View wpaWpa2Layout;
    private View wpaLayout;
    private View wpa2Layout;
    private View wpa3Layout;
    private ViewGroup openLayout;

    private ImageView wpa2Wpa3ImageView;
    private ImageView wpaWpa2ImageView;
    private ImageView wpaImageView;
    private ImageView wpa2ImageView;
    private ImageView wpa3ImageView;
    private ImageView openImageView;

    /**
     * Moves the mark to the chosen row before finishing, then returns the same string. The caller
     * reads the result under the same key it used to pass the initial protocol in.
     */
    private void finishWithProtocol(String protocol) {
        Intent result = new Intent();
        updateImageSelection(protocol);
        result.putExtra("extraGuestWifiProtocol", protocol);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Each static handler maps one row to its protocol string; the view argument is not read.
     */
    private static void onWpa2Wpa3Clicked(WifiProtocolPopupActivity activity, View view) {
        activity.finishWithProtocol("wpa2wpa3");
    }

    private static void onWpaWpa2Clicked(WifiProtocolPopupActivity activity, View view) {
        activity.finishWithProtocol("wpawpa2");
    }

    private static void onWpaClicked(WifiProtocolPopupActivity activity, View view) {
        activity.finishWithProtocol("wpa");
    }

    private static void onWpa2Clicked(WifiProtocolPopupActivity activity, View view) {
        activity.finishWithProtocol("wpa2");
    }

    /**
     * WPA3 does not finish at once but waits for confirmation, so declining keeps the popup open
     * with the earlier mark still shown.
     */
    private static void onWpa3Clicked(WifiProtocolPopupActivity activity, View view) {
        activity.showWpa3Warning();
    }

    private static void onOpenClicked(WifiProtocolPopupActivity activity, View view) {
        activity.finishWithProtocol("open");
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_wifi_protocol_popup);

        wpa2Wpa3Layout = findViewById(R.id.layout_wpa2wpa3);
        wpaWpa2Layout = findViewById(R.id.layout_wpawpa2);
        wpaLayout = findViewById(R.id.layout_wpa);
        wpa2Layout = findViewById(R.id.layout_wpa2);
        wpa3Layout = findViewById(R.id.layout_wpa3);
        openLayout = (ViewGroup) findViewById(R.id.layout_open);

        wpa2Wpa3ImageView = (ImageView) findViewById(R.id.image_wpa2wpa3);
        wpaWpa2ImageView = (ImageView) findViewById(R.id.image_wpawpa2);
        wpaImageView = (ImageView) findViewById(R.id.image_wpa);
        wpa2ImageView = (ImageView) findViewById(R.id.image_wpa2);
        wpa3ImageView = (ImageView) findViewById(R.id.image_wpa3);
        openImageView = (ImageView) findViewById(R.id.image_open);

        wpa2Wpa3Layout.setOnClickListener(view -> onWpa2Wpa3Clicked(WifiProtocolPopupActivity.this, view));
        wpaWpa2Layout.setOnClickListener(view -> onWpaWpa2Clicked(WifiProtocolPopupActivity.this, view));
        wpaLayout.setOnClickListener(view -> onWpaClicked(WifiProtocolPopupActivity.this, view));
        wpa2Layout.setOnClickListener(view -> onWpa2Clicked(WifiProtocolPopupActivity.this, view));
        wpa3Layout.setOnClickListener(view -> onWpa3Clicked(WifiProtocolPopupActivity.this, view));
        openLayout.setOnClickListener(view -> onOpenClicked(WifiProtocolPopupActivity.this, view));

        // A missing extra yields null, which matches none of the named protocols in
        // updateImageSelection, so the "open" row is marked.
        String mSelectedProtocol = getIntent().getStringExtra("extraGuestWifiProtocol");
        updateImageSelection(mSelectedProtocol);
        updateLayoutVisibility();
    }

    // Only offer the protocols the current gateway supports
    private final void updateLayoutVisibility() {
        // The gateway id read through UtilsManager is the key for every ModelFeatures lookup
        // below.
        String gatewayId = UtilsManager.Companion.getInstance(this).getGatewayId();
        ModelFeatures features = ModelFeatures.INSTANCE;
        // Only the wpa2wpa3, wpa3 and wpa rows depend on the gateway; the wpawpa2, wpa2 and open
        // rows stay as the layout defines them.
        if (features.isFeatureSupported(gatewayId, "wpa2wpa3")) {
            wpa2Wpa3Layout.setVisibility(View.VISIBLE);
        } else {
            wpa2Wpa3Layout.setVisibility(View.GONE);
        }

        if (features.isFeatureSupported(gatewayId, "wpa3")) {
            wpa3Layout.setVisibility(View.VISIBLE);
        } else {
            wpa3Layout.setVisibility(View.GONE);
        }

        if (features.isFeatureSupported(gatewayId, "wpa")) {
            wpaLayout.setVisibility(View.VISIBLE);
        } else {
            wpaLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets exactly one mark to VISIBLE and the other five to INVISIBLE rather than GONE, so the
     * row layouts keep their size. Matching ignores case; for example, "WPA2" marks the wpa2 row.
     * Each comparison is made on the literal, so a null protocol is allowed.
     */
    private final void updateImageSelection(String protocol) {
        if ("wpa2wpa3".equalsIgnoreCase(protocol)) {
            wpa2Wpa3ImageView.setVisibility(View.VISIBLE);
            wpaWpa2ImageView.setVisibility(View.INVISIBLE);
            wpaImageView.setVisibility(View.INVISIBLE);
            wpa2ImageView.setVisibility(View.INVISIBLE);
            wpa3ImageView.setVisibility(View.INVISIBLE);
            openImageView.setVisibility(View.INVISIBLE);
            return;
        }
        if ("wpawpa2".equalsIgnoreCase(protocol)) {
            wpa2Wpa3ImageView.setVisibility(View.INVISIBLE);
            wpaWpa2ImageView.setVisibility(View.VISIBLE);
            wpaImageView.setVisibility(View.INVISIBLE);
            wpa2ImageView.setVisibility(View.INVISIBLE);
            wpa3ImageView.setVisibility(View.INVISIBLE);
            openImageView.setVisibility(View.INVISIBLE);
            return;
        }
        if ("wpa".equalsIgnoreCase(protocol)) {
            wpa2Wpa3ImageView.setVisibility(View.INVISIBLE);
            wpaWpa2ImageView.setVisibility(View.INVISIBLE);
            wpaImageView.setVisibility(View.VISIBLE);
            wpa2ImageView.setVisibility(View.INVISIBLE);
            wpa3ImageView.setVisibility(View.INVISIBLE);
            openImageView.setVisibility(View.INVISIBLE);
            return;
        }
        if ("wpa2".equalsIgnoreCase(protocol)) {
            wpa2Wpa3ImageView.setVisibility(View.INVISIBLE);
            wpaWpa2ImageView.setVisibility(View.INVISIBLE);
            wpaImageView.setVisibility(View.INVISIBLE);
            wpa2ImageView.setVisibility(View.VISIBLE);
            wpa3ImageView.setVisibility(View.INVISIBLE);
            openImageView.setVisibility(View.INVISIBLE);
            return;
        }
        if ("wpa3".equalsIgnoreCase(protocol)) {
            wpa2Wpa3ImageView.setVisibility(View.INVISIBLE);
            wpaWpa2ImageView.setVisibility(View.INVISIBLE);
            wpaImageView.setVisibility(View.INVISIBLE);
            wpa2ImageView.setVisibility(View.INVISIBLE);
            wpa3ImageView.setVisibility(View.VISIBLE);
            openImageView.setVisibility(View.INVISIBLE);
            return;
        }
        // Any value not matched above ends here, including "open", null and unknown strings, and
        // marks the open row.
        wpa2Wpa3ImageView.setVisibility(View.INVISIBLE);
        wpaWpa2ImageView.setVisibility(View.INVISIBLE);
        wpaImageView.setVisibility(View.INVISIBLE);
        wpa2ImageView.setVisibility(View.INVISIBLE);
        wpa3ImageView.setVisibility(View.INVISIBLE);
        openImageView.setVisibility(View.VISIBLE);
    }

    // Asks for confirmation before switching to WPA3
    private final void showWpa3Warning() {
        // Builds the warning with a warning image and two string resources as its texts; the
        // remaining arguments are passed as CenterPopupDialog expects.
        CenterPopupDialog centerPopupDialog = new CenterPopupDialog(
                this,
                null,
                Integer.valueOf(R.drawable.img_warning),
                null,
                getString(R.string.trans0692),
                getString(R.string.trans0024),
                null,
                true
        );
        // Only the positive button is wired here, and it is the only path in this class that
        // returns "wpa3".
        centerPopupDialog.setPositiveClickListener(view -> onWpa3WarningConfirmed(
                centerPopupDialog,
                WifiProtocolPopupActivity.this,
                view
        ));
        centerPopupDialog.show();
        centerPopupDialog.setPositiveTextColor(null);
    }

    /**
     * Dismisses the dialog before finishing, so it is not left showing over an activity that is
     * closing.
     */
    private static void onWpa3WarningConfirmed(CenterPopupDialog dialog, WifiProtocolPopupActivity activity, View view) {
        dialog.dismiss();
        activity.finishWithProtocol("wpa3");
    }
}
