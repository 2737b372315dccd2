/*
 * Shows a waiting screen after a router's internet settings are applied, then a success view once
 * the server reports a router whose serial equals the stored gateway id, or once the countdown
 * runs out. A CountDownTimer drives the on-screen countdown, while a main-looper Handler schedules
 * router-meta checks: first after 15 s, then every 5 s after each mismatch or failure. In the
 * success view, the done button either binds the mesh gateway and logs in with the admin password
 * before going home (abnormal-internet flow) or returns to step two of adding a router. Each
 * request field doubles as an in-flight guard and is cleared in listener cleanups and onDestroy.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;

import com.laki.wifi.R;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.MeshGatewayBindResponse;
import com.dalratra.dalratra.model.response.Router;
import com.dalratra.dalratra.model.response.RouterResponse;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.DefaultVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.GsonObjectRequest;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.AesCipher;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.util.PrefsStore;
import com.dalratra.dalratra.view.CenterPopupDialog;

import java.lang.ref.WeakReference;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class BindInternetSettingSuccessfulActivity extends BaseActivity {
    private ImageView statusImage;
    private TextView statusText, statusHintText;
    private ViewGroup wifiInfoLayout;
    private TextView wifiNameText, wifiPasswordText, adminPasswordText, doneText;
    private ViewGroup progressLayout;
    private TextView countDownText;
    private ProgressBar countDownProgressBar;
    private TextView configCompleteHintText;
    /**
     * Defaults to 60 s and becomes 90 s for an "M6" device type; updateCountDown also derives the
     * progress bar's position from it.
     */
    private long countDownDuration = 60L * 1000;
    private BindCountDownTimer countDownTimer;
    private WeakActivityHandler timeoutHandler;
    /**
     * Each request field is non-null only while that request is in flight; the method that starts
     * it returns early when it is set, so taps or retries cannot send a duplicate.
     */
    private Request<?> routerMetaRequest;
    private GsonObjectRequest<?> loginRequest;
    private Request<?> bindRequest;
    private Router router;
    private boolean fromAbnormalInternet;
    private String adminPassword;
    private String wifiName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_internet_setting_successful);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        statusImage = findViewById(R.id.image_status);
        statusText = findViewById(R.id.text_status);
        statusHintText = findViewById(R.id.hint_status);
        wifiInfoLayout = findViewById(R.id.layout_wifi_info);
        wifiNameText = findViewById(R.id.text_wifi_name);
        wifiPasswordText = findViewById(R.id.text_wifi_password);
        adminPasswordText = findViewById(R.id.text_admin_password);
        doneText = findViewById(R.id.text_done);
        progressLayout = findViewById(R.id.layout_progress);
        countDownText = findViewById(R.id.text_count_down);
        countDownProgressBar = findViewById(R.id.progress_count_down);
        configCompleteHintText = findViewById(R.id.hint_config_complete);
        // The router may stay null; the bind body then omits it and storing the encrypted admin
        // password is skipped.
        router = getIntent() == null ? null : getIntent().getParcelableExtra("extraRouter");
        findViewById(R.id.text_done).setOnClickListener(v -> onDoneClick());
        // When this flag is false, the Wi-Fi details and hint are hidden and done later leads back
        // to step two instead of binding.
        fromAbnormalInternet = getIntent().getBooleanExtra("extraInternetAbnormalUpperLayerActivity", false);
        if (fromAbnormalInternet) {
            statusHintText.setVisibility(View.VISIBLE);
            wifiInfoLayout.setVisibility(View.VISIBLE);
            wifiName = getIntent().getStringExtra("extraWifiName");
            String wifiPassword = getIntent().getStringExtra("extraWifiPassword");
            adminPassword = getIntent().getStringExtra("extraAdminPassword");
            showWifiInfo(wifiName, wifiPassword, adminPassword);
        } else {
            statusHintText.setVisibility(View.INVISIBLE);
            wifiInfoLayout.setVisibility(View.INVISIBLE);
            doneText.setText(getString(R.string.trans0233));
        }
        setStatusView(false);
        // On a fresh instance this is null, so the timer is built with the duration picked just
        // below.
        if (countDownTimer == null) {

            String gatewayId = UtilsManager.Companion.getInstance(this).getGatewayId();
            // For "M6" the bar's max becomes 90 so it advances one step per elapsed second;
            // otherwise the duration stays 60 s and the bar keeps its existing max.
            if("M6".equals(NetworkUtils2.INSTANCE.getDeviceType(gatewayId))){
                countDownDuration = 90L * 1000;
                countDownProgressBar.setMax(90);
            }
            countDownTimer = new BindCountDownTimer(countDownDuration, 1000, new WeakReference<>(this));
        }
        if (timeoutHandler == null) {
            timeoutHandler = new WeakActivityHandler(this);
        }
        // The first router check waits longer than the later retries
        timeoutHandler.sendEmptyMessageDelayed(WHAT_CHECK_META, 15000L);
        countDownTimer.start();
    }

    /**
     * Back presses are swallowed, so the screen is left only through the done button, the retry
     * dialog or a forwarded result.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = null;
        if (routerMetaRequest != null) {
            routerMetaRequest.cancel();
        }
        routerMetaRequest = null;
        if (bindRequest != null) {
            bindRequest.cancel();
        }
        bindRequest = null;
        if (loginRequest != null) {
            loginRequest.cancel();
        }
        loginRequest = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 5 moves on to step two whatever its result code.
        if (requestCode == 5) {
            goToAddRouterStepTwo();
        }
    }

    /**
     * Reached from a matching meta check or from the timer's onFinish; it ends polling by stopping
     * the timer, cancelling any check in flight and dropping queued check messages. Repeating it
     * is harmless since each step tolerates being done twice.
     */
    private void showConfigDone() {
        setStatusView(true);
        doneText.setText(getString(fromAbnormalInternet ? R.string.trans0772 : R.string.trans0233));
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (routerMetaRequest != null) {
            routerMetaRequest.cancel();
        }
        routerMetaRequest = null;
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(WHAT_CHECK_META);
        }
    }

    private void showWifiInfo(String wifiName, String wifiPassword, String adminPassword) {
        // Null extras are shown as empty text rather than the word "null".
        wifiNameText.setText(wifiName == null ? "" : wifiName);
        wifiPasswordText.setText(wifiPassword == null ? "" : wifiPassword);
        adminPasswordText.setText(adminPassword == null ? "" : adminPassword);
    }

    private void updateCountDown(int countDown) {
        // Progress is the elapsed seconds: with a 60 s duration and 45 s left, progress is 60 - 45
        // = 15.
        countDownText.setText(getString(R.string.trans0322) + " " + countDown + "s");
        countDownProgressBar.setProgress((int) (countDownDuration / 1000 - countDown));
    }

    /**
     * The done view hides the progress area and shows the done button; the waiting view does the
     * reverse. The completion hint appears only in the abnormal-internet flow.
     */
    private void setStatusView(boolean done) {
        if (done) {
            statusImage.setImageResource(R.drawable.ic_success);
            statusText.setText(getString(R.string.trans0170));
            statusHintText.setText(getString(R.string.trans0768, wifiName));
            progressLayout.setVisibility(View.GONE);
            if (fromAbnormalInternet) {
                configCompleteHintText.setVisibility(View.VISIBLE);
            }
            doneText.setVisibility(View.VISIBLE);
        } else {
            statusImage.setImageResource(R.drawable.ic_waiting);
            statusText.setText(getString(R.string.trans0771));
            statusHintText.setText(getString(R.string.trans0767));
            progressLayout.setVisibility(View.VISIBLE);
            configCompleteHintText.setVisibility(View.GONE);
            doneText.setVisibility(View.GONE);
        }
    }

    /**
     * Polls once per call and relies on rescheduling for the next attempt; success stops the loop
     * only when the returned serial equals the gateway id.
     */
    private void checkRouterMeta() {
        if (routerMetaRequest != null) {
            return;
        }
        routerMetaRequest = Server.Companion.getInstance().routerMetaGet(null, new DefaultVolleyListener<RouterResponse>(this, true) {
            @Override
            public void cleanup() {
                super.cleanup();
                // Clearing the field lets the next scheduled message start a new check.
                routerMetaRequest = null;
            }

            @Override
            public void onSuccess(RouterResponse response) {
                String id = UtilsManager.Companion.getInstance(BindInternetSettingSuccessfulActivity.this).getGatewayId();
                // Objects.equals treats two nulls as equal, so a null gateway id and a response
                // without a router also count as a match.
                if (Objects.equals(id, response.getRouter() == null ? null : response.getRouter().getSn())) {
                    showConfigDone();
                } else {
                    // Throws if the handler is null; onCreate always creates it before the first
                    // check is queued.
                    Objects.requireNonNull(timeoutHandler).sendEmptyMessageDelayed(WHAT_CHECK_META, CHECK_META_DELAY);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                Objects.requireNonNull(timeoutHandler).sendEmptyMessageDelayed(WHAT_CHECK_META, CHECK_META_DELAY);
            }

            @Override
            public void onFailure(ErrorPrompt errorPrompt) {
                Objects.requireNonNull(timeoutHandler).sendEmptyMessageDelayed(WHAT_CHECK_META, CHECK_META_DELAY);
            }
        });
    }

    /**
     * The loading popup stays up through the bind and the following login; it is dismissed on a
     * bind failure or in the login cleanup.
     */
    private void bindMeshGateway() {
        if (bindRequest != null) {
            return;
        }
        showLoadingPopup(statusImage);
        bindRequest = Server.Companion.getInstance().meshGatewayBind(buildBindRequestBody(), new DefaultAuthVolleyListener<MeshGatewayBindResponse>(this, true) {
            @Override
            public void onSuccess(MeshGatewayBindResponse response) {
                loginRouter();
                // loginRouter only starts an async request, so this runs before any login result.
                // It is skipped without a router, and throws if its serial or adminPassword is
                // null.
                if (router != null) {
                    PrefsStore.INSTANCE.put(Objects.requireNonNull(router.getSn()), AesCipher.INSTANCE.encrypt(null, Objects.requireNonNull(adminPassword)));
                }
            }

            @Override
            public void onFailure(ErrorPrompt errorPrompt) {
                dismissPopup();
                // Reset here so the retry dialog's negative button can send the bind again.
                bindRequest = null;
                // Only E_300402 offers a retry; every other error goes to the default listener
                // handling.
                if (errorPrompt == ErrorPrompt.E_300402) {
                    showRetryDialog();
                } else {
                    super.onFailure(errorPrompt);
                }
            }
        });
    }

    /**
     * Sends the router, serialized with Gson and reparsed as a nested object, plus the admin
     * password. Under org.json, putting a null password removes the key, so a null password leaves
     * it out. On a JSONException the partly built object is still returned.
     */
    private String buildBindRequestBody() {
        JSONObject obj = new JSONObject();
        try {
            if (router != null) {
                obj.put("router", new JSONObject(GsonUtils.INSTANCE.toJson(router)));
            }
            obj.put("password", adminPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public void loginRouter() {
        // Without an admin password, no login is attempted.
        if (adminPassword == null || loginRequest != null) {
            return;
        }
        loginRequest = (GsonObjectRequest<?>) Server.Companion.getInstance().routerLogin(false, adminPassword, new DefaultVolleyListener<String>(this, true) {
            @Override
            public void onSuccess(String response) {
                if (loginRequest != null) {
                    // Stores the login session on the activity through the request object.
                    loginRequest.setSession(BindInternetSettingSuccessfulActivity.this);
                }
            }

            @Override
            public void onFailure(ErrorPrompt errorPrompt) {
                // do nothing
            }

            @Override
            public void cleanup() {
                super.cleanup();
                loginRequest = null;
                bindRequest = null;
                dismissPopup();
                // Cleared before navigating, so the home screen starts without the stored values
                // of this setup.
                UtilsManager.Companion.getInstance(BindInternetSettingSuccessfulActivity.this).clear();
                goToHome();
            }
        });
    }

    /**
     * The positive button gives up and reopens step two, clearing activities above it; the
     * negative button resends the bind.
     */
    private void showRetryDialog() {
        CenterPopupDialog dialog = new CenterPopupDialog(this, null, null, null, getString(R.string.trans0770), getString(R.string.trans0019), getString(R.string.trans0162), false);
        dialog.setPositiveClickListener(v -> {
            dialog.dismiss();
            finish();
            Intent intent = new Intent(BindInternetSettingSuccessfulActivity.this, AddRouterStepTwoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            BindInternetSettingSuccessfulActivity.this.startActivity(intent);
        });
        dialog.setNegativeClickListener(v -> {
            dialog.dismiss();
            bindMeshGateway();
        });
        dialog.show();
    }

    /**
     * The result is set after the start but before finish, so a caller started for result still
     * sees RESULT_OK.
     */
    private void goToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        NetworkUtils2.INSTANCE.setNewTaskFlags(intent);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    private void goToAddRouterStepTwo() {
        Intent intent = new Intent(this, AddRouterStepTwoActivity.class);
        NetworkUtils2.INSTANCE.setClearTopFlags(intent);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Delay between a missed or failed check and the next one; the first check uses its own 15 s
     * delay.
     */
    static final long CHECK_META_DELAY = 5 * 1000;
    /**
     * Message code shared by the scheduling calls, removeMessages in showConfigDone and the
     * handler's dispatch.
     */
    static final int WHAT_CHECK_META = 14;

    /**
     * In the abnormal-internet flow, done binds the gateway; otherwise it only navigates back to
     * step two.
     */
    public void onDoneClick() {
        if (fromAbnormalInternet) {
            bindMeshGateway();
        } else {
            goToAddRouterStepTwo();
        }
    }

    /**
     * Runs on the main looper so checks touch views and fields on the UI thread; the weak
     * reference keeps queued messages from holding the activity alive.
     */
    private static final class WeakActivityHandler extends Handler {
        private final WeakReference<BindInternetSettingSuccessfulActivity> activityRef;

        public WeakActivityHandler(BindInternetSettingSuccessfulActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the activity has been collected are dropped.
            if (activityRef.get() == null) {
                return;
            }
            if (msg.what == WHAT_CHECK_META) {
                BindInternetSettingSuccessfulActivity activity = activityRef.get();
                if (activity != null) {
                    activity.checkRouterMeta();
                }
            }
        }
    }

    /**
     * Ticks once per second; each tick shows the whole seconds left, and the finish forces the
     * success view even when no check has matched.
     */
    private final class BindCountDownTimer extends CountDownTimer {
        private WeakReference<BindInternetSettingSuccessfulActivity> activityRef;

        public BindCountDownTimer(long millisInFuture, long countDownInterval, WeakReference<BindInternetSettingSuccessfulActivity> activityRef) {
            super(millisInFuture, countDownInterval);
            this.activityRef = activityRef;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division floors the remainder, so the first tick at about 59 999 ms shows
            // 59.
            long second = millisUntilFinished / 1000;
            if (activityRef != null) {
                BindInternetSettingSuccessfulActivity activity = activityRef.get();
                if (activity != null) {
                    activity.updateCountDown((int) second);
                }
            }
        }

        @Override
        public void onFinish() {
            if (activityRef != null) {
                BindInternetSettingSuccessfulActivity activity = activityRef.get();
                if (activity != null) {
                    activity.showConfigDone();
                }
            }
        }
    }
}
