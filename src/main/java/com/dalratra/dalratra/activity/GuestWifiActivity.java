/*
 * Shows the guest network of the current mesh and lets the user turn it on or off. On each resume
 * it fetches the guest WiFi list and keeps the first entry. It then shows either the open view or
 * the closed view. The open view has an unlimited label or a per-second countdown, and it also
 * requests the number of online guest devices. Sliding the switch on opens the settings screen
 * with the entry as JSON. Sliding it off asks for confirmation, posts an update and then starts a
 * reboot countdown screen. Each request field is set while its request is pending, which blocks
 * duplicate requests; cleanup clears it and onPause cancels it.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.DeviceCountResponse;
import com.dalratra.dalratra.model.response.GuestWifi;
import com.dalratra.dalratra.model.response.GuestWifiResponse;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.view.SlideSwitch;
import com.dalratra.dalratra.view.CenterPopupDialog;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guest WiFi Activity
 */
public final class GuestWifiActivity extends TitleBarActivity implements SlideSwitch.SlideListener {
    private ViewGroup mGuestWifiInfoCloseView;
    private ViewGroup mGuestWifiInfoOpenView;
    private TextView mTimeTextView;
    private TextView mDeviceCountTextView;
    private ImageView mShowImageView;
    private SlideSwitch mSlideSwitch;
    private ViewGroup mGuestSettingView;
    private ViewGroup mGuestContentView;

    /**
     * Non-null while its request is pending. loadGuestWifi, updateGuestWifiEnabled and
     * loadDeviceCount return early when their field is set, and each listener's cleanup resets it
     * to null.
     */
    private BaseRequest<?> mGuestWifiRequest;
    private BaseRequest<?> mGuestWifiUpdateRequest;
    private BaseRequest<?> mDeviceCountRequest;

    /**
     * First entry of the last successful fetch. It stays null until then, so both switch callbacks
     * do nothing before data arrives.
     */
    private GuestWifi mGuestWifi;
    private GuestWifiCountdownTimer mCountdownTimer;

    /**
     * @param view SlideSwitch
     */
    @Override
    public void open(View view) {
        // Turning on posts nothing here; it hands the entry to the settings screen. The switch is
        // set again from server state when onResume calls loadGuestWifi.
        if (mGuestWifi != null && !mGuestWifi.isEnabled()) {
            Intent intent = new Intent(GuestWifiActivity.this,
                    GuestWifiSettingsActivity.class);
            intent.putExtra("extraGuestWifiJson", GsonUtils.INSTANCE.gson().toJson(mGuestWifi));
            startActivity(intent);
        }
    }

    /**
     * @param view SlideSwitch
     */
    @Override
    public void close(View view) {
        // Only an enabled network triggers the prompt. The dialog either posts the disable or
        // restores the switch.
        if (mGuestWifi != null && mGuestWifi.isEnabled()) {
            showDisableDialog();
        }
    }

    private void showDisableDialog() {
        CenterPopupDialog dlg = new CenterPopupDialog(GuestWifiActivity.this, null, null,
                null, getString(R.string.trans0559), getString(R.string.trans0024),
                getString(R.string.trans0025), false);
        // Select Disable
        dlg.setPositiveClickListener(v -> {
            dlg.dismiss();
            updateGuestWifiEnabled(false);
        });
        // Select Keep Open
        dlg.setNegativeClickListener(v -> {
            // The user has already slid the switch off, so keeping the network open must move it
            // back on.
            mSlideSwitch.setState(true);
            dlg.dismiss();
        });
        dlg.show();
    }

    /**
     * Retrying after a network error fetches the guest network again.
     */
    @Override
    public void hideNetworkErrorView() {
        super.hideNetworkErrorView();
        loadGuestWifi();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_wifi);
        mGuestWifiInfoCloseView = findViewById(R.id.layout_guest_wifi_info_close);
        mGuestWifiInfoOpenView = findViewById(R.id.layout_guest_wifi_info_open);
        mTimeTextView = findViewById(R.id.text_time);
        mDeviceCountTextView = findViewById(R.id.text_device_count);
        mShowImageView = findViewById(R.id.image_show);
        mSlideSwitch = findViewById(R.id.switch_guest);
        mGuestSettingView = findViewById(R.id.layout_guest_setting);
        mGuestContentView = findViewById(R.id.layout_guest_content);

        // guest wifi settings
        mGuestSettingView.setOnClickListener(v -> {
            Intent intent = new Intent(GuestWifiActivity.this,
                    GuestWifiSettingsActivity.class);
            intent.putExtra("extraGuestWifiJson", GsonUtils.INSTANCE.gson().toJson(mGuestWifi));
            startActivity(intent);
        });

        mSlideSwitch.setSlideListener(this);
        // Content stays hidden until the first fetch shows either the open or the closed view;
        // both of those make it visible.
        mGuestContentView.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Fields are nulled after cancelling so the null guards let new requests start when
        // onResume reloads.
        if (mGuestWifiRequest != null) {
            mGuestWifiRequest.cancel();
            mGuestWifiRequest = null;
        }
        if (mGuestWifiUpdateRequest != null) {
            mGuestWifiUpdateRequest.cancel();
            mGuestWifiUpdateRequest = null;
        }
        if (mDeviceCountRequest != null) {
            mDeviceCountRequest.cancel();
            mDeviceCountRequest = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadGuestWifi();
    }

    @Override
    protected void onDestroy() {
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Static, with only a weak reference, so a running timer does not keep the activity alive.
     * Ticks and the finish are dropped once the activity is gone.
     */
    private static final class GuestWifiCountdownTimer extends CountDownTimer {
        private WeakReference<GuestWifiActivity> activityRef;

        public GuestWifiCountdownTimer(long millisInFuture, long countDownInterval, WeakReference<GuestWifiActivity> ref) {
            super(millisInFuture, countDownInterval);
            activityRef = ref;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division floors; for example, 3,599,400 ms gives 3599 seconds.
            int seconds = (int) (millisUntilFinished / 1000);
            if (this.activityRef != null) {
                GuestWifiActivity activity = this.activityRef.get();
                if (activity != null) {
                    activity.updateCountdownText(seconds);
                }
            }
        }

        @Override
        public void onFinish() {
            if (this.activityRef != null) {
                GuestWifiActivity activity = this.activityRef.get();
                if (activity != null) {
                    // Reaching zero only marks the local copy disabled and shows the closed view;
                    // nothing is sent to the router.
                    activity.onGuestWifiDisabled();
                }
            }
        }
    }

    /**
     * This is called when the time expires for a guest network with a specified duration.
     */
    private void onGuestWifiDisabled() {
        if (mGuestWifi != null) {
            mGuestWifi.setEnabled(false);
        }
        showGuestWifiClosed();
    }

    /**
     * Produces an object with an optional mesh_id and a filters array holding one filter of type
     * guest whose status list contains online. A blank mesh id leaves mesh_id out.
     */
    private String buildDeviceCountParams() {
        String meshId = UtilsManager.Companion.getInstance(GuestWifiActivity.this).getShownMeshId();
        JSONObject jsonObject = new JSONObject();
        JSONObject filterObj = new JSONObject();
        JSONArray filtersArr = new JSONArray();
        JSONArray arr = new JSONArray();
        try {
            if (!kotlin.text.StringsKt.isBlank(meshId)) {
                jsonObject.put("mesh_id", meshId);
            }
            filterObj.put("type", "guest");
            arr.put("online");
            filterObj.put("status", arr);
            filtersArr.put(filterObj);
            jsonObject.put("filters", filtersArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private String buildGuestWifiUpdateParams(boolean enabled) {
        JSONObject obj = new JSONObject();
        String meshId = UtilsManager.Companion.getInstance(GuestWifiActivity.this).getShownMeshId();
        try {
            if (!kotlin.text.StringsKt.isBlank(meshId)) {
                obj.put("mesh_id", meshId);
            }
            // mGuestWifi must be non-null here. The only caller path is close, which checks it
            // first.
            obj.put("id", mGuestWifi.getId());
            obj.put("enabled", enabled);
            // In this activity, only the disable dialog reaches this method, and it passes false,
            // so enabled_time is not sent from here.
            if (enabled) {
                // time at which it is switched on
                obj.put("enabled_time", System.currentTimeMillis());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    private void loadGuestWifi() {
        // The popup is shown before the pending check, so a repeated call relies on the pending
        // request's cleanup to dismiss it.
        showLoadingPopup(mTimeTextView);
        if (mGuestWifiRequest != null) {
            return;
        }
        String meshId = UtilsManager.Companion.getInstance(GuestWifiActivity.this).getShownMeshId();
        mGuestWifiRequest = (BaseRequest<?>) Server.Companion.getInstance().meshGuestWifiGet(meshId, new DefaultAuthVolleyListener<GuestWifiResponse>(this) {
            @Override
            public void onSuccess(GuestWifiResponse guestWifiGetResponse) {
                // Only the first entry is used. A null or empty list shows the no-content view,
                // and the device count is requested only after the state refresh.
                List<com.dalratra.dalratra.model.response.GuestWifi> restList = guestWifiGetResponse.getGuestWifi();
                boolean showNoContent = true;
                if (restList != null) {
                    if (!restList.isEmpty()) {
                        mGuestWifi = restList.get(0);
                        refreshGuestWifiState();
                        loadDeviceCount();
                        showNoContent = false;
                    }
                }
                toggleNoContent(showNoContent);
            }

            @Override
            public void onFailure(ErrorPrompt errorPrompt) {
                super.onFailure(errorPrompt);
                // Failure shows the network error view; hideNetworkErrorView later retries the
                // fetch.
                toggleNetworkError(true);
            }

            @Override
            public void cleanup() {
                super.cleanup();
                dismissPopup();
                mGuestWifiRequest = null;
            }
        });
    }

    private void showGuestWifiOpen() {
        mGuestWifiInfoCloseView.setVisibility(View.GONE);
        mGuestWifiInfoOpenView.setVisibility(View.VISIBLE);

        mSlideSwitch.setState(true);

        mGuestSettingView.setVisibility(View.VISIBLE);
        mGuestContentView.setVisibility(View.VISIBLE);

        // A permanent network stops any running countdown and shows a fixed label with the
        // unlimited image.
        if (mGuestWifi.isPermanentOpening()) {
            if (mCountdownTimer != null) {
                mCountdownTimer.cancel();
                mCountdownTimer = null;
            }
            mTimeTextView.setText(getString(R.string.trans0530));
            mTimeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.text_size_h18));
            mShowImageView.setImageResource(R.drawable.img_unlimited);
        } else {
            // The remaining duration is treated as seconds and multiplied by 1000 below; for
            // example, 7200 gives a two-hour timer ticking every 1000 ms.
            long duration = mGuestWifi.getRemainingDuration();
            // 判断是否已经有先前的任务
            if (mCountdownTimer != null) {
                // Cancelling first keeps only one countdown writing to the time text view.
                mCountdownTimer.cancel();
            }
            mTimeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.text_size_h28));
            mCountdownTimer = new GuestWifiCountdownTimer(
                    duration * 1000, 1000, new WeakReference<>(this));
            mCountdownTimer.start();
            mShowImageView.setImageResource(R.drawable.img_countdown);
        }
    }

    private void showGuestWifiClosed() {
        // The content is made visible here too, so the first fetch reveals it whether the network
        // is on or off; only the settings row is hidden.
        mGuestWifiInfoCloseView.setVisibility(View.VISIBLE);
        mGuestWifiInfoOpenView.setVisibility(View.GONE);
        mShowImageView.setImageResource(R.drawable.img_visitors_wifi);
        mSlideSwitch.setState(false);

        mGuestSettingView.setVisibility(View.GONE);
        mGuestContentView.setVisibility(View.VISIBLE);
    }

    private void refreshGuestWifiState() {
        if (mGuestWifi == null) {
            return;
        }
        if (!mGuestWifi.isEnabled()) {
            showGuestWifiClosed();
        } else {
            showGuestWifiOpen();
        }
    }

    /**
     * Restores the switch to its state before the attempt, so a failed disable puts it back on.
     */
    private void revertSwitch(boolean attemptedEnable) {
        mSlideSwitch.setState(!attemptedEnable);
    }

    /**
     * @param seconds the number of seconds left in the countdown.
     */
    private void updateCountdownText(int seconds) {
        // Splits total seconds into hours, minutes and seconds; 3725 gives 1 hour and 125 left,
        // then 2 minutes and 5 seconds.
        int hours = seconds / 3600;
        seconds = seconds - (hours * 60 * 60);
        int minutes = seconds / 60;
        seconds = seconds - (minutes * 60);

        String formatter = this.getString(R.string.format_guest_wifi_countdown);
        // The format string receives hours, minutes and seconds in that order.
        String countdownText = String.format(formatter, new Object[] { hours, minutes, seconds });
        mTimeTextView.setText(countdownText);
    }

    private void loadDeviceCount() {
        if (mDeviceCountRequest == null) {
            // The count is requested only for an enabled network and only when no count request is
            // pending.
            if (mGuestWifi.isEnabled()) {
                mDeviceCountRequest = (BaseRequest<?>) Server.Companion.getInstance().meshDeviceCountGet(buildDeviceCountParams(), new DefaultAuthVolleyListener<DeviceCountResponse>(this) {
                    @Override
                    public void onSuccess(DeviceCountResponse response) {
                        if (response.getDeviceCountModel() == null) {
                            return;
                        }
                        String countStr;
                        // Zero or negative counts are shown as 0.
                        if (response.getDeviceCountModel().getCount() <= 0) {
                            countStr = getString(R.string.trans0545) + " 0";
                        } else {
                            countStr = getString(R.string.trans0545)
                                    + " " + response.getDeviceCountModel().getCount();
                        }
                        mDeviceCountTextView.setText(getText(R.string.trans0235)
                                + " " + countStr);
                    }

                    @Override
                    public void onFailure(ErrorPrompt errorPrompt) {
                        super.onFailure(errorPrompt);
                        mDeviceCountTextView.setText(getString(R.string.trans0545));
                    }

                    @Override
                    public void cleanup() {
                        // Only the guard is reset, since this request never shows the loading
                        // popup.
                        mDeviceCountRequest = null;
                    }
                });
            }
        }
    }

    private void updateGuestWifiEnabled(boolean enabled) {
        showLoadingPopup(mTimeTextView);
        if (mGuestWifiUpdateRequest != null) {
            return;
        }
        mGuestWifiUpdateRequest = (BaseRequest<?>) Server.Companion.getInstance().meshGuestWifiUpdate(buildGuestWifiUpdateParams(enabled), new DefaultAuthVolleyListener<String>(this) {
            @Override
            public void onSuccess(String response) {
                // On success, the local copy and the view follow the requested state. Then the
                // reboot countdown screen opens with the gateway id under extraRouterSn.
                mGuestWifi.setEnabled(enabled);
                if (enabled) {
                    showGuestWifiOpen();
                } else {
                    showGuestWifiClosed();
                }
                Intent intent = new Intent(GuestWifiActivity.this,
                        RebootCountDownPopupActivity.class);
                intent.putExtra("extraRouterSn",
                        UtilsManager.Companion
                                .getInstance(GuestWifiActivity.this)
                                .getGatewayId());
                startActivity(intent);
            }

            @Override
            public void onFailure(String errorMsg) {
                super.onFailure(errorMsg);
                // Failure sets the switch back to its state before the request.
                revertSwitch(enabled);
            }

            @Override
            public void cleanup() {
                super.cleanup();
                // Clearing the guard and dismissing the popup shown at the start of the update
                // happen on every outcome.
                mGuestWifiUpdateRequest = null;
                dismissPopup();
            }
        });
    }
}
