/*
 * Shows the details of one mesh node parsed from a JSON extra and lets the user rename, reboot or
 * delete it, or open its list of connected devices. onCreate binds the views and click handlers,
 * reads the node and its link state from the launching intent, then calls refreshViews to pick the
 * image, the online or offline state and the visible rows. Reboot and delete each go through a
 * confirmation dialog, build a JSON body and send it through Server while a loading popup shows;
 * each listener's cleanup dismisses that popup. The rename and device-list screens report back
 * through onActivityResult, and a changed name is returned to the caller as this activity's result
 * on back or home.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.feature.ModelFeatures;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.Router;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.view.CenterPopupDialog;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NodeRouterDetailActivity extends TitleBarActivity {

    private ImageView mImageNodeType;

    private TextView mOnlineStatusTextView;

    private TextView mOfflineStatusTextView;

    private ImageView mOfflineHelpView;

    private TextView mNameTextView;

    private ImageView mNameEditImageView;

    private TextView mSnTextView;

    private TextView mModelTextView;

    private TextView mVersionCodeTextView;

    private TextView mRebootView;

    private TextView mDeleteView;

    private View mDeviceCountDivider;

    private View mDeviceCountLayout;

    private TextView mDeviceCountTextView;

    /**
     * Node parsed from the "extraRouterResponse" JSON in onCreate; every later method reads it and
     * assumes it is non-null once onCreate has passed its checks.
     */
    private Router router;

    /**
     * Request that onStop cancels and clears if one is held here.
     */
    private BaseRequest<?> request;

    /**
     * Set only after a non-empty alias comes back from the rename screen; it makes back and home
     * return the new name instead of closing plainly.
     */
    private boolean nameChanged;

    /**
     * Read from "extraLinkWithGateway" and defaults to Integer.MIN_VALUE, so a missing extra
     * counts as a negative link state in setOnlineUi.
     */
    private int linkState;

    /**
     * Builds a body such as {"mesh_id":"m1","node_ids":["SN1"]}, with the single serial number
     * wrapped in an array. A JSONException is only printed, and whatever was built so far is still
     * returned.
     */
    private String buildRebootRequest(String meshId, String  sno) {
        JSONObject object = new JSONObject();
        try {
            object.put("mesh_id", meshId);
            JSONArray array = new JSONArray();
            array.put(sno);
            object.put("node_ids", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Falls back to the shown mesh id only when the node's id is null; a blank id does not trigger
     * the fallback and instead stops the delete at the guard below.
     */
    private void deleteNode() {
        String meshId = router.getMeshId();
        if (meshId == null) {
            meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        }

        String sno = router.getSn();

        // buildDeleteRequest reads both radio MACs, so the request is skipped entirely unless the
        // serial number and both MACs are present.
        if (meshId == null || StringsKt.isBlank(meshId) || sno == null || router.getMac() == null || router.getMac().getWlan0Mac() == null|| router.getMac().getWlan1Mac() == null) {
            return;
        }

        showLoadingPopup(mNameTextView);
        // On success the caller receives the serial number and a deleted flag, and this screen
        // closes. Whatever the outcome, cleanup removes the loading popup.
        Server.Companion.getInstance().meshNodeDelete(buildDeleteRequest(router, meshId), new DefaultAuthVolleyListener<String>(this, false) {
            @Override
            public void onSuccess(String response) {
                Intent intent = new Intent();
                intent.putExtra("extraRouterId", router.getSn());
                intent.putExtra("extraRouterDeleted", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void cleanup() {
                super.cleanup();
                dismissPopup();
            }
        });
    }

    /**
     * Produces {"mesh_id":..,"node":{"sn":..,"mac":{"2.4G":..,"5G":..}}}. It relies on deleteNode
     * having already checked that getMac() is non-null.
     */
    private String buildDeleteRequest(Router router, String meshId) {
        JSONObject object = new JSONObject();
        JSONObject nodeObject = new JSONObject();
        JSONObject macObject = new JSONObject();
        try {
            object.put("mesh_id", meshId);

            nodeObject.put("sn", router.getSn());

            // wlan1 carries the 2.4G MAC, wlan0 the 5G one
            macObject.put("2.4G", router.getMac().getWlan1Mac());
            macObject.put("5G", router.getMac().getWlan0Mac());
            nodeObject.put("mac", macObject);

            object.put("node", nodeObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    private void refreshViews() {
        // The device type is derived from the serial number, and it chooses both the large image
        // here and the model text shown below.
        String type = NetworkUtils2.INSTANCE.getDeviceType(this.router.getSn());
        if (Intrinsics.areEqual(type, "M6")) {
            mImageNodeType.setImageDrawable(getDrawable(R.drawable.dalratra_mesh_node_m6_large));
        } else if (Intrinsics.areEqual(type, "Bee")) {
            mImageNodeType.setImageDrawable(getDrawable(R.drawable.dalratra_mesh_node_bee_large));
        } else {
            // Any type other than "M6" or "Bee", including null, gets the m2 image.
            mImageNodeType.setImageDrawable(getDrawable(R.drawable.dalratra_mesh_node_m2_large));
        }

        if (router.isOnline()) {
            setOnlineUi();
        } else {
            setOfflineUi();
        }

        // With no serial number only the label is shown; otherwise it reads "label: SN".
        mSnTextView.setText(router.getSn() == null ? getText(R.string.trans0252) : String.valueOf(getText(R.string.trans0252)) + ": " + router.getSn());
        mNameTextView.setText(NetworkUtils2.INSTANCE.buildDefaultSsid(router.getName(), router.getSn(), type));
        mDeleteView.setEnabled(true);

        mModelTextView.setText(type);
        // The model text is still filled in, but its row and divider are hidden.
        findViewById(R.id.layout_model).setVisibility(View.GONE);
        findViewById(R.id.divider_model).setVisibility(View.GONE);

        mVersionCodeTextView.setText(router.getVersion() == null || router.getVersion().getCurVersion() == null ? "" : router.getVersion().getCurVersion());

        // The connected-device row appears only when all three conditions hold: the model supports
        // "access device", the node is online and it has a station list. Otherwise the row and its
        // divider are hidden.
        if (!ModelFeatures.INSTANCE.isFeatureSupported(router == null ? null : router.getSn(), "access device") || !router.isOnline() || router.getStations() == null) {
            mDeviceCountDivider.setVisibility(View.GONE);
            mDeviceCountLayout.setVisibility(View.GONE);
            return;
        }

        mDeviceCountDivider.setVisibility(View.VISIBLE);
        mDeviceCountLayout.setVisibility(View.VISIBLE);
        mDeviceCountTextView.setText(String.valueOf(router.getStations().size()));
    }

    private void openConnectedDevices() {
        Intent intent = new Intent(this, ConnectedDeviceActivity.class);
        intent.putExtra("extraRouter", router);
        // Request code 50 is matched in onActivityResult to update the device count.
        startActivityForResult(intent, 50);
    }

    private void showDeleteDialog() {
        CenterPopupDialog dialog = new CenterPopupDialog(this, null, R.drawable.img_warning, null, getText(R.string.trans0218).toString(), getString(R.string.trans0203), getString(R.string.trans0025), false);
        // The dialog is captured so the click handler can dismiss it before starting the delete.
        dialog.setPositiveClickListener(view -> onDeleteConfirmed(dialog, this, view));
        dialog.show();
    }

    /**
     * Receives the activity explicitly so it can dismiss the dialog and then run deleteNode.
     */
    private static final void onDeleteConfirmed(CenterPopupDialog dialog, NodeRouterDetailActivity this$0, View view) {
        dialog.dismiss();
        this$0.deleteNode();
    }

    private void openRenameDevice() {
        Intent intent = new Intent(this, RenameDeviceActivity.class);
        intent.putExtra("extraDevice", router);
        // Request code 12 is matched in onActivityResult to apply the new alias.
        startActivityForResult(intent, 12);
    }

    private void showOfflineHelp() {
        // Nothing happens unless the node reports itself offline.
        if (router != null && router.isOffline()) {
            // The message is three numbered lines joined with "\n" ("1.…\n2.…\n3.…"), which is why
            // the gravity is set to START afterwards.
            CenterPopupDialog offlineHelpDialog = new CenterPopupDialog(this, getText(R.string.trans0219).toString(), null, null, "1." + getString(R.string.trans0215) + "\n2." + getString(R.string.trans0216) + "\n3." + getString(R.string.trans0217),
                    getString(R.string.trans0211), null, false);
            offlineHelpDialog.setPositiveClickListener(view -> dismissOfflineHelp(offlineHelpDialog, view));
            offlineHelpDialog.show();
            // Text color and gravity are adjusted after show().
            offlineHelpDialog.setPositiveTextColor(null);
            offlineHelpDialog.setMessageGravity(Gravity.START);
        }
    }

    private static final void dismissOfflineHelp(CenterPopupDialog dialog, View view) {
        dialog.dismiss();
    }

    private void showRebootDialog() {
        CenterPopupDialog dialog = new CenterPopupDialog(this, null, R.drawable.img_warning, null, getText(R.string.trans0121).toString(), getString(R.string.trans0122), getString(R.string.trans0025), false);
        dialog.setPositiveClickListener(view -> onRebootConfirmed(dialog, this, view));
        dialog.show();
    }

    private static final void onRebootConfirmed(CenterPopupDialog dialog, NodeRouterDetailActivity this$0, View view) {
        dialog.dismiss();
        this$0.reboot();
    }

    private static final void onNameEditClick(NodeRouterDetailActivity this$0, View view) {
        this$0.openRenameDevice();
    }

    private static final void onDeleteClick(NodeRouterDetailActivity this$0, View view) {
        this$0.showDeleteDialog();
    }

    private static final void onRebootClick(NodeRouterDetailActivity this$0, View view) {
        this$0.showRebootDialog();
    }

    private static final void onOfflineHelpClick(NodeRouterDetailActivity this$0, View view) {
        this$0.showOfflineHelp();
    }

    private static final void onDeviceCountClick(NodeRouterDetailActivity this$0, View view) {
        this$0.openConnectedDevices();
    }

    /**
     * The mesh id falls back to the shown mesh id when it is null or blank. Unlike deleteNode,
     * there is no check after the fallback, so only a null serial number stops the reboot.
     */
    private void reboot() {
        String meshId = router.getMeshId();
        if (meshId == null) {
            // Null becomes "" so the StringsKt.isBlank check below sees a string and can choose the
            // shown-mesh fallback.
            meshId = "";
        }
        if (StringsKt.isBlank(meshId)) {
            meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        }

        String snoL = router.getSn();
        if (snoL == null) {
            return;
        }

        // The loading popup is anchored to the serial number view, while deleteNode anchors it to
        // the name view.
        showLoadingPopup(mSnTextView);
        // On success this screen stays open and starts a countdown screen, passing a 30000 delay.
        // M6 nodes also get a 90000L reboot time; other types send no such extra.
        Server.Companion.getInstance().meshNodeReboot(buildRebootRequest(meshId, snoL), new DefaultAuthVolleyListener<String>(this, false) {
            @Override
            public void onSuccess(String response) {
                Intent intent = new Intent(NodeRouterDetailActivity.this, RebootCountDownPopupActivity.class);
                intent.putExtra("extraRouterSn", router.getSn());
                intent.putExtra("extraRebootDelayTime", 30000);

                if (Intrinsics.areEqual(NetworkUtils2.INSTANCE.getDeviceType(router.getSn()), "M6")) {
                    intent.putExtra("extraRebootTime", 90000L);
                }

                startActivity(intent);
            }

            @Override
            public void cleanup() {
                super.cleanup();
                dismissPopup();
            }
        });
    }
    private void setOfflineUi() {
        mOnlineStatusTextView.setVisibility(View.GONE);
        mOfflineHelpView.setVisibility(View.VISIBLE);
        mOfflineStatusTextView.setVisibility(View.VISIBLE);

        // The selected state lets the node image show its offline look; renaming and rebooting are
        // disabled while the node is offline.
        mImageNodeType.setSelected(true);

        mNameEditImageView.setAlpha(0.5f);
        mNameEditImageView.setEnabled(false);

        mRebootView.setEnabled(false);
    }

    private void setOnlineUi() {
        mOnlineStatusTextView.setVisibility(View.VISIBLE);
        // A linkState of 0 or more picks the first text and the green color. A negative value,
        // including the MIN_VALUE default, picks the second text and orange.
        mOnlineStatusTextView.setText(getString(linkState >= 0 ? R.string.trans0193 : R.string.trans0196));
        mOnlineStatusTextView.setTextColor(androidx.core.content.ContextCompat.getColor(this, linkState >= 0 ? R.color.green_light : R.color.orange_light));
        mOfflineHelpView.setVisibility(View.INVISIBLE);
        mOfflineStatusTextView.setVisibility(View.INVISIBLE);

        mImageNodeType.setActivated(linkState >= 0);

        mNameEditImageView.setAlpha(1f);
        mNameEditImageView.setEnabled(true);

        mRebootView.setEnabled(true);
    }

    /**
     * Hands the caller the serial number, an update flag and the current name, then closes. Back
     * and home route here whenever nameChanged is set.
     */
    private void returnRenameResult() {
        Intent intent = new Intent();
        intent.putExtra("extraRouterId", router.getSn());
        intent.putExtra("extraRouterUpdateAlias", true);
        intent.putExtra("extraRouterAlias", router.getName());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onHomeClick() {
        if (nameChanged) {
            returnRenameResult();
        } else {
            super.onHomeClick();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String str;
        if (RESULT_OK == resultCode) {
            // Code 12 comes from openRenameDevice. The alias is applied only when
            // StringUtils.isEmpty(name) is false.
            if (requestCode == 12) {
                String name = data.getStringExtra("extraRouterAlias");
                // An empty or null alias leaves the name, the flag and the router unchanged.
                if (!org.apache.commons.lang3.StringUtils.isEmpty(name)) {
                    mNameTextView.setText(name);
                    nameChanged = true;
                    router.setName(name);
                }
            } else if (requestCode == 50) {
                // If no list comes back, the count text is set to null and so is cleared, not left
                // at its old value.
                List<?> stations = data == null ? null : data.getParcelableArrayListExtra("extraDeviceList");
                TextView textView = mDeviceCountTextView;
                if (stations != null) {
                    str = String.valueOf(stations.size()).toString();
                } else {
                    str = null;
                }
                textView.setText(str);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (nameChanged) {
            returnRenameResult();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dalratra_activity_node_router_detail);

        mImageNodeType = findViewById(R.id.image_node_type);

        mOnlineStatusTextView = findViewById(R.id.text_online_status);
        mOfflineStatusTextView = findViewById(R.id.text_offline_status);
        mOfflineHelpView = findViewById(R.id.image_offline_help);

        mNameTextView = findViewById(R.id.device_name);
        mNameEditImageView = findViewById(R.id.image_name_edit);

        mSnTextView = findViewById(R.id.text_sn);

        mModelTextView = findViewById(R.id.text_model);

        mVersionCodeTextView = findViewById(R.id.text_version_code);

        mRebootView = findViewById(R.id.text_reboot);

        mDeleteView = findViewById(R.id.text_delete);

        mDeviceCountDivider = findViewById(R.id.divider_device_count);
        mDeviceCountLayout = findViewById(R.id.layout_device_count);
        mDeviceCountTextView = findViewById(R.id.text_device_count);

        // Each click goes to a static helper that receives this activity; the name-edit and reboot
        // views can be disabled by setOfflineUi.
        mNameEditImageView.setOnClickListener(view -> onNameEditClick(this, view));
        mDeleteView.setOnClickListener(view -> onDeleteClick(this, view));
        mRebootView.setOnClickListener(view -> onRebootClick(this, view));
        mOfflineHelpView.setOnClickListener(view -> onOfflineHelpClick(this, view));
        mDeviceCountLayout.setOnClickListener(view -> onDeviceCountClick(this, view));

        Intent intent = getIntent();
        String jsonData = intent.getStringExtra("extraRouterResponse");
        // Without the node JSON there is nothing to show, so the screen closes before any view is
        // filled in.
        if (jsonData == null) {
            finish();
            return;
        }

        // Read before the router is parsed so that setOnlineUi, called from refreshViews, sees it.
        linkState = intent.getIntExtra("extraLinkWithGateway", Integer.MIN_VALUE);

        router = GsonUtils.INSTANCE.gson().fromJson(jsonData, Router.class);
        // A parse that yields null also closes the screen, so refreshViews runs only with a
        // non-null router.
        if (router == null) {
            finish();
            return;
        }

        refreshViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the field after cancel keeps a second onStop from cancelling the same request
        // again.
        if (request != null) {
            request.cancel();
            request = null;
        }
    }
}
