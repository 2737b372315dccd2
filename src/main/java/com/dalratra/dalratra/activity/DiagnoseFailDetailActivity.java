/*
 * Shows an explanation for whichever network diagnosis step failed and lets the user run a check
 * again. The step comes from the "extraDiagnoseFailType" intent extra. A retry goes through a VPN
 * check, then fetches router metadata and compares the router's LAN and wlan0 MACs with the
 * gateway MAC stored as JSON. A match returns RESULT_OK to the caller and closes the screen. A
 * mismatch, or an error with code null or 999, shows a toast naming the mesh SSID.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.MacResponse;
import com.dalratra.dalratra.model.response.RouterResponse;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.NetworkSettingsDialogs;
import com.dalratra.dalratra.util.NetworkUtils;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.util.TextViewUtils;

import java.util.Objects;

public final class DiagnoseFailDetailActivity extends TitleBarActivity {
    private TextView diagnoseFailDetailTextView;
    private TextView diagnoseAgainTextView;

    /**
     * Non-null while a router metadata request is pending. It blocks a second request and is reset
     * in the listener's cleanup.
     */
    private BaseRequest<?> routerRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dalratra_activity_diagnose_fail_detail);

        diagnoseFailDetailTextView = (TextView) findViewById(R.id.diagnose_fail_detail);
        diagnoseAgainTextView = (TextView) findViewById(R.id.text_diagnose_again);
        findViewById(R.id.text_diagnose_again).setOnClickListener(v -> diagnoseAgain());

        showFailureDetail();
    }

    private void showFailureDetail() {
        // A missing intent, a missing extra or an unlisted fail type leaves the detail text as the
        // layout set it.
        if (getIntent() == null) {
            return;
        }

        String failType = getIntent().getStringExtra("extraDiagnoseFailType");
        if (failType == null) {
            return;
        }
        switch (failType) {
            case "wanDiagnoseFail":
                // Only the WAN failure depends on the device type of the stored gateway id. The
                // value "M6" selects a different string from the other types.
                if ("M6".equals(NetworkUtils2.INSTANCE.getDeviceType(
                        UtilsManager.Companion.getInstance(this).getGatewayId()))) {
                    showDetailText(getResources().getString(R.string.trans0699));
                } else {
                    showDetailText(getResources().getString(R.string.trans0571));
                }
                break;
            case "internetDiagnoseFail":
                showDetailText(getResources().getString(R.string.trans0574));
                break;
            case "dnsDiagnoseFail":
                showDetailText(getResources().getString(R.string.trans0584));
                break;
            case "speedDiagnoseFail":
                showDetailText(getResources().getString(R.string.trans0585));
                break;
            case "delayDiagnoseFail":
                showDetailText(getResources().getString(R.string.trans0579));
                break;
            default:
                break;
        }
    }

    private void diagnoseAgain() {
        // While a VPN is connected no request is sent and only the warning dialog appears.
        if (NetworkUtils.INSTANCE.isVpnConnected()) {
            NetworkSettingsDialogs.INSTANCE.showWarningDialog(this);
        } else {
            requestRouterMeta();
        }
    }

    private void requestRouterMeta() {
        // The popup is shown before the in-flight guard. A repeat tap while a request is pending
        // shows it again but sends nothing, and the pending request's cleanup dismisses it.
        showLoadingPopup(diagnoseAgainTextView);

        if (routerRequest != null) return;

        routerRequest = (BaseRequest<?>) Server.Companion.getInstance().routerMetaGet(
            null,
            new DefaultVolleyListener<RouterResponse>(this, false) {
                @Override
                public void cleanup() {
                    super.cleanup();
                    routerRequest = null;
                    DiagnoseFailDetailActivity.this.dismissPopup();
                }

                @Override
                public void onSuccess(RouterResponse response) {
                    if (response.getRouter() != null) {
                        // The stored gateway MAC is a JSON string parsed into MacResponse. If
                        // parsing yields null the check fails and the mismatch toast is shown.
                        MacResponse macResponse = GsonUtils.INSTANCE.gson().fromJson(
                            UtilsManager.Companion.getInstance(DiagnoseFailDetailActivity.this).getGatewayMac(),
                            MacResponse.class
                        );

                        // Both MACs must match, ignoring case, so "AA:BB:CC:DD:EE:FF" equals
                        // "aa:bb:cc:dd:ee:ff". A null lan or wlan0Mac in the stored JSON makes
                        // requireNonNull throw instead of returning false.
                        if (macResponse != null
                            && response.getRouter().getMac().getLan()
                                .equalsIgnoreCase(Objects.requireNonNull(macResponse.getLan()))
                            && response.getRouter().getMac().getWlan0Mac()
                                .equalsIgnoreCase(Objects.requireNonNull(macResponse.getWlan0Mac()))
                        ) {
                            // The caller receives its own intent back, so it can read which fail
                            // type was retried.
                            DiagnoseFailDetailActivity.this.setResult(Activity.RESULT_OK,
                                DiagnoseFailDetailActivity.this.getIntent());
                            DiagnoseFailDetailActivity.this.finish();
                            return;
                        }
                    }

                    showMismatchToast();
                }

                @Override
                public void onFailure(ErrorPrompt errorPrompt) {
                    // A null or 999 error code is handled exactly like a MAC mismatch. Every other
                    // code goes to the default listener's failure handling.
                    if (errorPrompt.getErrorCode() != null && errorPrompt.getErrorCode() != 999) {
                        super.onFailure(errorPrompt);
                    } else {
                        showMismatchToast();
                    }
                }
            });
    }

    private void showMismatchToast() {
        // The trans0280 string is used as a format string, with the mesh SSID as its argument.
        showToast(
            String.format(getString(R.string.trans0280), UtilsManager.Companion.getInstance(this).getMeshSsid())
        );
    }

    private void showDetailText(String text) {
        TextViewUtils.INSTANCE.setText(
            diagnoseFailDetailTextView,
            text
        );
    }
}
