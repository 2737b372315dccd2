/*
 * Lists the mesh nodes whose firmware has a newer version available, lets the user choose which
 * ones to upgrade, and sends one upgrade request for the chosen nodes. Each resume fetches the
 * firmware list for the shown mesh and keeps only entries whose latest version is higher than the
 * installed one. That list goes to the adapter, and when several nodes need updates and the
 * gateway is among them, a dialog preselects other nodes. Row taps toggle selection and enable or
 * disable the upgrade button. Confirming posts the selected serials, saves them to the firmware
 * store, broadcasts an upgrading status and closes the screen. The two request fields allow at
 * most one fetch and one upgrade in flight; listener cleanup clears them and onStop cancels them.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.laki.wifi.R;
import com.dalratra.dalratra.adapter.FirmwareListAdapter;
import com.dalratra.dalratra.feature.ModelFeatures;
import com.dalratra.dalratra.listener.IntegerCallback;
import com.dalratra.dalratra.model.response.Firmware;
import com.dalratra.dalratra.model.response.MeshFirmwareListResponse;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.FirmwareStore;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.view.CenterPopupDialog;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FirmwareUpgradeActivity extends TitleBarActivity implements IntegerCallback, AdapterView.OnItemClickListener {
    /**
     * Assigned in onCreate through setRoutersListView; read through getRoutersListView, which
     * throws if it is still unset.
     */
    public ListView routersListView;
    private TextView topHintTextView;
    private ViewGroup firmwareUpdateLayout;
    private FirmwareListAdapter adapter;
    private String meshId;
    private View doneView;
    /**
     * Non-null only while a firmware-list fetch is in flight, so requestFirmwareList does not
     * start a second one.
     */
    private Request<?> firmwareRequest;
    /**
     * Non-null only while an upgrade request is in flight, so upgradeAllNodes does not send a
     * duplicate.
     */
    private Request<?> upgradeRequest;
    /**
     * Nodes needing an upgrade from the last successful fetch. It is null until a response carries
     * a firmware list, then it is reused and cleared on each later fetch.
     */
    private ArrayList<Firmware> firmwares;

    // A missing current version counts as older than any known latest version.
    private final boolean isNewerVersion(String latestVersion, String currentVersion) {
        // An empty or null latest version returns false. Both strings are trimmed and compared as
        // versions rather than as text, so "1.10" against "1.9" returns true.
        if (!(latestVersion == null || latestVersion.length() == 0)) {
            if (!(currentVersion == null || currentVersion.length() == 0)) {
                io.github.g00fy2.versioncompare.Version latest = new io.github.g00fy2.versioncompare.Version(latestVersion.trim());
                io.github.g00fy2.versioncompare.Version current = new io.github.g00fy2.versioncompare.Version(currentVersion.trim());
                return latest.isHigherThan(current);
            }
            return true;
        }
        return false;
    }

    /**
     * Builds the upgrade body {"mesh_id": ..., "node_ids": [serial, ...]} from the adapter's
     * current selection. If a JSONException is thrown, the object is returned as far as it was
     * filled. The adapter and its selection must be non-null or checkNotNull throws.
     */
    private final String buildNodeIdsJson() {
        JSONObject json = new JSONObject();
        JSONArray selectedNodeIds = new JSONArray();
        try {
            json.put("mesh_id", this.meshId);
            FirmwareListAdapter listAdapter = this.adapter;
            Intrinsics.checkNotNull(listAdapter);
            List<Firmware> selectedFirmwares = listAdapter.getSelectedFirmwares();
            Intrinsics.checkNotNull(selectedFirmwares);
            Iterator iterator = selectedFirmwares.iterator();

            while (iterator.hasNext()) {
                Firmware firmware = (Firmware) iterator.next();
                selectedNodeIds.put(firmware.getSn());
            }

            json.put("node_ids", selectedNodeIds);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        String result = json.toString();
        Intrinsics.checkNotNullExpressionValue(result, "obj.toString()");
        return result;
    }

    private final void requestFirmwareList() {
        // The loading popup is dismissed by the in-flight request's cleanup, or directly below
        // when no mesh id is known.
        this.showLoadingPopup(this.getRoutersListView());
        if (this.firmwareRequest != null) {
            return;
        }

        if (this.meshId != null) {

            String requestMeshId = this.meshId;
            if (requestMeshId == null) {
                requestMeshId = "";
            }

            this.firmwareRequest = Server.Companion.getInstance().meshFirmwareGet(requestMeshId, new DefaultAuthVolleyListener<MeshFirmwareListResponse>(this, false) {
                @Override
                public void onSuccess(MeshFirmwareListResponse response) {
                    Intrinsics.checkNotNullParameter(response, "response");
                    if (response.getFirmwares() != null) {
                        // The list is created once and then cleared, so results from earlier
                        // resumes do not pile up.
                        if (FirmwareUpgradeActivity.this.firmwares == null) {
                            FirmwareUpgradeActivity.this.firmwares = new ArrayList<Firmware>();
                        }
                        ArrayList localFirmwares = FirmwareUpgradeActivity.this.firmwares;
                        Intrinsics.checkNotNull(localFirmwares);
                        localFirmwares.clear();

                        for (Firmware firmware : response.getFirmwares()) {
                            // Entries without a latest version are dropped, and so are entries
                            // whose latest version is not higher than the installed one.
                            if (firmware.getLatestVersion() != null && isNewerVersion(firmware.getLatestVersion(), firmware.getVersion())) {
                                ArrayList firmwares = FirmwareUpgradeActivity.this.firmwares;
                                Intrinsics.checkNotNull(firmwares);
                                firmwares.add(firmware);
                            }
                        }
                        ArrayList firmwares = FirmwareUpgradeActivity.this.firmwares;
                        Intrinsics.checkNotNull(firmwares);
                        // The adapter gets the list only when at least one node needs an upgrade.
                        // The confirm dialog is built first; its selection helpers only run later,
                        // on a button click.
                        if (firmwares.size() > 0) {
                            ArrayList<Firmware> firmwareList = FirmwareUpgradeActivity.this.firmwares;
                            Intrinsics.checkNotNull(firmwareList);
                            FirmwareUpgradeActivity.this.showUpgradeConfirmDialog(firmwareList);
                            FirmwareListAdapter listAdapter = FirmwareUpgradeActivity.this.adapter;
                            Intrinsics.checkNotNull(listAdapter);
                            listAdapter.setFirmwares(FirmwareUpgradeActivity.this.firmwares);
                        }

                        // Reports success code 0, so onItemSelected chooses between the list and
                        // the empty view from the adapter's row count. A response without a
                        // firmware list skips this call.
                        onItemSelected(0);
                    }
                }

                @Override
                public void cleanup() {
                    super.cleanup();
                    // Clearing the field lets the next requestFirmwareList start a new fetch.
                    FirmwareUpgradeActivity.this.firmwareRequest = null;
                    ListView routersView = FirmwareUpgradeActivity.this.getRoutersListView();
                    // The dismissal is posted to the list view, so it runs on the UI thread's
                    // message queue.
                    routersView.post(() -> FirmwareUpgradeActivity.this.dismissPopup());
                }

                @Override
                public void onFailure(ErrorPrompt errorPrompt) {
                    Intrinsics.checkNotNullParameter(errorPrompt, "errorPrompt");
                    super.onFailure(errorPrompt);
                    // The error code is passed on, and any code other than 0 shows the network
                    // error view.
                    onItemSelected(errorPrompt.getErrorCode());
                }
            });
        } else {
            this.dismissPopup();
        }
    }

    /**
     * Confirmation before upgrading. The positive button closes the dialog, then starts
     * upgradeAllNodes.
     */
    private final void showUpgradeAllDialog() {
        String message = this.getString(R.string.trans0213);
        String positiveText = this.getString(R.string.trans0225);
        CenterPopupDialog dialog = new CenterPopupDialog(this, null, null, null, message, positiveText, null, true);
        dialog.setPositiveClickListener(v -> {
            dialog.dismiss();
            this.upgradeAllNodes();
        });
        dialog.show();
        dialog.setPositiveTextColor(null);
    }

    /**
     * A request is sent only when no upgrade is pending, at least one node is selected and a mesh
     * id is known.
     */
    private final void upgradeAllNodes() {
        this.showLoadingPopup(this.getRoutersListView());
        if (this.upgradeRequest == null) {
            FirmwareListAdapter listAdapter = this.adapter;
            Intrinsics.checkNotNull(listAdapter);
            List<Firmware> selectedFirmwares = listAdapter.getSelectedFirmwares();
            Intrinsics.checkNotNull(selectedFirmwares);
            if (!selectedFirmwares.isEmpty() && this.meshId != null) {
                this.upgradeRequest = Server.Companion.getInstance().meshNodeUpgrade(this.buildNodeIdsJson(), new DefaultAuthVolleyListener<String>(this, false) {
                    @Override
                    public void onSuccess(String response) {
                        Intrinsics.checkNotNullParameter(response, "response");
                        // Persisting runs before finishing because it reads the adapter's
                        // selection.
                        FirmwareUpgradeActivity.this.persistUpgradedNodes();
                        FirmwareUpgradeActivity.this.broadcastUpgradingAndFinish();
                    }

                    @Override
                    public void cleanup() {
                        super.cleanup();
                        FirmwareUpgradeActivity.this.upgradeRequest = null;
                        ListView routersView = FirmwareUpgradeActivity.this.getRoutersListView();
                        routersView.post(() -> FirmwareUpgradeActivity.this.dismissPopup());
                    }
                });
            }
        }
    }

    /**
     * Saves the selected nodes under the shown mesh id, read fresh from UtilsManager rather than
     * from the meshId field. A null selection is saved as an empty list.
     */
    private final void persistUpgradedNodes() {
        String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        FirmwareListAdapter listAdapter = this.adapter;
        Intrinsics.checkNotNull(listAdapter);
        List<Firmware> selectedFirmwares = listAdapter.getSelectedFirmwares();
        FirmwareStore.INSTANCE.saveFirmwareList(meshId, selectedFirmwares == null ? CollectionsKt.<Firmware>emptyList() : selectedFirmwares);
    }

    // Preselects every node except the gateway.
    private final void selectAllOtherNodes() {
        List selectedFirmwares = new ArrayList();
        if (this.firmwares != null) {
            ArrayList localFirmwares = this.firmwares;
            Intrinsics.checkNotNull(localFirmwares);
            // With fewer than two nodes nothing is preselected, and the adapter below is still
            // given an empty selection.
            if (localFirmwares.size() >= 2) {
                String gatewaySn = UtilsManager.Companion.getInstance(this).getGatewayId();
                // Without a known gateway id no node is selected, yet the done button is still
                // enabled below.
                if (gatewaySn != null && gatewaySn.length() > 0) {
                    ArrayList firmwares = this.firmwares;
                    Intrinsics.checkNotNull(firmwares);
                    Iterator iterator = firmwares.iterator();

                    while (iterator.hasNext()) {
                        Firmware firmware = (Firmware) iterator.next();
                        // The serial comparison is case-sensitive (ignoreCase is false). For
                        // example, with [gateway, A, B], both A and B are marked and collected.
                        if (!kotlin.text.StringsKt.equals(firmware.getSn(), gatewaySn, false)) {
                            firmware.setSelected(true);
                            Intrinsics.checkNotNullExpressionValue(firmware, "firmware");
                            selectedFirmwares.add(firmware);
                        }
                    }
                }

                View doneButton = this.doneView;
                if (doneButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mDoneView");
                }

                doneButton.setEnabled(true);
            }
        }

        // The selection is replaced even when it is empty, clearing any earlier choice in the
        // adapter.
        if (this.adapter != null) {
            this.adapter.setSelectedFirmwares(selectedFirmwares);
        }

    }

    // Preselects only the first node that is not the gateway.
    private final void selectFirstOtherNode() {
        List selectedFirmwares = new ArrayList();
        if (this.firmwares != null) {
            ArrayList localFirmwares = this.firmwares;
            Intrinsics.checkNotNull(localFirmwares);
            if (localFirmwares.size() >= 2) {
                String gatewaySn = UtilsManager.Companion.getInstance(this).getGatewayId();
                // Same conditions as selectAllOtherNodes, but the loop stops at the first match.
                // With [A, gateway, B], only A is selected.
                if (gatewaySn != null && gatewaySn.length() > 0) {
                    ArrayList firmwares = this.firmwares;
                    Intrinsics.checkNotNull(firmwares);
                    Iterator iterator = firmwares.iterator();

                    while (iterator.hasNext()) {
                        Firmware firmware = (Firmware) iterator.next();
                        if (!kotlin.text.StringsKt.equals(firmware.getSn(), gatewaySn, false)) {
                            firmware.setSelected(true);
                            Intrinsics.checkNotNullExpressionValue(firmware, "firmware");
                            selectedFirmwares.add(firmware);
                            break;
                        }
                    }
                }

                View doneButton = this.doneView;
                if (doneButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mDoneView");
                }

                doneButton.setEnabled(true);
            }
        }

        if (this.adapter != null) {
            this.adapter.setSelectedFirmwares(selectedFirmwares);
        }

    }

    /**
     * Enables the upgrade button only when the adapter has at least one row and a non-empty
     * selection; in every other case it is disabled.
     */
    private final void updateDoneViewEnabled() {
        View doneButton = this.doneView;
        if (doneButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDoneView");
        }

        boolean enabled;
        if (this.adapter != null) {
            Intrinsics.checkNotNull(this.adapter);
            if (adapter.getCount() >= 1) {
                Intrinsics.checkNotNull(this.adapter);
                if (adapter.getSelectedFirmwares() != null) {
                    Intrinsics.checkNotNull(this.adapter);
                    List selectedFirmwares = adapter.getSelectedFirmwares();
                    Intrinsics.checkNotNull(selectedFirmwares);
                    // XOR with true negates the value, so the button is enabled when the selection
                    // is not empty.
                    enabled = selectedFirmwares.isEmpty() ^ true;
                    doneButton.setEnabled(enabled);
                    return;
                }
            }
        }

        enabled = false;
        doneButton.setEnabled(enabled);
    }

    // Shown only when several nodes need an update and the gateway is one of them.
    private final void showUpgradeConfirmDialog(ArrayList<Firmware> firmwares) {
        // A single node needing an upgrade never shows this dialog.
        if (firmwares.size() >= 2) {
            String gatewayId = UtilsManager.Companion.getInstance(this).getGatewayId();
            boolean hasGateway = false;
            if (gatewayId != null && gatewayId.length() > 0) {
                Iterator iterator = firmwares.iterator();

                while (iterator.hasNext()) {
                    Firmware firmware = (Firmware) iterator.next();
                    if (kotlin.text.StringsKt.equals(firmware.getSn(), gatewayId, false)) {
                        hasGateway = true;
                        break;
                    }
                }
            }

            if (hasGateway) {
                int imgRes = R.drawable.pic_upgrade_node_m2;
                // The picture is chosen by the gateway's device type: "M6" gets its own image, and
                // every other type uses the M2 image.
                if (Intrinsics.areEqual("M6", NetworkUtils2.INSTANCE.getDeviceType(gatewayId))) {
                    imgRes = R.drawable.pic_upgrade_node_m6;
                }

                String message = this.getString(R.string.trans0669);
                String positiveText = this.getString(R.string.trans0024);
                CenterPopupDialog upgradeDialog = new CenterPopupDialog(this, null, imgRes, null, message, positiveText, null, true);
                upgradeDialog.setPositiveClickListener(v -> {
                    upgradeDialog.dismiss();
                    // The device type is checked again at click time with the captured gateway id.
                    // An M6 gateway preselects only the first other node; any other type
                    // preselects all other nodes.
                    if (Intrinsics.areEqual("M6", NetworkUtils2.INSTANCE.getDeviceType(gatewayId))) {
                        this.selectFirstOtherNode();
                    } else {
                        this.selectAllOtherNodes();
                    }

                });
                upgradeDialog.show();
                upgradeDialog.setPositiveTextColor(null);
            }
        }

    }

    /**
     * Tells local receivers of "com.dalratra.mesh_status_change" that the mesh is upgrading, then
     * closes. Nothing is sent if the activity is already finishing.
     */
    private final void broadcastUpgradingAndFinish() {
        if (!isFinishing()) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            Intrinsics.checkNotNullExpressionValue(broadcastManager, "getInstance(this)");
            Intent statusIntent = new Intent("com.dalratra.mesh_status_change");
            statusIntent.putExtra("meshStatus", "upgrading");
            broadcastManager.sendBroadcast(statusIntent);
            this.finish();
        }
    }

    /**
     * Opens the automatic-upgrade screen. The right-hand title text is set in onCreate only when
     * the gateway supports that feature.
     */
    @Override
    protected void onRightClick() {
        super.onRightClick();
        this.startActivity(new Intent(this, AutomaticUpgradeActivity.class));
    }

    /**
     * Throws if called before onCreate has assigned the list view.
     */
    public final ListView getRoutersListView() {
        ListView listView = this.routersListView;
        if (listView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRoutersListView");
        }

        return listView;
    }

    /**
     * Leaving the network error view, for example on retry, starts a new fetch.
     */
    @Override
    public void hideNetworkErrorView() {
        super.hideNetworkErrorView();
        this.requestFirmwareList();
    }

    @Override
    public void onItemSelected(Integer resultCode) {
        if (resultCode != null && resultCode == 0) {
            this.toggleNetworkError(false);
            if (this.adapter != null) {
                Intrinsics.checkNotNull(this.adapter);
                if (adapter.getCount() != 0) {
                    this.toggleNoContent(false);
                    ViewGroup updateLayout = this.firmwareUpdateLayout;
                    if (updateLayout == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mFirmwareUpdateLayout");
                    }

                    updateLayout.setVisibility(View.VISIBLE);
                    TextView hintView = this.topHintTextView;
                    if (hintView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mTopHintTextView");
                    }

                    hintView.setVisibility(View.VISIBLE);
                    return;
                }
            }

            this.toggleNoContent(true);
            ViewGroup updateLayout = this.firmwareUpdateLayout;
            if (updateLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mFirmwareUpdateLayout");
            }

            updateLayout.setVisibility(View.INVISIBLE);
        } else {
            this.toggleNetworkError(true);
            ViewGroup updateLayout = this.firmwareUpdateLayout;
            if (updateLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mFirmwareUpdateLayout");
            }

            updateLayout.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Views are bound before the adapter and listeners are attached, because the getters throw on
     * unset views. The mesh id is read here once, and the first fetch follows in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dalratra_activity_firmware_upgrade);
        View foundView = this.findViewById(R.id.text_top_hint);
        Intrinsics.checkNotNullExpressionValue(foundView, "findViewById(R.id.text_top_hint)");
        this.topHintTextView = (TextView) foundView;
        foundView = this.findViewById(R.id.list_routers);
        Intrinsics.checkNotNullExpressionValue(foundView, "findViewById(R.id.list_routers)");
        this.setRoutersListView((ListView) foundView);
        foundView = this.findViewById(R.id.layout_firmware_update);
        Intrinsics.checkNotNullExpressionValue(foundView, "findViewById(R.id.layout_firmware_update)");
        this.firmwareUpdateLayout = (ViewGroup) foundView;
        foundView = this.findViewById(R.id.text_upgrade_all);
        Intrinsics.checkNotNullExpressionValue(foundView, "findViewById(R.id.text_upgrade_all)");
        this.doneView = foundView;
        if (doneView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDoneView");
        }

        doneView.setOnClickListener(v -> {
            showUpgradeAllDialog();
        });
        this.adapter = new FirmwareListAdapter(this);
        this.getRoutersListView().setAdapter(this.adapter);
        this.getRoutersListView().setOnItemClickListener(this);
        this.meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        ViewGroup updateLayout = this.firmwareUpdateLayout;
        if (updateLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mFirmwareUpdateLayout");
        }

        // Hidden until onItemSelected reports a successful fetch with rows.
        updateLayout.setVisibility(View.INVISIBLE);
        ModelFeatures modelFeatures = ModelFeatures.INSTANCE;
        String gatewaySn = UtilsManager.Companion.getInstance(this).getGatewayId();
        // The feature check uses the gateway serial, so the right-hand text depends on the gateway
        // model.
        if (modelFeatures.isFeatureSupported(gatewaySn, "automatic upgrade")) {
            this.setRightText(this.getString(R.string.trans0742));
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(view, "view");
        // Negative positions are ignored. A tap toggles that row, then the button state is
        // recomputed from the new selection.
        if (position >= 0) {
            Intrinsics.checkNotNull(this.adapter);
            if (adapter.getCount() >= 0) {
                Intrinsics.checkNotNull(this.adapter);
                adapter.toggleSelection(position);
                this.updateDoneViewEnabled();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches on every resume, so returning from another screen refreshes the list.
        this.requestFirmwareList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending requests are cancelled and their fields cleared, so the next resume can send new
        // ones.
        if (this.firmwareRequest != null) {
            Intrinsics.checkNotNull(this.firmwareRequest);
            this.firmwareRequest.cancel();
            this.firmwareRequest = null;
        }

        if (this.upgradeRequest != null) {
            Intrinsics.checkNotNull(this.upgradeRequest);
            this.upgradeRequest.cancel();
            this.upgradeRequest = null;
        }

    }

    @Override
    public void refreshNoContentView(View inflateView) {
        Intrinsics.checkNotNullParameter(inflateView, "inflateView");
        TextView tvNoContent = inflateView.findViewById(R.id.text_no_content);
        tvNoContent.setText(this.getString(R.string.trans0259));
        ImageView ivNoContent = inflateView.findViewById(R.id.image_no_content);
        ivNoContent.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.img_new_version));
    }

    public final void setRoutersListView(ListView listView) {
        Intrinsics.checkNotNullParameter(listView, "<set-?>");
        this.routersListView = listView;
    }
}
