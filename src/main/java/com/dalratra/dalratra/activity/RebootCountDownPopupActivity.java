/*
 * Shows a countdown screen while a router reboots and closes it when the countdown ends or, if
 * status checks are on, when the server reports the router online. onCreate reads the intent
 * extras, sizes the progress bar to the total time and starts a one-second CountDownTimer whose
 * ticks redraw the text and bar. When checking is on, onCreate also posts a delayed message to
 * RebootHandler, which calls requestNodeStatus on the main looper; each failure or non-online
 * reply posts the next poll 5 seconds later. onDestroy cancels the timer, any request in flight
 * and any queued poll so nothing runs against a destroyed screen.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;

import com.laki.wifi.R;
import com.dalratra.dalratra.model.response.NodesResponse;
import com.dalratra.dalratra.model.response.Router;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.UiUtils;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RebootCountDownPopupActivity extends BaseActivity {
    /**
     * Total countdown in milliseconds; onCreate replaces it with the "extraRebootTime" extra, and
     * it is also the progress bar's max, so progress counts elapsed milliseconds from 0 up to this
     * value.
     */
    private long rebootTimeMillis = 60000;

    private TextView countDownView;
    private ProgressBar countDownProgressBar;
    private RebootCountDownTimer countDownTimer;
    private RebootHandler handler;
    /**
     * Holds the status request in flight, or null when none is pending; requestNodeStatus checks
     * it to skip overlapping polls.
     */
    private Request<?> nodeStatusRequest;

    /**
     * Serial of the router being polled; falls back to the gateway id in onCreate, and each
     * non-empty reply overwrites it with the first node's serial.
     */
    private String routerSn;
    /**
     * When false, no poll is ever posted and only the timer closes the screen.
     */
    private boolean checkRouterStatus = true;
    private long rebootDelayTime = 15000;

    private void closeActivity() {
        finish();
    }

    /**
     * Builds the poll body, for example {"mesh_id": <shown mesh id>, "node_ids": [<routerSn>]};
     * node_ids is left out when routerSn is null, and on a JSONException whatever was already put
     * is still sent.
     */
    private String buildNodeRequestBody() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("mesh_id", UtilsManager.Companion.getInstance(this).getShownMeshId());
            if (routerSn != null) {
                JSONArray array = new JSONArray();
                array.put(routerSn);
                obj.put("node_ids", array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj.toString();
    }

    /**
     * Only one status request runs at a time. cleanup clears nodeStatusRequest so the next
     * scheduled poll can go out. A null or empty node list schedules no retry, so polling stops
     * there.
     */
    private void requestNodeStatus() {
        if (nodeStatusRequest != null) {
            return;
        }
        nodeStatusRequest = Server.Companion.getInstance().meshNodeGetRequestServer(buildNodeRequestBody(),
                new DefaultAuthVolleyListener<NodesResponse>(this) {
                    @Override
                    public void onSuccess(NodesResponse response) {
                        // Only the first node of the reply is read, and its status must equal
                        // "online" ignoring case to close the screen.
                        if (response.getNodesList() != null && !response.getNodesList().isEmpty()) {
                            Router router = response.getNodesList().get(0);
                            routerSn = router.getSn();
                            String status = router.getStatus();
                            if (status != null && !status.isEmpty() &&
                                    "online".equalsIgnoreCase(status)) {
                                closeActivity();
                            } else {
                                //retry
                                handler.sendEmptyMessageDelayed(MSG_WHAT_GET_ROUTER_STATUS, 5000);
                            }
                        }
                    }

                    @Override
                    public void cleanup() {
                        super.cleanup();
                        nodeStatusRequest = null;
                    }

                    @Override
                    public void onFailure(ErrorPrompt errorPrompt) {
                        // Both failure callbacks retry on the same 5-second delay as a non-online
                        // status.
                        handler.sendEmptyMessageDelayed(MSG_WHAT_GET_ROUTER_STATUS, 5000);
                    }

                    @Override
                    public void onFailure(String msg) {
                        handler.sendEmptyMessageDelayed(MSG_WHAT_GET_ROUTER_STATUS, 5000);
                    }
                });
    }

    /**
     * Example: with rebootTimeMillis 60000 and remainingTime 45500, integer division shows "45s"
     * and the bar is set to 14500 elapsed milliseconds.
     */
    private void showRemainingTime(long remainingTime) {
        countDownView.setText(getString(R.string.trans0322) + " " +
                (int)(remainingTime / 1000) + "s");
        countDownProgressBar.setProgress((int)(rebootTimeMillis - remainingTime));
    }

    @Override
    public void onBackPressed() {
        // Back is disabled while the reboot countdown runs.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.INSTANCE.lockOrientation(this, Configuration.ORIENTATION_PORTRAIT);

        setContentView(R.layout.dalratra_activity_reboot_count_down_popup);

        countDownView = findViewById(R.id.text_count_down);
        countDownProgressBar = findViewById(R.id.progress_count_down);

        Intent intent = getIntent();
        routerSn = intent.getStringExtra("extraRouterSn");
        checkRouterStatus = intent.getBooleanExtra("extraRebootCheckRouterStatus", true);
        rebootDelayTime = intent.getIntExtra("extraRebootDelayTime", 15000);

        // Without an explicit serial in the intent, the gateway id stands in as the node to poll.
        if (routerSn == null) {
            routerSn = UtilsManager.Companion.getInstance(this).getGatewayId();
        }
        rebootTimeMillis = intent.getLongExtra("extraRebootTime", 60000L);

        countDownProgressBar.setMax((int) rebootTimeMillis);

        // Fields are null on a fresh instance; these checks keep an existing timer or handler
        // rather than creating a second one.
        if (countDownTimer == null) {
            countDownTimer = new RebootCountDownTimer(rebootTimeMillis, 1000L, new WeakReference<>(this));
        }

        if (handler == null) {
            handler = new RebootHandler(this);
        }

        // The first poll runs 15 seconds after opening; after that, polls repeat every 5 seconds
        // until the router reports online or the screen is destroyed.
        if (checkRouterStatus) {
            handler.sendEmptyMessageDelayed(MSG_WHAT_GET_ROUTER_STATUS, 15000L);
        }

        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the timer here stops further ticks from touching views of the destroyed
        // activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (nodeStatusRequest != null) {
            nodeStatusRequest.cancel();
            nodeStatusRequest = null;
        }

        // Removing queued messages stops a delayed poll from sending a new request after destroy.
        if (handler != null) {
            handler.removeMessages(MSG_WHAT_GET_ROUTER_STATUS);
        }
    }

    /**
     * Message code for a status poll; it is the only code RebootHandler acts on.
     */
    private static final int MSG_WHAT_GET_ROUTER_STATUS = 14;

    /**
     * Runs polls on the main looper and holds the activity only weakly, so a delayed message does
     * not keep a finished activity alive; if the activity has been collected, the message is
     * dropped.
     */
    private static final class RebootHandler extends Handler {
        private final WeakReference<RebootCountDownPopupActivity> activityRef;

        public RebootHandler(RebootCountDownPopupActivity activity) {
            super(Looper.getMainLooper());
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_WHAT_GET_ROUTER_STATUS) {
                RebootCountDownPopupActivity activity = activityRef.get();
                if (activity != null) {
                    activity.requestNodeStatus();
                }
            }
        }
    }

    /**
     * Counts down rebootTimeMillis in one-second steps, sending ticks to showRemainingTime and the
     * finish to closeActivity; both do nothing when the reference is null or cleared.
     */
    private final class RebootCountDownTimer extends CountDownTimer {

        private WeakReference<RebootCountDownPopupActivity> activityRef;


        public RebootCountDownTimer(long millisInFuture, long countDownInterval, WeakReference<RebootCountDownPopupActivity> activityRef) {
            super(millisInFuture, countDownInterval);
            this.activityRef = activityRef;
        }

        @Override
        public void onFinish() {
            if (activityRef != null) {
                RebootCountDownPopupActivity activity = activityRef.get();
                if (activity != null) {
                    activity.closeActivity();
                }
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (activityRef != null) {
                RebootCountDownPopupActivity activity = activityRef.get();
                if (activity != null) {
                    activity.showRemainingTime(millisUntilFinished);
                }
            }
        }
    }
}
