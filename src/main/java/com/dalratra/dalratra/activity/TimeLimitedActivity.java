/*
 * Lists the time limits set for one mesh device, identified by the MAC in the "extraDeviceMacId"
 * extra, and lets the user delete a selection of them. The overridden hooks split the work:
 * initContent binds the adapter, retryLoad fetches the list, registerListener sends the delete and
 * hideNoContentView opens the add screen. mRequest marks the single request in flight. Each
 * callback's cleanup clears it, and onStop cancels it along with the adapter's own request.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.view.View;

import com.laki.wifi.R;
import com.dalratra.dalratra.adapter.TimeLimitAdapter;
import com.dalratra.dalratra.listener.IntegerCallback;
import com.dalratra.dalratra.model.DeleteObj;
import com.dalratra.dalratra.model.response.TimeLimit;
import com.dalratra.dalratra.model.response.TimeLimitResponse;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.UtilsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TimeLimitedActivity extends DeleteModeActivity {
    private TimeLimitAdapter mAdapter;
    private BaseRequest<?> mRequest;

    /**
     * Set only when the intent carries the extra; without it the adapter also stays null.
     */
    private String mDeviceMacId;


    @Override
    public void initContent() {
        String mac = getIntent().getStringExtra("extraDeviceMacId");
        // Without a MAC nothing is bound, and later code that checks mAdapter for null then skips
        // its work.
        if (mac == null) return;
        mDeviceMacId = mac;

        mAdapter = new TimeLimitAdapter(this, mDeviceMacId);
        bindAdapter(mAdapter);
    }

    @Override
    public void retryLoad() {
        // A load already in flight is not duplicated, and the callback's cleanup sets mRequest
        // back to null.
        if (mRequest != null) return;

        showLoadingPopup(getDoneText());
        final String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        mRequest = (BaseRequest<?>) Server.Companion.getInstance().meshDeviceTimeLimitList(meshId, mDeviceMacId, new DefaultAuthVolleyListener<TimeLimitResponse>(this, false) {
            @Override
            public void onSuccess(TimeLimitResponse response) {
                // On success the list is replaced and this activity gets onItemSelected(0). A
                // failure gets -1 after the default error handling.
                mAdapter.setTimeLimits(response.getTimeLimits());
                TimeLimitedActivity.this.onItemSelected(0);
            }

            @Override
            public void cleanup() {
                // Clears the in-flight marker and closes the loading popup shown before the
                // request.
                mRequest = null;
                TimeLimitedActivity.this.dismissPopup();
            }

            @Override
            public void onFailure(ErrorPrompt errorPrompt) {
                super.onFailure(errorPrompt);
                TimeLimitedActivity.this.onItemSelected(-1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both status layouts are hidden before each reload, so an earlier error or empty state
        // does not stay up while loading.
        getNetworkErrorLayout().setVisibility(View.GONE);
        getNoContentLayout().setVisibility(View.GONE);

        retryLoad();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Nulling mRequest after cancelling lets the next onResume start a fresh load.
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }

        if (mAdapter != null) {
            mAdapter.cancelRequest();
        }
    }

    @Override
    protected void hideAllActions() {
        super.hideAllActions();
        getBackText().setText(getText(R.string.trans0075));
        getMiddleTitleText().setText(getText(R.string.trans0075));
    }

    /**
     * Sends the delete for the adapter's selected items and does nothing when there is no adapter
     * or the selection is empty. Each selected item must be a TimeLimit, since it is cast to read
     * its id.
     */
    @Override
    protected void registerListener(final IntegerCallback listener) {
        if (mAdapter != null && !mAdapter.getSelectedItems().isEmpty()) {
            showLoadingPopup(getDoneText());

            // The loading popup is already shown when this guard returns, so a second delete while
            // one is pending relies on the first request's cleanup to dismiss it.
            if (mRequest != null) return;

            final String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
            // The body has the form {"mesh_id":…,"mac":…,"ids":[id1,id2]}, with one id per
            // selected item in selection order.
            JSONObject jsonObject = new JSONObject();
            JSONArray arrayIds = new JSONArray();
            for (DeleteObj itemSelected : mAdapter.getSelectedItems()) {
                arrayIds.put(((TimeLimit) itemSelected).getId());
            }

            try {
                jsonObject.put("mesh_id", meshId);
                jsonObject.put("mac", mDeviceMacId);
                jsonObject.put("ids", arrayIds);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A success leaves selection mode and delete mode, then reports 0 to the caller's
            // listener.
            mRequest = (BaseRequest<?>) Server.Companion.getInstance().meshDeviceTimeLimitDelete(jsonObject.toString(), new DefaultAuthVolleyListener<String>(this, false) {
                @Override
                public void onSuccess(String response) {
                    if (mAdapter != null) {
                        mAdapter.exitSelectionMode();
                    }
                    TimeLimitedActivity.this.exitDeleteMode();
                    listener.onItemSelected(0);
                }

                @Override
                public void cleanup() {
                    super.cleanup();
                    mRequest = null;
                    TimeLimitedActivity.this.dismissPopup();
                }

                @Override
                public void onFailure(ErrorPrompt errorPrompt) {
                    super.onFailure(errorPrompt);
                    // Error E_600104 is handled like a success: selection and delete mode are left
                    // and the listener gets 0.
                    if (errorPrompt == ErrorPrompt.E_600104) {
                        if (mAdapter != null) {
                            mAdapter.exitSelectionMode();
                        }
                        TimeLimitedActivity.this.exitDeleteMode();
                        listener.onItemSelected(0);
                    }
                }
            });
        }
    }

    @Override
    public void hideNoContentView() {
        // Opens AddTimeLimitedActivity for the same device MAC. It is skipped when initContent
        // bound no adapter.
        if (mAdapter == null) return;

        Intent intent = new Intent(this, AddTimeLimitedActivity.class);
        intent.putExtra("extraDeviceMacId", mDeviceMacId);
        startActivity(intent);
    }
}
