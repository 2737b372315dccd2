/*
 * Handles the server reply to a Wi-Fi config update sent from WifiSettingsActivity. On success it
 * stores the submitted ssid as the mesh SSID, opens the reboot countdown screen with the gateway
 * id, and finishes the settings activity. Cleanup runs the base cleanup and then dismisses the
 * activity's popup.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;

import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.prefs.UtilsManager;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class ConfigUpdateListener extends DefaultAuthVolleyListener<String> {
    final JSONObject jsonObj;
    final WifiSettingsActivity activity;

    ConfigUpdateListener(JSONObject jSONObject, WifiSettingsActivity wifiSettingsActivity) {
        super(wifiSettingsActivity, false);
        this.jsonObj = jSONObject;
        this.activity = wifiSettingsActivity;
    }

    @Override
    public void onSuccess(String str) {
        Intrinsics.checkNotNullParameter(str, "response");
        String optString = this.jsonObj.optString("ssid");
        UtilsManager.Companion.getInstance(this.activity).setMeshSsid(optString);
        // The countdown screen is started before finish so it opens as the settings screen closes.
        Intent intent = new Intent(this.activity, RebootCountDownPopupActivity.class);
        intent.putExtra("extraRouterSn", UtilsManager.Companion.getInstance(this.activity).getGatewayId());
        this.activity.startActivity(intent);
        this.activity.finish();
    }

    @Override
    public void cleanup() {
        super.cleanup();
        this.activity.dismissPopup();
    }
}
