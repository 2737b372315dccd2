/*
 * Shows the router's current WAN settings and, when Done is tapped, submits one of two
 * configurations chosen by an intent flag. onCreate reads the flag and the Wi-Fi and admin values
 * from the intent, then calls requestWanNetInfo, whose response fills the labels through
 * showWanNetInfo. Done goes through submitByMode to submitMeshConfig (flag true, Wi-Fi/admin JSON)
 * or submitWanNetConfig (flag false, DHCP JSON), and both open the success screen through
 * openInternetSettingSuccess. A request is held in a field while in flight, which blocks a second
 * call of the same kind, and cleanup or onPause sets the field back to null.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.AdminResponse;
import com.dalratra.dalratra.model.response.MeshInfoWanNetResponse;
import com.dalratra.dalratra.model.response.NetInfoResponse;
import com.dalratra.dalratra.model.response.Router;
import com.dalratra.dalratra.model.response.WANNetInfo;
import com.dalratra.dalratra.model.response.WifiResponse;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;

import org.apache.commons.lang3.StringUtils;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class BindNetworkNormalActivity extends BaseActivity {
    /**
     * Admin password from the intent. It is sent in the "admin" block and forwarded to the success
     * screen only when internetAbnormal is true.
     */
    private String adminPassword;
    private View layoutBindInternetConfig;
    private BaseRequest<?> meshInfoRequest;
    private TextView textDns;
    private TextView textDnsOptional;
    private TextView textGateway;
    private TextView textInternetSetting;
    private TextView textIp;
    private TextView textMask;
    private BaseRequest<?> wanNetRequest;
    /**
     * Read from the intent in onCreate and defaults to false. True sends the mesh Wi-Fi/admin
     * config; false sends the DHCP WAN config.
     */
    private boolean internetAbnormal;
    /**
     * Both submit methods share this field, so while either request is pending neither can start
     * another. It is set back to null in cleanup or onPause.
     */
    private BaseRequest<?> configRequest;
    private String wifiName;
    private String wifiPassword;

    /**
     * Yields {"type":"dhcp"}. The catch only prints, and the object's string is returned either
     * way.
     */
    private final String buildDhcpConfigJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "dhcp");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String it = obj.toString();
        Intrinsics.checkNotNullExpressionValue(it, "obj.toString()");
        return it;
    }

    /**
     * Builds {"config":{...}}. "wifi" is added only when StringUtils.isEmpty returns false for both name and
     * password, and "admin" only when it returns false for the admin password. With neither
     * present, the result is {"config":{}}. A JSONException is printed, and whatever was put
     * before it is still returned.
     */
    private final String buildMeshConfigJson() {
        JSONObject obj = new JSONObject();
        try {
            JSONObject config = new JSONObject();
            // Both values must be non-empty. With a name but no password, no "wifi" entry is
            // written at all.
            if (!StringUtils.isEmpty(this.wifiName) && !StringUtils.isEmpty(this.wifiPassword)) {
                String name = this.wifiName;
                if (name == null) {
                    name = "";
                }
                String password = this.wifiPassword;
                if (password == null) {
                    password = "";
                }
                WifiResponse wifiResponse = new WifiResponse(name, password);
                // The WifiResponse is serialized with Gson and then reparsed into a JSONObject, so
                // it nests as an object rather than as a quoted string.
                String wifiJson = GsonUtils.INSTANCE.gson().toJson(wifiResponse);
                JSONObject wifi = new JSONObject(wifiJson);
                config.put("wifi", wifi);
            }
            if (!StringUtils.isEmpty(this.adminPassword)) {
                AdminResponse adminResponse = new AdminResponse(this.adminPassword != null ? this.adminPassword : "");
                String adminJson = GsonUtils.INSTANCE.gson().toJson(adminResponse);
                JSONObject admin = new JSONObject(adminJson);
                config.put("admin", admin);
            }
            obj.put("config", config);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String it = obj.toString();
        Intrinsics.checkNotNullExpressionValue(it, "obj.toString()");
        return it;
    }

    private final void requestWanNetInfo() {
        // While a fetch is pending, a repeat call returns without a second request or popup.
        if (this.meshInfoRequest != null) {
            return;
        }
        // The loading popup is anchored to the IP label and dismissed in cleanup.
        showLoadingPopup(this.textIp);
        this.meshInfoRequest = (BaseRequest<?>) Server.Companion.getInstance().meshInfoWanNetGet(null, new DefaultAuthVolleyListener<MeshInfoWanNetResponse>(this, true) {
            @Override
            public void onSuccess(MeshInfoWanNetResponse response) {
                Intrinsics.checkNotNullParameter(response, "response");
                // A response without WAN info changes nothing, so the config layout keeps the
                // visibility it had from the layout file.
                if (response.getWanNetInfo() != null) {
                    BindNetworkNormalActivity.this.showWanNetInfo(response);
                }
            }

            @Override
            public void onFailure(ErrorPrompt errorPrompt) {
                Intrinsics.checkNotNullParameter(errorPrompt, "errorPrompt");
                // On failure the whole settings block is hidden and no error toast is shown.
                View view = BindNetworkNormalActivity.this.layoutBindInternetConfig;
                Intrinsics.checkNotNull(view);
                view.setVisibility(View.GONE);
            }

            @Override
            public void cleanup() {
                // Clearing the field here lets a later call fetch again.
                BindNetworkNormalActivity.this.meshInfoRequest = null;
                BindNetworkNormalActivity.this.dismissPopup();
            }
        });
    }

    private final void submitMeshConfig() {
        if (this.configRequest != null) {
            return;
        }
        showLoadingPopup(this.textDns);
        // The payload is built at submit time from the intent values read in onCreate.
        this.configRequest = (BaseRequest<?>) Server.Companion.getInstance().meshConfigUpdate(true, buildMeshConfigJson(), new DefaultAuthVolleyListener<String>(this, true) {
            @Override
            public void onSuccess(String response) {
                Intrinsics.checkNotNullParameter(response, "response");
                BindNetworkNormalActivity.this.openInternetSettingSuccess();
            }

            @Override
            public void onFailure(ErrorPrompt errorPrompt) {
                Intrinsics.checkNotNullParameter(errorPrompt, "errorPrompt");
                // Error code 999 shows its own fixed string and returns. Any other or missing code
                // shows the string resource named by the prompt's messageId.
                if (errorPrompt.getErrorCode() != null) {
                    Integer errorCode = errorPrompt.getErrorCode();
                    if (errorCode != null && errorCode.intValue() == 999) {
                        BindNetworkNormalActivity bindNetworkNormalActivity = BindNetworkNormalActivity.this;
                        String string = bindNetworkNormalActivity.getString(R.string.trans0039);
                        Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.trans0039)");
                        bindNetworkNormalActivity.showToast(string);
                        return;
                    }
                }
                BindNetworkNormalActivity activity = BindNetworkNormalActivity.this;
                String message = activity.getString(errorPrompt.getMessageId());
                Intrinsics.checkNotNullExpressionValue(message, "getString(errorPrompt.messageId)");
                activity.showToast(message);
            }

            @Override
            public void cleanup() {
                BindNetworkNormalActivity.this.dismissPopup();
                BindNetworkNormalActivity.this.configRequest = null;
            }
        });
    }

    private final void submitWanNetConfig() {
        if (this.configRequest != null) {
            return;
        }
        showLoadingPopup(this.textDns);
        // Sends the DHCP JSON from buildDhcpConfigJson. Failure handling matches submitMeshConfig,
        // but this listener is built with false as its second argument.
        this.configRequest = (BaseRequest<?>) Server.Companion.getInstance().meshConfigWanNetUpdate(true, buildDhcpConfigJson(), new DefaultAuthVolleyListener<String>(this, false) {
            @Override
            public void onSuccess(String response) {
                Intrinsics.checkNotNullParameter(response, "response");
                BindNetworkNormalActivity.this.openInternetSettingSuccess();
            }

            @Override
            public void onFailure(ErrorPrompt errorPrompt) {
                Intrinsics.checkNotNullParameter(errorPrompt, "errorPrompt");
                if (errorPrompt.getErrorCode() != null) {
                    Integer errorCode = errorPrompt.getErrorCode();
                    if (errorCode != null && errorCode.intValue() == 999) {
                        BindNetworkNormalActivity bindNetworkNormalActivity = BindNetworkNormalActivity.this;
                        String string = bindNetworkNormalActivity.getString(R.string.trans0039);
                        Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.trans0039)");
                        bindNetworkNormalActivity.showToast(string);
                        return;
                    }
                }
                BindNetworkNormalActivity activity = BindNetworkNormalActivity.this;
                String message = activity.getString(errorPrompt.getMessageId());
                Intrinsics.checkNotNullExpressionValue(message, "getString(errorPrompt.messageId)");
                activity.showToast(message);
            }

            @Override
            public void cleanup() {
                BindNetworkNormalActivity.this.dismissPopup();
                BindNetworkNormalActivity.this.configRequest = null;
            }
        });
    }

    /**
     * Static target of the Done button's click listener set in onCreate. The view argument is not
     * used.
     */
    private static final void onDoneClick(BindNetworkNormalActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.submitByMode();
    }

    private final void submitByMode() {
        if (this.internetAbnormal) {
            submitMeshConfig();
        } else {
            submitWanNetConfig();
        }
    }

    // Back navigation is disabled on this screen.
    @Override
    public void onBackPressed() {
    }

    private final void openInternetSettingSuccess() {
        Intent intent = getIntent();
        // The router parcel this screen received is passed on unchanged, or null if the intent had
        // none.
        Router router = intent == null ? null : (Router) intent.getParcelableExtra("extraRouter");
        Intent successIntent = new Intent(this, BindInternetSettingSuccessfulActivity.class);
        // The flag is forwarded as is. The Wi-Fi and admin values follow only when it is true,
        // under the same extra keys this screen read them from.
        successIntent.putExtra("extraInternetAbnormalUpperLayerActivity", this.internetAbnormal);
        if (this.internetAbnormal) {
            successIntent.putExtra("extraWifiName", this.wifiName);
            successIntent.putExtra("extraWifiPassword", this.wifiPassword);
            successIntent.putExtra("extraAdminPassword", this.adminPassword);
        }
        successIntent.putExtra("extraRouter", router);
        startActivity(successIntent);
    }

    private final void showWanNetInfo(MeshInfoWanNetResponse response) {
        WANNetInfo wanNetInfo = response.getWanNetInfo();
        if (wanNetInfo == null) {
            return;
        }
        View view = this.layoutBindInternetConfig;
        Intrinsics.checkNotNull(view);
        view.setVisibility(View.VISIBLE);
        // The label is chosen in this order: static first, then PPPoE, otherwise a third label. If
        // both checks were true, static would win.
        if (wanNetInfo.isStatic()) {
            TextView textView = this.textInternetSetting;
            Intrinsics.checkNotNull(textView);
            textView.setText(getText(R.string.trans0148));
        } else if (wanNetInfo.isPppoe()) {
            TextView textView = this.textInternetSetting;
            Intrinsics.checkNotNull(textView);
            textView.setText(getText(R.string.trans0144));
        } else {
            TextView textView = this.textInternetSetting;
            Intrinsics.checkNotNull(textView);
            textView.setText(getText(R.string.trans0146));
        }
        // Without address details, only the type label changes. IP, mask, gateway and DNS keep
        // their layout text.
        NetInfoResponse it = wanNetInfo.getNetInfoResponse();
        if (it == null) {
            return;
        }
        TextView ipView = this.textIp;
        Intrinsics.checkNotNull(ipView);
        ipView.setText(it.getIp());
        TextView maskView = this.textMask;
        Intrinsics.checkNotNull(maskView);
        maskView.setText(it.getMask());
        TextView gatewayView = this.textGateway;
        Intrinsics.checkNotNull(gatewayView);
        gatewayView.setText(it.getGateway());
        // Index 0 goes to the primary DNS label and index 1 to the optional one. For example, [a,
        // b, c] shows a and b and drops c, [a] leaves the optional label untouched, and an empty
        // array sets neither.
        if (it.getDns() != null) {
            String[] dns = it.getDns();
            Intrinsics.checkNotNull(dns);
            if (!(dns.length == 0)) {
                TextView dnsView = this.textDns;
                Intrinsics.checkNotNull(dnsView);
                String[] dnsForPrimary = it.getDns();
                Intrinsics.checkNotNull(dnsForPrimary);
                dnsView.setText(dnsForPrimary[0]);
                String[] dnsForLength = it.getDns();
                Intrinsics.checkNotNull(dnsForLength);
                if (dnsForLength.length > 1) {
                    TextView dnsOptionalView = this.textDnsOptional;
                    Intrinsics.checkNotNull(dnsOptionalView);
                    String[] dnsForOptional = it.getDns();
                    Intrinsics.checkNotNull(dnsForOptional);
                    dnsOptionalView.setText(dnsForOptional[1]);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_network_normal);
        getWindow().setStatusBarColor(0);
        this.textInternetSetting = (TextView) findViewById(R.id.text_internet_setting);
        this.textIp = (TextView) findViewById(R.id.text_ip);
        this.textMask = (TextView) findViewById(R.id.text_mask);
        this.textGateway = (TextView) findViewById(R.id.text_gateway);
        this.textDns = (TextView) findViewById(R.id.text_dns);
        this.textDnsOptional = (TextView) findViewById(R.id.text_dns_optional);
        this.layoutBindInternetConfig = findViewById(R.id.layout_bind_internet_config);
        findViewById(R.id.text_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                BindNetworkNormalActivity.onDoneClick(BindNetworkNormalActivity.this, view);
            }
        });
        Intent intent = getIntent();
        // A missing extra gives false, which selects the DHCP submit path.
        this.internetAbnormal = intent.getBooleanExtra("extraInternetAbnormalUpperLayerActivity", false);
        this.wifiName = intent.getStringExtra("extraWifiName");
        this.wifiPassword = intent.getStringExtra("extraWifiPassword");
        this.adminPassword = intent.getStringExtra("extraAdminPassword");
        // The fetch starts only here, once per creation, after the views it fills have been found.
        requestWanNetInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pending request is cancelled and its field nulled, so the in-flight guards let new
        // requests start afterwards.
        if (this.meshInfoRequest != null) {
            BaseRequest<?> request = this.meshInfoRequest;
            Intrinsics.checkNotNull(request);
            request.cancel();
            this.meshInfoRequest = null;
        }
        if (this.configRequest != null) {
            BaseRequest<?> request = this.configRequest;
            Intrinsics.checkNotNull(request);
            request.cancel();
            this.configRequest = null;
        }
        if (this.wanNetRequest != null) {
            BaseRequest<?> request = this.wanNetRequest;
            Intrinsics.checkNotNull(request);
            request.cancel();
            this.wanNetRequest = null;
        }
    }
}
