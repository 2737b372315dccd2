/*
 * Shows the blacklist of the currently shown mesh and lets the user remove selected entries, built
 * on the delete-mode screen it extends. Each resume hides the error and empty layouts and calls
 * retryLoad, which fetches the list into a BlackListAdapter. registerListener removes entries by
 * posting the selected MAC addresses as JSON. The two in-flight requests are held in listRequest
 * and deleteRequest: a second list load does not start while one is pending, each listener's
 * cleanup clears its own field, and onStop cancels whatever is still running.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.laki.wifi.R;
import com.dalratra.dalratra.adapter.BlackListAdapter;
import com.dalratra.dalratra.listener.IntegerCallback;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.model.DeleteObj;
import com.dalratra.dalratra.model.response.BlackListResponse;
import com.dalratra.dalratra.model.response.BlackResponse;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BlackListActivity extends DeleteModeActivity {
    /**
     * Created in initContent. onSuccess creates it again and attaches it to the RecyclerView if it
     * is still null when the list arrives.
     */
    private BlackListAdapter blackListAdapter;
    /**
     * Non-null only while the list request is in flight. retryLoad uses it as a guard against
     * overlapping loads.
     */
    private BaseRequest<?> listRequest;
    /**
     * Non-null only while a delete request is in flight. It is reset in that request's cleanup and
     * in onStop.
     */
    private BaseRequest<?> deleteRequest;

    @Override
    public void initContent() {
        blackListAdapter = new BlackListAdapter(this);
        bindAdapter(blackListAdapter);
    }

    @Override
    public void retryLoad() {
        // A load is already pending and its result will refresh the screen. Starting another would
        // overwrite this field and lose the handle onStop needs to cancel the first one.
        if (listRequest != null) {
            return;
        }

        String shownMeshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        TextView doneText = getDoneText();
        Intrinsics.checkNotNull(doneText);
        // Posting defers showing the loading popup to the done text's message queue rather than
        // showing it during this call.
        doneText.post(() -> showLoadingPopup(getDoneText()));
        listRequest = (BaseRequest<?>) Server.Companion.getInstance().meshBlackList(shownMeshId, new DefaultAuthVolleyListener<BlackListResponse>(this, false){

            @Override
            public void onSuccess(BlackListResponse response) {
                if (blackListAdapter == null) {
                    blackListAdapter = new BlackListAdapter(BlackListActivity.this);
                    RecyclerView recyclerView = BlackListActivity.this.getRecyclerView();
                    Intrinsics.checkNotNull(recyclerView);
                    recyclerView.setAdapter(blackListAdapter);
                }

                BlackListAdapter blackListAdapter = BlackListActivity.this.blackListAdapter;
                Intrinsics.checkNotNull(blackListAdapter);
                // The server's list replaces the adapter's items wholesale. onItemSelected(0) then
                // reports success to the base screen, while onFailure reports -1.
                blackListAdapter.replaceItems(response.getBlackResponses());
                BlackListActivity.this.onItemSelected(0);
            }

            @Override
            public void cleanup() {
                super.cleanup();
                // Clearing the guard lets the next retryLoad run. The right title action is
                // enabled only when the adapter holds at least one entry, so a list of 0 items
                // leaves it disabled.
                listRequest = null;
                TextView rightTitleText = BlackListActivity.this.getRightTitleText();
                Intrinsics.checkNotNull(rightTitleText);
                boolean flag = false;
                if (blackListAdapter != null) {
                    BlackListAdapter blackListAdapter = BlackListActivity.this.blackListAdapter;
                    Intrinsics.checkNotNull(blackListAdapter);
                    if (blackListAdapter.getItemCount() > 0) flag = true;
                }
                rightTitleText.setEnabled(flag);
                TextView doneText = BlackListActivity.this.getDoneText();
                Intrinsics.checkNotNull(doneText);
                // Dismissal is posted to the same view as the show, so it is queued after the
                // posted show and does not run before it.
                doneText.post(() -> BlackListActivity.this.dismissPopup());
            }

            @Override
            public void onFailure(ErrorPrompt errorPrompt) {
                super.onFailure(errorPrompt);
                BlackListActivity.this.onItemSelected(-1);
            }
        });
    }

    @Override
    protected void hideAllActions() {
        super.hideAllActions();
        TextView backText = getBackText();
        Intrinsics.checkNotNull(backText);
        // While the actions are hidden, the back label and the middle title show the same string
        // resource.
        backText.setText(getText(R.string.trans0020));
        TextView middleTitleText = getMiddleTitleText();
        Intrinsics.checkNotNull(middleTitleText);
        middleTitleText.setText(getText(R.string.trans0020));
    }

    @Override
    protected void registerListener(IntegerCallback callback) {
        // Sends the selected entries' MAC addresses for the shown mesh. For example, two selected
        // entries give {"mesh_id": id, "macs": [mac1, mac2]}.
        showLoadingPopup(getDoneText());
        if (deleteRequest != null) {
        }
        else {
            String shownMeshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonBlackArray = new JSONArray();
            BlackListAdapter blackListAdapter1 = blackListAdapter;
            Intrinsics.checkNotNull(blackListAdapter1);
            List<DeleteObj> list = blackListAdapter1.getSelectedItems();
            Intrinsics.checkNotNull(list);
            Iterator<DeleteObj> iterator = list.iterator();

            while (iterator.hasNext()) {
                DeleteObj blacklist = iterator.next();
                // Each selected item is cast to BlackResponse, so the adapter's selection must
                // hold only BlackResponse objects or this throws ClassCastException.
                jsonBlackArray.put(((BlackResponse)blacklist).getMacaddr());
            }

            try {
                jsonObject.put("mesh_id", shownMeshId);
                jsonObject.put("macs", jsonBlackArray);
            } catch (JSONException e) {
                // A JSONException is only printed, and the request is still sent with whatever
                // keys were put.
                e.printStackTrace();
            }

            Server instance = Server.Companion.getInstance();
            String param = jsonObject.toString();
            deleteRequest = (BaseRequest<?>) instance.meshBlackListDelete(param, new DefaultAuthVolleyListener<String>(this, false){

                @Override
                public void onSuccess(String response) {
                    if (blackListAdapter != null) {
                        BlackListAdapter blackListAdapter = BlackListActivity.this.blackListAdapter;
                        Intrinsics.checkNotNull(blackListAdapter);
                        // On success the adapter leaves selection mode, the screen leaves delete
                        // mode, and the caller's callback receives 0.
                        blackListAdapter.exitSelectionMode();
                    }

                    BlackListActivity.this.exitDeleteMode();
                    callback.onItemSelected(0);
                }

                @Override
                public void cleanup() {
                    super.cleanup();
                    // Clearing deleteRequest lets a later delete send a new request.
                    deleteRequest = null;
                    BlackListActivity.this.dismissPopup();
                }
            });
        }
    }

    @Override
    public void hideNoContentView() {
        // This override opens AddBlackListActivity. When the user comes back, onResume reloads the
        // blacklist.
        startActivity(new Intent(this, AddBlackListActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ViewGroup networkErrorLayout = getNetworkErrorLayout();
        Intrinsics.checkNotNull(networkErrorLayout);
        // Both state layouts are hidden before every reload, so an earlier error or empty state
        // does not stay over fresh data.
        networkErrorLayout.setVisibility(View.GONE);
        ViewGroup noContentLayout = getNoContentLayout();
        Intrinsics.checkNotNull(noContentLayout);
        noContentLayout.setVisibility(View.GONE);
        retryLoad();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending requests are cancelled once the screen stops and their fields are nulled, so the
        // retryLoad guard does not block the load started by the next onResume.
        if (listRequest != null) {
            BaseRequest<?> baseRequest = listRequest;
            Intrinsics.checkNotNull(baseRequest);
            baseRequest.cancel();
            listRequest = null;
        }
        if (deleteRequest != null) {
            BaseRequest<?> baseRequest = deleteRequest;
            Intrinsics.checkNotNull(baseRequest);
            baseRequest.cancel();
            deleteRequest = null;
        }
    }
}
