/*
 * Shows a router's WAN state while binding it and offers to retry the check, change internet
 * settings, or continue anyway. onCreate reads the status, the credentials and the upper-layer
 * flag from the intent. onResume then picks the unlinked or linked layout, and in the linked case
 * it fetches WAN details to fill the address fields. onPause cancels every pending request. The
 * title bar's right action opens a warning dialog whose confirm button checks the router's initial
 * state. It then either pushes the wifi and admin config before the success screen (upper-layer
 * case) or opens the success screen directly.
 */
package com.dalratra.dalratra.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;

import com.laki.wifi.R;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.AdminResponse;
import com.dalratra.dalratra.model.response.MeshInfoWanNetResponse;
import com.dalratra.dalratra.model.response.NetInfoResponse;
import com.dalratra.dalratra.model.response.Router;
import com.dalratra.dalratra.model.response.RouterIsInitialResponse;
import com.dalratra.dalratra.model.response.WANNetInfo;
import com.dalratra.dalratra.model.response.WanStatusResponse;
import com.dalratra.dalratra.model.response.WifiResponse;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.DefaultVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.view.CenterPopupDialog;

import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.lang3.StringUtils;

public final class BindNetworkAbnormalActivity extends TitleBarActivity {
    private Request<?> volleyRequest;

    private ViewGroup linkedLayout;

    private TextView internetSettingText;

    private TextView ipText;

    private TextView maskText;

    private TextView gatewayText;

    private TextView dnsText;

    private TextView optionalDnsText;

    private ViewGroup unlinkedLayout;

    private TextView unlinkedDescriptionTextView;

    private View retryView;

    private View modifySettingView;

    /**
     * Non-null only while the WAN info fetch is in flight; requestWanNetInfo returns early when it
     * is set, and the listener's cleanup resets it.
     */
    private BaseRequest<?> wanNetRequest;

    /**
     * In-flight guard for the config upload in submitConfig, cleared in that listener's cleanup.
     */
    private BaseRequest<?> configUpdateRequest;

    /**
     * In-flight guard for the router-initial check, so repeated confirm taps do not start a second
     * check.
     */
    private Request<?> routerInitialRequest;

    /**
     * Taken from intent extras and may be null when an extra is absent; passed on to the next
     * screens and used by buildConfigJson.
     */
    private String wifiName;

    private String wifiPassword;

    private String adminPassword;
    /**
     * Compared in refreshLayoutByStatus against the linked and unlinked constants; null or any
     * other value changes neither layout's visibility.
     */
    private String wanStatus;

    /**
     * Drives the right-action visibility and the hint text, whether credentials are forwarded, and
     * whether proceedAfterCheck uploads config.
     */
    private boolean fromUpperLayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_network_abnormal);

        linkedLayout = findViewById(R.id.layout_linked);
        internetSettingText = findViewById(R.id.text_internet_setting);
        ipText = findViewById(R.id.text_ip);
        maskText = findViewById(R.id.text_mask);
        gatewayText = findViewById(R.id.text_gateway);
        dnsText = findViewById(R.id.text_dns);
        optionalDnsText = findViewById(R.id.text_dns_optional);
        unlinkedLayout = findViewById(R.id.layout_unlinked);
        unlinkedDescriptionTextView =
                findViewById(R.id.text_unlinked_description);
        retryView = findViewById(R.id.text_retry);
        modifySettingView = findViewById(R.id.text_modify_setting);

        // Listeners are attached through fresh lookups of the same ids already stored in retryView
        // and modifySettingView.
        findViewById(R.id.text_retry).setOnClickListener(v -> onRetryClicked());
        findViewById(R.id.text_modify_setting).setOnClickListener(v -> onModifySettingClicked());

        // Defaults to false when the caller sets no such extra.
        fromUpperLayer = getIntent().getBooleanExtra(
                "extraInternetAbnormalUpperLayerActivity", false);
        if (fromUpperLayer) {
            setRightText(getString(R.string.trans0163));
            setRightVisible(true);
            // The leading "" turns the concatenation of the two CharSequences into a plain String,
            // so any styled spans in the resources are dropped.
            String hint = "" + getText(R.string.trans0161) +
                    getText(R.string.trans0764);
            unlinkedDescriptionTextView.setText(hint);
        } else {
            setRightVisible(false);
            unlinkedDescriptionTextView.setText(getText(R.string.trans0161));
        }

        wifiName = getIntent().getStringExtra("extraWifiName");
        wifiPassword = getIntent().getStringExtra("extraWifiPassword");
        adminPassword = getIntent().getStringExtra("extraAdminPassword");

        wanStatus = getIntent().getStringExtra("extraWanStatus");
    }

    @Override
    protected void onRightClick() {
        showWarningDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each request is cancelled and its field nulled, so the guards do not block new requests
        // when the screen resumes.
        if (wanNetRequest != null) {
            wanNetRequest.cancel();
            wanNetRequest = null;
        }
        if (volleyRequest != null) {
            volleyRequest.cancel();
            volleyRequest = null;
        }
        if (configUpdateRequest != null) {
            configUpdateRequest.cancel();
            configUpdateRequest = null;
        }
        if (routerInitialRequest != null) {
            routerInitialRequest.cancel();
            routerInitialRequest = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from InternetSettingActivity repeats the WAN fetch
        // whenever the status is linked.
        refreshLayoutByStatus();
    }

    private void openBindCheckWanStatus() {
        // The router extra is read again from the intent on each navigation, not cached in a
        // field.
        Router router = (getIntent() == null) ? null : getIntent().getParcelableExtra("extraRouter");
        Intent intent = new Intent(BindNetworkAbnormalActivity.this, BindCheckWanStatusPopupActivity.class);
        intent.putExtra("extraInternetAbnormalUpperLayerActivity", fromUpperLayer);
        intent.putExtra("extraWifiName", wifiName);
        intent.putExtra("extraWifiPassword", wifiPassword);
        intent.putExtra("extraAdminPassword", adminPassword);
        intent.putExtra("extraRouter", router);
        startActivity(intent);
        // This screen is finished so that going back from the check screen does not return to a
        // stale status.
        finish();
    }

    private void onRetryClicked() {
        openBindCheckWanStatus();
    }

    private void onModifySettingClicked() {
        openInternetSetting();
    }

    private void refreshLayoutByStatus() {
        // Calling equals on the constant keeps a null wanStatus from throwing; null simply matches
        // neither branch.
        if (WanStatusResponse.Companion.getSTATUS_UNLINKED().equals(wanStatus)) {
            unlinkedLayout.setVisibility(View.VISIBLE);
            linkedLayout.setVisibility(View.GONE);
        } else if (WanStatusResponse.Companion.getSTATUS_LINKED().equals(wanStatus)) {
            unlinkedLayout.setVisibility(View.GONE);
            linkedLayout.setVisibility(View.VISIBLE);
            requestWanNetInfo();
        }
    }

    private void openInternetSetting() {
        Router router = (getIntent() == null) ? null : getIntent().getParcelableExtra("extraRouter");
        Intent intent = new Intent(BindNetworkAbnormalActivity.this, InternetSettingActivity.class);
        intent.putExtra("extraIsAddRouter", true);
        intent.putExtra("extraInternetAbnormalUpperLayerActivity", fromUpperLayer);
        // Credentials are forwarded only in the upper-layer case, unlike openBindCheckWanStatus,
        // which always passes them.
        if (fromUpperLayer) {
            intent.putExtra("extraWifiName", wifiName);
            intent.putExtra("extraWifiPassword", wifiPassword);
            intent.putExtra("extraAdminPassword", adminPassword);
        }
        if (router != null) {
            intent.putExtra("extraRouter", router);
        }
        startActivity(intent);
    }

    private void openSuccessfulActivity() {
        Router router = (getIntent() == null) ? null : getIntent().getParcelableExtra("extraRouter");
        Intent intent = new Intent(BindNetworkAbnormalActivity.this, BindInternetSettingSuccessfulActivity.class);
        intent.putExtra("extraInternetAbnormalUpperLayerActivity", fromUpperLayer);
        if (fromUpperLayer) {
            intent.putExtra("extraWifiName", wifiName);
            intent.putExtra("extraWifiPassword", wifiPassword);
            intent.putExtra("extraAdminPassword", adminPassword);
        }
        if (router != null) {
            intent.putExtra("extraRouter", router);
        }
        // This screen stays on the back stack, unlike openBindCheckWanStatus, which finishes it.
        startActivity(intent);
    }

    private void showWarningDialog() {
        CenterPopupDialog dialog = new CenterPopupDialog(this, null,
                R.drawable.img_warning, null, getString(R.string.trans0164),
                getString(R.string.trans0024), null, true);
        // The dialog is dismissed before the check starts, and requestRouterInitial receives it so
        // the failure path can dismiss it again.
        dialog.setPositiveClickListener(v -> {
            dialog.dismiss();
            requestRouterInitial(dialog);
        });
        dialog.show();
        dialog.setPositiveTextColor(null);
    }

    private void showWanNetInfo(MeshInfoWanNetResponse meshInfoResponse) {
        WANNetInfo wanNetInfo = meshInfoResponse.getWanNetInfo();
        if (wanNetInfo != null) {
            // The static check wins over PPPoE, and any other connection type gets the third
            // label.
            if (wanNetInfo.isStatic()) {
                internetSettingText.setText(getText(R.string.trans0148));
            } else if (wanNetInfo.isPppoe()) {
                internetSettingText.setText(getText(R.string.trans0144));
            } else {
                internetSettingText.setText(getText(R.string.trans0146));
            }

            NetInfoResponse netInfoResponse = wanNetInfo.getNetInfoResponse();
            if (netInfoResponse != null) {
                ipText.setText(netInfoResponse.getIp());
                maskText.setText(netInfoResponse.getMask());
                gatewayText.setText(netInfoResponse.getGateway());
                // Only the first two DNS entries are shown, primary then optional. With a
                // one-entry array the optional field keeps its previous text, and a null or empty
                // array leaves both fields unchanged.
                if (netInfoResponse.getDns() != null && !(netInfoResponse.getDns().length == 0)) {
                    dnsText.setText(netInfoResponse.getDns()[0]);
                    if (netInfoResponse.getDns().length > 1) {
                        optionalDnsText.setText(netInfoResponse.getDns()[1]);
                    }
                }
            }
        }
    }

    private void requestWanNetInfo() {
        // A second resume while a fetch is pending must not start a duplicate request.
        if (wanNetRequest != null) return;

        showLoadingPopup(retryView);
        wanNetRequest = (BaseRequest<?>) Server.Companion.getInstance().meshInfoWanNetGet(null,
                new DefaultAuthVolleyListener<MeshInfoWanNetResponse>(
                        BindNetworkAbnormalActivity.this, fromUpperLayer) {
                    @Override
                    public void onSuccess(MeshInfoWanNetResponse response) {
                        // The null check repeats the one inside showWanNetInfo, so a response
                        // without WAN info leaves the fields as they were.
                        if (response.getWanNetInfo() != null) {
                            showWanNetInfo(response);
                        }
                    }

                    @Override
                    public void cleanup() {
                        // Clearing the guard here lets a later onResume fetch again.
                        wanNetRequest = null;
                        dismissPopup();
                    }
                });
    }

    private void requestRouterInitial(final DialogInterface dialog) {
        if (routerInitialRequest != null) return;

        showLoadingPopup(dnsText);
        routerInitialRequest = Server.Companion.getInstance().routerIsInitial(null,
                new DefaultVolleyListener<RouterIsInitialResponse>(this, fromUpperLayer) {
                    @Override
                    public void onSuccess(RouterIsInitialResponse response) {
                        // The response body is not inspected; any successful reply moves on.
                        proceedAfterCheck();
                    }

                    @Override
                    public void cleanup() {
                        routerInitialRequest = null;
                    }

                    @Override
                    public void onFailure(ErrorPrompt errorPrompt) {
                        // The error code is a boxed Integer, so it is null-checked before
                        // comparing with 999. That code gets a fixed toast, and every other
                        // failure shows the prompt's own message.
                        if (errorPrompt.getErrorCode() != null && errorPrompt.getErrorCode() == 999) {
                            showToast(getString(R.string.trans0039));
                        } else {
                            showToast(getString(errorPrompt.getMessageId()));
                        }
                        // Only the failure path dismisses the loading popup here. On success it
                        // stays up while submitConfig shows its own popup (its cleanup dismisses
                        // it) or the success screen opens.
                        dismissPopup();
                        dialog.dismiss();
                    }
                });
    }

    private void proceedAfterCheck() {
        // In the upper-layer case the credentials must reach the router before success is shown.
        if (fromUpperLayer) {
            submitConfig();
        } else {
            openSuccessfulActivity();
        }
    }

    private void submitConfig() {
        if (configUpdateRequest != null) return;

        showLoadingPopup(dnsText);
        // The payload comes from buildConfigJson, and the response string is ignored on success.
        configUpdateRequest = (BaseRequest<?>) Server.Companion.getInstance().meshConfigUpdate(true, buildConfigJson(),
                new DefaultAuthVolleyListener<String>(this, fromUpperLayer) {
                    @Override
                    public void onSuccess(String response) {
                        navigateToSuccess();
                    }

                    @Override
                    public void cleanup() {
                        dismissPopup();
                        configUpdateRequest = null;
                    }
                });
    }

    // Builds {"config": {"wifi": ..., "admin": ...}} from the non-empty values passed in
    private String buildConfigJson() {
        JSONObject obj = new JSONObject();
        try {
            JSONObject config = new JSONObject();
            // StringUtils.isEmpty treats null as empty, so the null fallbacks below never apply.
            // For example, a name of "Home" with an empty password adds no wifi key, and an admin
            // password alone yields only the admin entry.
            if (!StringUtils.isEmpty(wifiName) && !StringUtils.isEmpty(wifiPassword)) {
                WifiResponse wifi = new WifiResponse(wifiName != null ? wifiName : "",
                        wifiPassword != null ? wifiPassword : "");
                // The Gson output of each response model is reparsed into a JSONObject so it nests
                // as an object rather than as a quoted string.
                config.put("wifi", new JSONObject(GsonUtils.INSTANCE.gson().toJson(wifi)));
            }
            if (!StringUtils.isEmpty(adminPassword)) {
                AdminResponse admin = new AdminResponse(adminPassword != null ? adminPassword : "");
                config.put("admin", new JSONObject(GsonUtils.INSTANCE.gson().toJson(admin)));
            }
            // "config" is put last, so a JSONException in the earlier steps leaves obj empty and
            // the method returns "{}".
            obj.put("config", config);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    private void navigateToSuccess() {
        // Success after the config upload uses the same screen and extras as the path that skips
        // the upload.
        openSuccessfulActivity();
    }
}
