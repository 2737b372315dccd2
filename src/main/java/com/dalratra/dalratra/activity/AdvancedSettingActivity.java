/*
 * Shows a menu of advanced router settings, each row opening its own settings screen with a plain
 * intent. Every click listener is a lambda calling a static helper, which calls the matching
 * private open method on the activity. The UPnP row is wired like the others but is shown only
 * when the feature check reports "UPnP" support for the stored gateway id; otherwise it is hidden
 * with GONE.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.laki.wifi.R;
import com.dalratra.dalratra.feature.ModelFeatures;
import com.dalratra.dalratra.prefs.UtilsManager;

public final class AdvancedSettingActivity extends TitleBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_setting);

        findViewById(R.id.layout_ddns).setOnClickListener((v) -> onDdnsClick(this, v));
        findViewById(R.id.layout_dhcp).setOnClickListener((v) -> onDhcpClick(this, v));
        findViewById(R.id.layout_mac_ip).setOnClickListener((v) -> onMacIpClick(this, v));
        findViewById(R.id.layout_dmz).setOnClickListener((v) -> onDmzClick(this, v));
        // The MAC-address row opens WanMacUpdateActivity, while the mac-ip row opens
        // MacIpBindActivity.
        findViewById(R.id.layout_mac_address).setOnClickListener((v) -> onMacAddressClick(this, v));
        findViewById(R.id.layout_port_forward).setOnClickListener((v) -> onPortForwardClick(this, v));

        View upnpView = findViewById(R.id.layout_upnp);
        upnpView.setOnClickListener((v) -> onUpnpClick(this, v));

        String gatewayId = UtilsManager.Companion.getInstance(this).getGatewayId();
        // GONE rather than INVISIBLE, so an unsupported row takes no space in the layout.
        upnpView.setVisibility(ModelFeatures.INSTANCE.isFeatureSupported(gatewayId,
                "UPnP") ? View.VISIBLE : View.GONE);
    }

    /**
     * Each open method starts its target screen with no extras.
     */
    private void openDdns() {
        startActivity(new Intent(this, DdnsActivity.class));
    }

    private void openDhcp() {
        startActivity(new Intent(this, DhcpServiceActivity.class));
    }

    private void openDmz() {
        startActivity(new Intent(this, DmzActivity.class));
    }

    private void openWanMac() {
        startActivity(new Intent(this, WanMacUpdateActivity.class));
    }

    private void openMacIpBind() {
        startActivity(new Intent(this, MacIpBindActivity.class));
    }

    private void openPortForward() {
        startActivity(new Intent(this, PortForwardActivity.class));
    }

    private void openUpnp() {
        startActivity(new Intent(this, UpnpActivity.class));
    }

    /**
     * Static bridges for the lambdas: each takes the activity and the clicked view and forwards to
     * one open method.
     */
    private static void onDdnsClick(AdvancedSettingActivity activity, View view){
        activity.openDdns();
    }

    private static void onDhcpClick(AdvancedSettingActivity activity, View view){
        activity.openDhcp();
    }

    private static void onMacIpClick(AdvancedSettingActivity activity, View view){
        activity.openMacIpBind();
    }

    private static void onDmzClick(AdvancedSettingActivity activity, View view){
        activity.openDmz();
    }

    private static void onMacAddressClick(AdvancedSettingActivity activity, View view){
        activity.openWanMac();
    }

    private static void onPortForwardClick(AdvancedSettingActivity activity, View view){
        activity.openPortForward();
    }

    private static void onUpnpClick(AdvancedSettingActivity activity, View view){
        activity.openUpnp();
    }
}
