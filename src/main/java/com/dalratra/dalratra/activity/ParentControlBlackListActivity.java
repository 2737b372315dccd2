/*
 * Shows and edits the website blacklist for one mesh device, identified by the MAC in the intent
 * extra. onCreate loads the list through retryLoad and fills the WebsiteListAdapter.
 * hideNoContentView opens an input dialog whose validated host is posted through addWebsite.
 * registerListener posts the selected hosts for deletion and then leaves delete mode. Each of the
 * three server calls has its own request field: while it is set, a second call of the same kind
 * returns early, and the listener's cleanup clears it. onStop cancels all three.
 */
package com.dalratra.dalratra.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.laki.wifi.R;
import com.dalratra.dalratra.adapter.WebsiteListAdapter;
import com.dalratra.dalratra.listener.IntegerCallback;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.model.DeleteObj;
import com.dalratra.dalratra.model.response.ParentControlResponse;
import com.dalratra.dalratra.model.response.WebsiteModel;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.view.InputDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ParentControlBlackListActivity extends DeleteModeActivity {
    private WebsiteListAdapter websiteAdapter;
    private BaseRequest<?> loadRequest;
    private BaseRequest<?> addRequest;
    private BaseRequest<?> deleteRequest;
    private String deviceMacId;

    /**
     * Posts one host, and on success adds it to the adapter locally instead of reloading, then
     * closes the input dialog. For example, host "a.com" sends mesh_id, mac, hosts ["a.com"] and
     * mode "blacklist".
     */
    private void addWebsite(String host, final Dialog dialog) {
        if (addRequest != null) {
            return;
        }
        showLoadingPopup(getDoneText());

        String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        JSONArray websites = new JSONArray();
        websites.put(host);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mesh_id", meshId);
            jsonObject.put("mac", deviceMacId);
            jsonObject.put("hosts", websites);
            jsonObject.put("mode", "blacklist");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        addRequest = (BaseRequest<?>) Server.Companion.getInstance().meshDeviceParentControlAdd(jsonObject.toString(),
                new DefaultAuthVolleyListener<String>(this) {
                    @Override
                    public void onSuccess(String response) {
                        websiteAdapter.addHost(host);
                        // Reports 0 through onItemSelected, the same value retryLoad reports after
                        // a successful load, where a failed load reports -1.
                        onItemSelected(0);
                        dialog.dismiss();
                    }
                    @Override
                    public void cleanup() {
                        // The popup is dismissed only when the done text view exists, since that
                        // is the view the popup was shown against.
                        if (getDoneText() != null) {
                            dismissPopup();
                        }
                        addRequest = null;
                    }
                });
    }

    /**
     * Maps each blacklisted host to an unselected WebsiteModel. A missing parent-control block or
     * blacklist yields an empty list, never null.
     */
    private List<WebsiteModel> parseWebsites(ParentControlResponse response) {
        List<WebsiteModel> websiteModels = new ArrayList<>();
        if (response.getParentControl() != null
                && response.getParentControl().getBlackList() != null) {
            List<String> websites = response.getParentControl().getBlackList();
            for (String website : websites) {
                websiteModels.add(new WebsiteModel(website, false));
            }
        }
        return websiteModels;
    }

    @Override
    public void initContent() {
        websiteAdapter = new WebsiteListAdapter(this);
        bindAdapter(websiteAdapter);
    }

    /**
     * Fetches the device's blacklist for the shown mesh and replaces the adapter contents; a
     * missing MAC is sent as an empty string. A call made while a load is pending returns at once.
     */
    @Override
    public void retryLoad() {
        if (loadRequest != null) {
            return;
        }
        showLoadingPopup(getDoneText());

        String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        loadRequest = (BaseRequest<?>) Server.Companion.getInstance().meshDeviceParentControlGet(meshId,
                deviceMacId == null ? "" : deviceMacId,
                new DefaultAuthVolleyListener<ParentControlResponse>(this) {
                    @Override
                    public void onSuccess(ParentControlResponse response) {
                        websiteAdapter.setWebsites(parseWebsites(response));
                        onItemSelected(0);
                    }

                    @Override
                    public void cleanup() {
                        loadRequest = null;
                        if (getDoneText() != null) {
                            dismissPopup();
                        }
                    }

                    @Override
                    public void onFailure(ErrorPrompt errorPrompt) {
                        onItemSelected(-1);
                    }
                });
    }

    @Override
    protected void hideAllActions() {
        super.hideAllActions();
        getBackText().setText(getText(R.string.trans0020));
        getMiddleTitleText().setText(getText(R.string.trans0020));
    }

    @Override
    protected void registerListener(final IntegerCallback listener) {
        // With no adapter or no selected rows there is nothing to delete, so no popup is shown and
        // no request is sent.
        if (websiteAdapter == null || websiteAdapter.getSelectedItems().size() <= 0) {
            return;
        }
        showLoadingPopup(getDoneText());

        if (deleteRequest != null) {
            return;
        }
        String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        final JSONObject jsonObject = new JSONObject();
        JSONArray websites = new JSONArray();
        // The cast below assumes every selected item is a WebsiteModel; each one contributes its
        // host string to the "hosts" array.
        List<DeleteObj> list = websiteAdapter.getSelectedItems();
        for (DeleteObj obj : list) {
            websites.put(((WebsiteModel) obj).getWebsite());
        }
        try {
            jsonObject.put("mesh_id", meshId);
            jsonObject.put("mac", deviceMacId);
            jsonObject.put("hosts", websites);
            jsonObject.put("mode", "blacklist");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        deleteRequest = (BaseRequest<?>) Server.Companion.getInstance().meshDeviceParentControlDelete(jsonObject.toString(),
                new DefaultAuthVolleyListener<String>(this) {
                    @Override
                    public void onSuccess(String response) {
                        // On success the selected rows are removed locally, delete mode ends and
                        // the caller's callback receives 0.
                        if (websiteAdapter != null) {
                            websiteAdapter.removeSelected();
                        }
                        exitDeleteMode();
                        listener.onItemSelected(0);
                    }
                    @Override
                    public void cleanup() {
                        super.cleanup();
                        deleteRequest = null;
                        dismissPopup();
                    }
                });
    }

    /**
     * Opens a dialog for a new host. Confirm trims the text and ignores empty input. If
     * getUrlError returns a message, the keyboard is hidden and the message is shown as a toast;
     * otherwise the host goes to addWebsite, which dismisses the dialog only on success.
     */
    @Override
    public void hideNoContentView() {
        final InputDialog dialog = new InputDialog(this,
                getString(R.string.trans0102), null, null, null, null, getString(R.string.trans0024), false, false, null);

        dialog.setListener(v -> {

            String inputStr = dialog.getInput().toString().trim();
            if (org.apache.commons.lang3.StringUtils.isEmpty(inputStr)) {
                return;
            }

            NetworkUtils2 utils = NetworkUtils2.INSTANCE;
            String error = utils.getUrlError(ParentControlBlackListActivity.this, inputStr);
            if (!org.apache.commons.lang3.StringUtils.isEmpty(error)) {
                utils.hideKeyboard(ParentControlBlackListActivity.this, v);
                showToast(error);
            } else {
                addWebsite(inputStr, dialog);
            }
        });

        // The watcher keeps confirm disabled while the field is empty.
        dialog.setTextWatcher(new InputWatcher(dialog));

        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceMacId = getIntent().getStringExtra("extraDeviceMacId");
        // The MAC must be read before retryLoad, which sends it.
        retryLoad();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getNetworkErrorLayout().setVisibility(View.GONE);
        getNoContentLayout().setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each field is cancelled and cleared, so a later load, add or delete is not blocked by a
        // stale request.
        if (loadRequest != null) {
            loadRequest.cancel();
            loadRequest = null;
        }
        if (addRequest != null) {
            addRequest.cancel();
            addRequest = null;
        }
        if (deleteRequest != null) {
            deleteRequest.cancel();
            deleteRequest = null;
        }
    }

    @Override
    protected void onDeleteModeChanged(boolean start) {
        // The hint is visible only while delete mode is on, though its text is set in both cases.
        getTopHintText().setVisibility(start ? View.VISIBLE : View.GONE);
        getTopHintText().setText(getText(R.string.trans0382));
    }
}
