/*
 * Waits for a node to join a mesh by asking the server over and over. startPolling queues message
 * 5 for 3 seconds later on a main-looper handler, and that message triggers checkMembership.
 * checkMembership sends a meshNodeIsInMesh request carrying the activity's mesh id and scanned
 * node JSON. A true status finishes the activity with true. A false or missing status, or a failed
 * request, queues the next check 3 seconds later, so the loop runs until success or stopPolling.
 * pendingRequest keeps at most one request in flight.
 */
package com.dalratra.dalratra.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.volley.Request;

import com.dalratra.dalratra.model.response.BoolStatusResponse;
import com.dalratra.dalratra.model.response.BooleanResponse;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class MeshMembershipStrategy extends NodeWaitStrategy {

      /**
       * Null means polling is stopped. Every reschedule checks it, so a response that arrives
       * after stopPolling does not restart the loop.
       */
      private MembershipPollHandler pollHandler;
      private Request<?> pendingRequest;

    public MeshMembershipStrategy(AddNodeWaitPopupActivity activity) {
      super(activity);
    }

    public final void checkMembership() {
      // Skips this tick while a request is outstanding.
      if (pendingRequest != null) return;
      pendingRequest = Server.Companion.getInstance().meshNodeIsInMesh(
              buildRequestBody(), new DefaultAuthVolleyListener<BooleanResponse>(getActivityRef().get()) {
        @Override
        public void cleanup() {
          // Clearing the pending request lets a later tick send a new one.
          pendingRequest = null;
        }
        @Override
        public void onSuccess(BooleanResponse response) {
          BoolStatusResponse status = response.getStatusResponse();
          // A missing status is treated the same as false.
          Boolean ok = status == null ? null : status.getStatus();
          if (Boolean.TRUE.equals(ok)) {
            AddNodeWaitPopupActivity activity = getActivityRef().get();
            if (activity != null) activity.finishWithResult(true);
          } else {
            if (pollHandler != null) {
              pollHandler.sendEmptyMessageDelayed(5, 3000L);
            }
          }
        }

        @Override
        public void onFailure(ErrorPrompt errorPrompt) {
          if (pollHandler != null) pollHandler.sendEmptyMessageDelayed(5, 3000L);
        }
      });
    }

    /**
     * If the activity is gone, mesh_id is put as null, and org.json drops a key whose value is
     * null. If the node string is not valid JSON, the JSONException is caught and the body holds
     * only what was put before it.
     */
    private String buildRequestBody() {
      JSONObject obj = new JSONObject();
      try {
        AddNodeWaitPopupActivity meshActivity = getActivityRef().get();
        obj.put("mesh_id", meshActivity == null ? null : meshActivity.getMeshId());
        AddNodeWaitPopupActivity activity = getActivityRef().get();
        String nodeScanModel = activity==null?null:activity.getMeshNodeScanModel();
        if (nodeScanModel != null) obj.put("node", new JSONObject(nodeScanModel));
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return obj.toString();
    }

      @Override
      public void startPolling() {
        if (pollHandler == null) {
          // The handler is created once and reused across later starts.
          pollHandler = new MembershipPollHandler(this);
        }
        if (pollHandler != null) pollHandler.sendEmptyMessageDelayed(5, 3000L);
      }

      @Override
      public void stopPolling() {
        if (pollHandler != null) {
          // Passing null removes every queued callback and message, including pending checks.
          pollHandler.removeCallbacksAndMessages(null);
          pollHandler.removeMessages(5);
        }
        pollHandler = null;
        if (pendingRequest != null) pendingRequest.cancel();
      }

      private static final class MembershipPollHandler extends Handler {
            /**
             * A weak reference, so queued messages do not keep the strategy alive.
             */
            private final WeakReference<MeshMembershipStrategy> strategyRef;

            public MembershipPollHandler(MeshMembershipStrategy strategy) {
              super(Looper.getMainLooper());
              this.strategyRef = new WeakReference<>(strategy);
            }

            @Override
            public void handleMessage(Message msg) {
              super.handleMessage(msg);
              if (msg.what == 5) {
                MeshMembershipStrategy strategy = strategyRef.get();
                if (strategy != null) {
                  strategy.checkMembership();
                }
              }
            }
          }
    }
