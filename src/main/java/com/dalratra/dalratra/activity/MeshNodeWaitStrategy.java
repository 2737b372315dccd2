/*
 * Detects a newly added node by counting nodes. Every 3 seconds it requests the mesh's node list
 * with meshNodeGet and compares the returned count with the count in the mesh info cached in
 * PrefsStore under "mesh info". That cached value is JSON parsed with Gson into MeshInfoResponse.
 * A larger count finishes the activity with true. An equal or smaller count, or a failed request,
 * schedules the next poll through the main-looper handler. pendingRequest keeps one request in
 * flight and is cleared in cleanup.
 */
package com.dalratra.dalratra.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.volley.Request;

import com.google.gson.reflect.TypeToken;

import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.MeshInfoResponse;
import com.dalratra.dalratra.model.response.NodesResponse;
import com.dalratra.dalratra.model.response.Router;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.util.PrefsStore;

import java.lang.ref.WeakReference;
import java.util.List;

public final class MeshNodeWaitStrategy extends NodeWaitStrategy {

    private PollHandler pollHandler;
    private Request<?> pendingRequest;

    public MeshNodeWaitStrategy(AddNodeWaitPopupActivity activity) {
        super(activity);
    }

    private void requestMeshNodes() {
        // Skips this tick while a request is still outstanding.
        if (pendingRequest != null) {
            return;
        }
        AddNodeWaitPopupActivity currentActivity = getActivityRef().get();
        pendingRequest = Server.Companion.getInstance().meshNodeGet(false,
            currentActivity == null ? null : currentActivity.getMeshId(),
            null, null, null,
                new DefaultAuthVolleyListener<NodesResponse>(getActivityRef().get()) {
            @Override
            public void onSuccess(NodesResponse response) {
                String meshInfoJson = PrefsStore.INSTANCE.getString("mesh info");
                // With no cached mesh info, it returns without scheduling another poll, so the
                // loop stops here.
                if (meshInfoJson == null) {
                    return;
                }
                MeshInfoResponse meshInfo = GsonUtils.INSTANCE.gson().fromJson(meshInfoJson, (new TypeToken<MeshInfoResponse>() {}).getType());
                // A missing list on either side counts as 0. For example, 2 cached nodes and 3
                // returned finishes the activity; 2 returned polls again 3 seconds later.
                int oldSize = meshInfo == null ? 0 : (meshInfo.getNodesList() == null ? 0 : meshInfo.getNodesList().size());
                List<Router> newNodeList = response.getNodesList();
                int newSize = newNodeList == null ? 0 : newNodeList.size();
                // More nodes than in the cached mesh info means the new node has joined
                if (newSize > oldSize) {
                    AddNodeWaitPopupActivity activity = getActivityRef().get();
                    if (activity != null) activity.finishWithResult(true);
                } else {
                    if (pollHandler != null) pollHandler.sendEmptyMessageDelayed(5, 3000L);
                }
            }

                    @Override
                    public void cleanup() {
                        // Chains to the listener's own cleanup before clearing the slot for the
                        // next poll.
                        super.cleanup();
                        pendingRequest = null;
                    }

                    @Override
            public void onFailure(ErrorPrompt errorPrompt) {
                if (pollHandler != null) pollHandler.sendEmptyMessageDelayed(5, 3000L);
            }
        });
    }

    @Override
    public void startPolling() {
        // Creates a fresh handler on each call.
        pollHandler = new PollHandler(this);
        if (pollHandler != null) pollHandler.sendEmptyMessageDelayed(5, 3000L);
    }

    @Override
    public void stopPolling() {
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages((Object) null);
            pollHandler.removeMessages(5);
        }
        pollHandler = null;
        if (pendingRequest != null) pendingRequest.cancel();
        // Nulled so that the next startPolling can send a request on its first tick.
        pendingRequest = null;
    }


    public static final class PollHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep the strategy alive.
         */
        private final WeakReference<MeshNodeWaitStrategy> strategyRef;

        public PollHandler(MeshNodeWaitStrategy strategy) {
            super(Looper.getMainLooper());
            this.strategyRef = new WeakReference<>(strategy);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 5) {
                MeshNodeWaitStrategy strategy = strategyRef.get();
                if (strategy != null) {
                    strategy.requestMeshNodes();
                }
            }
        }
    }

}
