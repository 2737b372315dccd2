/*
 * Lets the user switch a mesh device's website restriction between "free" and "blacklist", and
 * reach the blacklist editor. onCreate reads the device MAC and the current mode from intent
 * extras and marks the matching row. Tapping a row sends a mode update for the shown mesh. On
 * success the local mode and check marks change, and a switch to blacklist also opens the editor.
 * At most one update request is kept in pendingRequest, and onStop cancels it.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.laki.wifi.R;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.Server;

public final class ParentControlActivity extends TitleBarActivity {
    private ImageView mNoRestrictionImageView;
    private ImageView mBlackListImageView;

    private String deviceMacId;
    private String websiteRestrictionMode;
    /**
     * The in-flight mode update; while it is non-null, new updates return early until the
     * listener's cleanup clears it.
     */
    private BaseRequest<?> pendingRequest;

    private void selectNoRestriction() {
        if (!"free".equalsIgnoreCase(websiteRestrictionMode)) {
            updateWebsiteMode("free");
        }
    }

    /**
     * Tapping blacklist when it is already the mode skips the server and just opens the editor,
     * while tapping free when already free does nothing.
     */
    private void selectBlackList() {
        if (!"blacklist".equalsIgnoreCase(websiteRestrictionMode)) {
            updateWebsiteMode("blacklist");
        } else {
            openBlackList();
        }
    }

    private void onEnterClicked() {
        openBlackList();
    }

    private void openBlackList() {
        Intent intent = new Intent(this, ParentControlBlackListActivity.class);
        // The editor reads this same extra key, so it works on this device.
        intent.putExtra("extraDeviceMacId", deviceMacId);
        startActivity(intent);
    }

    private void updateWebsiteMode(final String mode) {
        showLoadingPopup(mBlackListImageView);
        if (pendingRequest != null) {
            return;
        }
        String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();

        // A missing MAC is sent as an empty string rather than null.
        pendingRequest = (BaseRequest<?>) Server.Companion.getInstance().meshDeviceParentControlModeUpdate(
                meshId, deviceMacId == null ? "" : deviceMacId, mode,
                new DefaultAuthVolleyListener<String>(this) {
                    @Override
                    public void onSuccess(String response) {
                        dismissPopup();
                        // The mode changes locally only after the server accepts it, so a failed
                        // request leaves the old check mark in place.
                        websiteRestrictionMode = mode;
                        updateModeViews(websiteRestrictionMode);
                        if ("blacklist".equals(mode)) {
                            openBlackList();
                        }
                    }
                    @Override
                    public void cleanup() {
                        super.cleanup();
                        dismissPopup();
                        // Clearing the field here lets the next tap send a new request, whether
                        // this one succeeded or failed.
                        pendingRequest = null;
                    }
                });
    }

    /**
     * Any other value, including null, leaves both check images as the layout set them.
     */
    private void updateModeViews(String websiteRestrictionMode) {
        if ("free".equals(websiteRestrictionMode)) {
            mNoRestrictionImageView.setVisibility(View.VISIBLE);
            mBlackListImageView.setVisibility(View.INVISIBLE);

        } else if ("blacklist".equals(websiteRestrictionMode)) {
            mNoRestrictionImageView.setVisibility(View.INVISIBLE);
            mBlackListImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dalratra_activity_parent_control);

        mNoRestrictionImageView = findViewById(R.id.image_no_restriction);
        mBlackListImageView = findViewById(R.id.image_black_list);

        findViewById(R.id.layout_no_restriction).setOnClickListener(v -> selectNoRestriction());

        findViewById(R.id.layout_black_list).setOnClickListener(v -> selectBlackList());

        findViewById(R.id.image_enter).setOnClickListener(v -> onEnterClicked());

        Intent intent = getIntent();
        deviceMacId = intent.getStringExtra("extraDeviceMacId");
        websiteRestrictionMode = intent.getStringExtra("extraWebsiteRestrictionMode");
        updateModeViews(websiteRestrictionMode);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }
}
