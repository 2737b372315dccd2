/*
 * Shows the network settings menu: a work-mode row plus entries that open internet settings and
 * the VPN list. onCreate binds the views and draws the work mode cached in UtilsManager straight
 * away, then asks the server for the mesh's current mode. A successful answer overwrites both the
 * field and the cache, a failure falls back to the cached value, and the rows are then redrawn.
 * The work-mode row opens WorkModeActivity with request code 30, and the returned "extraWorkMode"
 * replaces the field. onStop cancels any held request and clears meshModeCall.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;

import com.laki.wifi.R;
import com.dalratra.dalratra.model.WorkModeResonse;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.MeshModeResponse;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.UtilsManager;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class NetworkSettingsActivity extends BaseActivity {
    /**
     * Comes from the cache, the server or WorkModeActivity. Only "bridge" in any letter case is
     * treated specially when drawing; any other value, null included, is shown as router mode.
     */
    private String workMode;
    private TextView workModeTextView;
    private View workModeLayout;
    private View routerModeConfigView;
    /**
     * Set when the mesh-mode request is issued and cleared only in onStop; while it is non-null,
     * requestMeshMode sends nothing new.
     */
    private Request<?> meshModeCall;

    private final void requestMeshMode() {
        String shownMeshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        if (meshModeCall == null) {
            TextView textView = workModeTextView;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mWorkModelTextView");
            }
            // The loading popup shown here is dismissed in the listener's cleanup.
            showLoadingPopup(textView);
            meshModeCall = Server.Companion.getInstance().meshModeGet(shownMeshId, new DefaultAuthVolleyListener<MeshModeResponse>(this, false) {
                @Override
                public void cleanup() {
                    // Dismisses the loading popup and redraws the rows from whatever workMode now
                    // holds.
                    super.cleanup();
                    NetworkSettingsActivity.this.dismissPopup();
                    NetworkSettingsActivity.this.updateWorkModeViews();
                }

                @Override
                public void onFailure(ErrorPrompt errorPrompt) {
                    Intrinsics.checkNotNullParameter(errorPrompt, "errorPrompt");
                    super.onFailure(errorPrompt);
                    // Both failure forms restore workMode from the UtilsManager cache, so the
                    // screen keeps the last known mode.
                    NetworkSettingsActivity.this.workMode = UtilsManager.Companion.getInstance(NetworkSettingsActivity.this).getWorkMode();
                }

                @Override
                public void onFailure(String errorMsg) {
                    Intrinsics.checkNotNullParameter(errorMsg, "errorMsg");
                    super.onFailure(errorMsg);
                    workMode = UtilsManager.Companion.getInstance(NetworkSettingsActivity.this).getWorkMode();
                }

                @Override
                public void onSuccess(MeshModeResponse meshModeResponse) {
                    Intrinsics.checkNotNullParameter(meshModeResponse, "response");
                    // A response without a work-mode part leaves both the field and the cache
                    // untouched.
                    if (meshModeResponse.getWorkModeResonse() != null) {
                        NetworkSettingsActivity NetworkSettingsActivity = NetworkSettingsActivity.this;
                        WorkModeResonse workModeResonse = meshModeResponse.getWorkModeResonse();
                        Intrinsics.checkNotNull(workModeResonse);
                        NetworkSettingsActivity.workMode = workModeResonse.getMode();
                        String mode = NetworkSettingsActivity.this.workMode;
                        // A null mode is cached as an empty string, which updateWorkModeViews then
                        // draws as router mode.
                        UtilsManager.Companion.getInstance(NetworkSettingsActivity.this).setWorkMode(mode == null ? "" : mode);
                    }
                }
            });
        }
    }

    private final void openInternetSettings() {
        startActivity(new Intent(this, InternetSettingActivity.class));
    }

    private final void openVpnList() {
        startActivity(new Intent(this, VpnListActivity.class));
    }

    private final void openWorkModeForResult() {
        Intent intent = new Intent(this, WorkModeActivity.class);
        intent.putExtra("extraWorkMode", this.workMode);
        // The current mode is passed along, and 30 is the request code that onActivityResult
        // matches.
        startActivityForResult(intent, 30);
    }

    /**
     * These static helpers back the click lambdas set in onCreate and receive the activity
     * explicitly.
     */
    private static final void onWorkModeClick(NetworkSettingsActivity networkSettingsActivity, View view) {
        Intrinsics.checkNotNullParameter(networkSettingsActivity, "this$0");
        networkSettingsActivity.openWorkModeForResult();
    }

    private static final void onInternetSettingClick(NetworkSettingsActivity networkSettingsActivity, View view) {
        Intrinsics.checkNotNullParameter(networkSettingsActivity, "this$0");
        networkSettingsActivity.openInternetSettings();
    }

    private static final void onVpnClick(NetworkSettingsActivity networkSettingsActivity, View view) {
        Intrinsics.checkNotNullParameter(networkSettingsActivity, "this$0");
        networkSettingsActivity.openVpnList();
    }

    /**
     * Always shows the work-mode row. "bridge" (case-insensitive) hides the router-mode config
     * block and shows trans0542; anything else shows the block and trans0541. For example,
     * "Bridge" hides the block, while null or "router" shows it.
     */
    private final void updateWorkModeViews() {
        View view = this.workModeLayout;
        TextView textView = null;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mWorkModeLayout");
        }
        view.setVisibility(View.VISIBLE);
        if (StringsKt.equals("bridge", this.workMode, true)) {
            View view2 = this.routerModeConfigView;
            if (view2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRouterModeConfigView");
            }
            view2.setVisibility(View.GONE);
            TextView textView2 = this.workModeTextView;
            if (textView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mWorkModelTextView");
            } else {
                textView = textView2;
            }
            textView.setText(getString(R.string.trans0542));
            return;
        }
        View view3 = this.routerModeConfigView;
        if (view3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRouterModeConfigView");
        }
        view3.setVisibility(View.VISIBLE);
        TextView textView3 = this.workModeTextView;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mWorkModelTextView");
        } else {
            textView = textView3;
        }
        textView.setText(getString(R.string.trans0541));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled WorkModeActivity leaves the current mode as it is.
        if (Activity.RESULT_OK == resultCode) {
            // A result without data is ignored. A null extra is stored as it is and then drawn as
            // router mode.
            if (requestCode == 30 && data != null) {
                this.workMode = data.getStringExtra("extraWorkMode");
                updateWorkModeViews();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_network_settings);
        View findViewById = findViewById(R.id.layout_router_mode_config);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.layout_router_mode_config)");
        this.routerModeConfigView = findViewById;
        View findViewById2 = findViewById(R.id.text_work_mode);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.text_work_mode)");
        this.workModeTextView = (TextView) findViewById2;
        View findViewById3 = findViewById(R.id.layout_work_mode);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.layout_work_mode)");
        this.workModeLayout = findViewById3;
        if (findViewById3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mWorkModeLayout");
        }
        final NetworkSettingsActivity networkSettingsActivity = this;
        findViewById3.setOnClickListener(view -> onWorkModeClick(networkSettingsActivity, view));
        View findViewById4 = findViewById(R.id.layout_internet_setting);
        findViewById4.setOnClickListener(view -> onInternetSettingClick(networkSettingsActivity, view));
        View findViewById5 = findViewById(R.id.layout_vpn);
        findViewById5.setOnClickListener(view -> onVpnClick(networkSettingsActivity, view));
        // The cached mode is drawn before the request is sent, so the row has content while the
        // request runs.
        this.workMode = UtilsManager.Companion.getInstance(this).getWorkMode();
        updateWorkModeViews();
        requestMeshMode();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the field after cancelling lets a later requestMeshMode call send a new
        // request.
        if (this.meshModeCall != null) {
            Request<?> request = this.meshModeCall;
            Intrinsics.checkNotNull(request);
            request.cancel();
            meshModeCall = null;
        }
    }
}
