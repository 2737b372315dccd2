/*
 * Runs a five-step network diagnosis for the shown mesh and draws each step's progress and an
 * overall quality level. startDiagnose resets the header and starts a chain of router requests
 * through requestDiagnosis: the WAN status check leads to a DNS check, then a latency check, which
 * hands off to startSpeedTest. Each success starts the next request, and any failure stops the
 * chain with level 4 and a failed row. The speed test polls the router through SpeedTestHandler
 * until the result reports done or six retries are used, then scores latency and download speed
 * into a level. updateStepState redraws all five rows from one step number, and tapping a failed
 * row opens a detail screen whose OK result restarts the whole diagnosis.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.laki.wifi.R;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.util.ViewUtils;
import com.dalratra.dalratra.model.NumberUnit;
import com.dalratra.dalratra.model.response.RouterToInternetSpeedResponse;
import com.dalratra.dalratra.model.response.WanDiagnose;
import com.dalratra.dalratra.model.response.WanDiagnoseResponse;
import com.dalratra.dalratra.model.response.WanSpeedResponse;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * The request callbacks and the handler share state through fields: the two request fields mark
 * what is in flight, while mLatency, mSpeedResponse and mRetryCount carry results from one step to
 * the next and into the final score.
 */
public final class DiagnoseActivity extends TitleBarActivity {

    /**
     * Holds the diagnose request in flight. The listener's cleanup sets it back to null, and each
     * chained step overwrites it with the next request.
     */
    private BaseRequest<?> mDiagnoseRequest;

    /**
     * Non-null while a speed-test request is in flight, and startSpeedTest does nothing in that
     * case, so a handler retry and another call cannot overlap. The listener's cleanup clears it
     * before judging the result, so a retry posted from there can start a fresh request.
     */
    private BaseRequest<?> mSpeedTestRequest;

    /**
     * Top image that shows either the diagnosing animation or the level picture. It is reached
     * through a getter that throws while it is unset and a setter that rejects null.
     */
    public GifImageView mTopHintImageView;

    /**
     * Shows the level title for levels 1 to 3. updateNetworkLevel hides it at level 0 and level 4.
     */
    private TextView mNetworkLevelTextView;

    /**
     * Description under the level. updateNetworkLevel sets its text for every level from 0 to 4.
     */
    private TextView mNetworkLevelDescribeTextView;

    /**
     * WAN row. Like the internet and DNS rows, it has a label, a fail text, a result image and a
     * progress view. updateStepState enables the label unless the row failed.
     */
    private TextView mWanTextView;

    /**
     * Visible only when the WAN step is current and failed. Tapping it opens the WAN fail detail.
     */
    private TextView mWanFailTextView;

    /**
     * Selected on success and unselected on fail. It is hidden while the row is being tested or
     * has not been reached, and tapping it while enabled opens the WAN fail detail.
     */
    private ImageView mWanResultImageView;

    /**
     * Shown through ViewUtils.setProgressVisible only while this row is the current step with
     * status testing.
     */
    private View mWanProgressBar;

    /**
     * Internet row. No request is ever made for step 2. The row shows as passed when the WAN
     * status is connected, and as failed when the status is linked.
     */
    private TextView mInternetTextView;

    private TextView mInternetFailTextView;

    private ImageView mInternetResultImageView;

    private View mInternetProgressBar;

    /**
     * DNS row, filled by the wan_dns request. It passes when the response carries no error info.
     */
    private TextView mDnsTextView;

    private TextView mDnsFailTextView;

    private ImageView mDnsResultImageView;

    private View mDnsProgressBar;

    /**
     * Delay row label. It is disabled until the latency step is reached and after that step fails.
     */
    private TextView mDelayTextView;

    /**
     * Bound to the text_delay_fail view, but used both as the fail text and as the value display.
     * It shows the measured latency, such as 35ms, once the step succeeds, and a failure string
     * when it fails.
     */
    private TextView mDelayValueTextView;

    /**
     * Hidden after success, because the latency text with its arrow drawable takes its place. It
     * is shown unselected on fail.
     */
    private ImageView mDelayResultImageView;

    private View mDelayProgressBar;

    /**
     * Speed row label. It is enabled only while step 5 is current and has not failed.
     */
    private TextView mSpeedTextView;

    /**
     * Bound to the text_speed_fail view. It shows the formatted download speed on success and a
     * failure string on fail.
     */
    private TextView mSpeedValueTextView;

    private ImageView mSpeedResultImageView;

    private View mSpeedProgressBar;

    /**
     * Latest measured latency, which the delay row prints with ms appended. -1 marks no
     * measurement: startDiagnose sets it, and so does a latency response without a value.
     * calculateNetworkLevel and the delay row text read it.
     */
    private long mLatency;

    /**
     * Latest speed-test response. onSuccess sets it and onFailure clears it, and the cleanup
     * callback inspects it to choose between done, retry and failure. Its download value feeds
     * both the level score and the speed row text.
     */
    private RouterToInternetSpeedResponse mSpeedResponse;

    /**
     * Posts delayed speed-test retries. onCreate creates it, and the speed-test cleanup rebuilds
     * it if it is null.
     */
    private SpeedTestHandler mWanSpeedTestHandler;

    /**
     * Number of speed-test retries scheduled so far in the current test. onSpeedTestFinished
     * resets it to 0. With the limit of 6, a test sends at most seven requests: the first one plus
     * six polls.
     */
    private int mRetryCount;

    /**
     * Main-looper handler that turns a delayed message into another speed-test poll. It holds the
     * activity through a WeakReference, so a pending message does not keep a closed activity
     * reachable, and it drops the message once the activity has been collected.
     */
    public static final class SpeedTestHandler extends Handler {

        private final WeakReference<DiagnoseActivity> activityRef;

        @Override
        public void handleMessage(Message message) {
            Bundle data;
            Intrinsics.checkNotNullParameter(message, "msg");
            super.handleMessage(message);
            // The activity may have been collected while the message waited out its 5000 ms delay.
            if (this.activityRef.get() == null) {
                return;
            }
            // Message code 9 with a step in its data is the retry message built in the speed-test
            // cleanup, and any other message is ignored. Passing retry=true makes the next request
            // send force=false.
            if (message.what == 9 && (data = message.getData()) != null) {
                int step = data.getInt("step");
                // The reference is fetched again and null-checked, because a weak reference can
                // clear between two get calls.
                DiagnoseActivity diagnoseActivity = this.activityRef.get();
                if (diagnoseActivity != null) {
                    diagnoseActivity.startSpeedTest(step, true);
                }
            }
        }

        public SpeedTestHandler(DiagnoseActivity diagnoseActivity) {
            // Bound to the main looper, so handleMessage and the view updates it triggers run on
            // the UI thread, whichever thread builds the handler.
            super(Looper.getMainLooper());
            Intrinsics.checkNotNullParameter(diagnoseActivity, "activity");
            this.activityRef = new WeakReference<>(diagnoseActivity);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Binds every view, wires the tap targets and starts the diagnosis at once. Binding must
        // come first, because updateNetworkLevel and updateStepState throw on any view field that
        // is still null.
        super.onCreate(bundle);
        setContentView(R.layout.activity_diagnose);
        View imageHint = findViewById(R.id.image_hint);
        // Each lookup is checked, so a layout missing an id fails here with the lookup text in the
        // message, rather than later with a cast or a null view.
        Intrinsics.checkNotNullExpressionValue(imageHint, "findViewById(R.id.image_hint)");
        setTopHintImageView((GifImageView) imageHint);
        View textLevel = findViewById(R.id.text_level);
        Intrinsics.checkNotNullExpressionValue(textLevel, "findViewById(R.id.text_level)");
        this.mNetworkLevelTextView = (TextView) textLevel;
        View textLevelDescribe = findViewById(R.id.text_level_describe);
        Intrinsics.checkNotNullExpressionValue(textLevelDescribe, "findViewById(R.id.text_level_describe)");
        this.mNetworkLevelDescribeTextView = (TextView) textLevelDescribe;
        View textWan = findViewById(R.id.text_wan);
        Intrinsics.checkNotNullExpressionValue(textWan, "findViewById(R.id.text_wan)");
        this.mWanTextView = (TextView) textWan;
        View textWanFail = findViewById(R.id.text_wan_fail);
        Intrinsics.checkNotNullExpressionValue(textWanFail, "findViewById(R.id.text_wan_fail)");
        this.mWanFailTextView = (TextView) textWanFail;
        View imageWanResult = findViewById(R.id.image_wan_result);
        Intrinsics.checkNotNullExpressionValue(imageWanResult, "findViewById(R.id.image_wan_result)");
        this.mWanResultImageView = (ImageView) imageWanResult;
        View progressWan = findViewById(R.id.progress_wan);
        Intrinsics.checkNotNullExpressionValue(progressWan, "findViewById(R.id.progress_wan)");
        // Progress views are kept as plain View, because only their visibility is changed, through
        // ViewUtils.setProgressVisible.
        this.mWanProgressBar = progressWan;
        View textInternet = findViewById(R.id.text_internet);
        Intrinsics.checkNotNullExpressionValue(textInternet, "findViewById(R.id.text_internet)");
        this.mInternetTextView = (TextView) textInternet;
        View textInternetFail = findViewById(R.id.text_internet_fail);
        Intrinsics.checkNotNullExpressionValue(textInternetFail, "findViewById(R.id.text_internet_fail)");
        this.mInternetFailTextView = (TextView) textInternetFail;
        View imageInternetResult = findViewById(R.id.image_internet_result);
        Intrinsics.checkNotNullExpressionValue(imageInternetResult, "findViewById(R.id.image_internet_result)");
        this.mInternetResultImageView = (ImageView) imageInternetResult;
        View progressInternet = findViewById(R.id.progress_internet);
        Intrinsics.checkNotNullExpressionValue(progressInternet, "findViewById(R.id.progress_internet)");
        this.mInternetProgressBar = progressInternet;
        View textDns = findViewById(R.id.text_dns);
        Intrinsics.checkNotNullExpressionValue(textDns, "findViewById(R.id.text_dns)");
        this.mDnsTextView = (TextView) textDns;
        View textDnsFail = findViewById(R.id.text_dns_fail);
        Intrinsics.checkNotNullExpressionValue(textDnsFail, "findViewById(R.id.text_dns_fail)");
        this.mDnsFailTextView = (TextView) textDnsFail;
        View imageDnsResult = findViewById(R.id.image_dns_result);
        Intrinsics.checkNotNullExpressionValue(imageDnsResult, "findViewById(R.id.image_dns_result)");
        this.mDnsResultImageView = (ImageView) imageDnsResult;
        View progressDns = findViewById(R.id.progress_dns);
        Intrinsics.checkNotNullExpressionValue(progressDns, "findViewById(R.id.progress_dns)");
        this.mDnsProgressBar = progressDns;
        View textDelay = findViewById(R.id.text_delay);
        Intrinsics.checkNotNullExpressionValue(textDelay, "findViewById(R.id.text_delay)");
        this.mDelayTextView = (TextView) textDelay;
        View textDelayFail = findViewById(R.id.text_delay_fail);
        Intrinsics.checkNotNullExpressionValue(textDelayFail, "findViewById(R.id.text_delay_fail)");
        // The delay fail view doubles as the delay value view. The speed row below follows the
        // same pattern.
        this.mDelayValueTextView = (TextView) textDelayFail;
        View imageDelayResult = findViewById(R.id.image_delay_result);
        Intrinsics.checkNotNullExpressionValue(imageDelayResult, "findViewById(R.id.image_delay_result)");
        this.mDelayResultImageView = (ImageView) imageDelayResult;
        View progressDelay = findViewById(R.id.progress_delay);
        Intrinsics.checkNotNullExpressionValue(progressDelay, "findViewById(R.id.progress_delay)");
        this.mDelayProgressBar = progressDelay;
        View textSpeed = findViewById(R.id.text_speed);
        Intrinsics.checkNotNullExpressionValue(textSpeed, "findViewById(R.id.text_speed)");
        this.mSpeedTextView = (TextView) textSpeed;
        View textSpeedFail = findViewById(R.id.text_speed_fail);
        Intrinsics.checkNotNullExpressionValue(textSpeedFail, "findViewById(R.id.text_speed_fail)");
        this.mSpeedValueTextView = (TextView) textSpeedFail;
        View imageSpeedResult = findViewById(R.id.image_speed_result);
        Intrinsics.checkNotNullExpressionValue(imageSpeedResult, "findViewById(R.id.image_speed_result)");
        this.mSpeedResultImageView = (ImageView) imageSpeedResult;
        View progressSpeed = findViewById(R.id.progress_speed);
        Intrinsics.checkNotNullExpressionValue(progressSpeed, "findViewById(R.id.progress_speed)");
        this.mSpeedProgressBar = progressSpeed;
        // Intrinsics.throwUninitializedPropertyAccessException throws, so the null assignment
        // after it is never reached, and the listener is only ever set on a bound view. Every view
        // check in this class follows this pattern.
        TextView wanFailTextView = this.mWanFailTextView;
        if (wanFailTextView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mWanFailTextView");
            wanFailTextView = null;
        }
        // Each fail text and each result image forwards to its own static handler. That handler
        // passes the view field to onResultViewClick, which picks the detail screen by view id.
        wanFailTextView.setOnClickListener(clickedView -> onWanFailClick(this, clickedView));
        ImageView wanResultImageView = this.mWanResultImageView;
        if (wanResultImageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mWanResultImageView");
            wanResultImageView = null;
        }
        wanResultImageView.setOnClickListener(clickedView -> onWanResultClick(this, clickedView));
        TextView internetFailTextView = this.mInternetFailTextView;
        if (internetFailTextView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mInternetFailTextView");
            internetFailTextView = null;
        }
        internetFailTextView.setOnClickListener(clickedView -> onInternetFailClick(this, clickedView));
        ImageView internetResultImageView = this.mInternetResultImageView;
        if (internetResultImageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mInternetResultImageView");
            internetResultImageView = null;
        }
        internetResultImageView.setOnClickListener(clickedView -> onInternetResultClick(this, clickedView));
        TextView dnsFailTextView = this.mDnsFailTextView;
        if (dnsFailTextView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDnsFailTextView");
            dnsFailTextView = null;
        }
        dnsFailTextView.setOnClickListener(clickedView -> onDnsFailClick(this, clickedView));
        ImageView dnsResultImageView = this.mDnsResultImageView;
        if (dnsResultImageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDnsResultImageView");
            dnsResultImageView = null;
        }
        dnsResultImageView.setOnClickListener(clickedView -> onDnsResultClick(this, clickedView));
        TextView delayFailTextView = this.mDelayValueTextView;
        if (delayFailTextView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDelayValueTextView");
            delayFailTextView = null;
        }
        delayFailTextView.setOnClickListener(clickedView -> onDelayFailClick(this, clickedView));
        ImageView delayResultImageView = this.mDelayResultImageView;
        if (delayResultImageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDelayResultImageView");
            delayResultImageView = null;
        }
        delayResultImageView.setOnClickListener(clickedView -> onDelayResultClick(this, clickedView));
        TextView speedFailTextView = this.mSpeedValueTextView;
        if (speedFailTextView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSpeedValueTextView");
            speedFailTextView = null;
        }
        speedFailTextView.setOnClickListener(clickedView -> onSpeedFailClick(this, clickedView));
        ImageView speedResultImageView = this.mSpeedResultImageView;
        if (speedResultImageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSpeedResultImageView");
            speedResultImageView = null;
        }
        speedResultImageView.setOnClickListener(clickedView -> onSpeedResultClick(this, clickedView));
        // Created before startDiagnose, so the speed-test cleanup finds it ready. That cleanup
        // also rebuilds it if it is null.
        this.mWanSpeedTestHandler = new SpeedTestHandler(this);
        // The diagnosis starts on every onCreate, including a recreation after a configuration
        // change, because nothing is restored from the bundle.
        startDiagnose();
    }

    /**
     * The ten tap handlers, one for each fail text and each result image, all share one shape.
     * Each reads its view from the activity field instead of using the clicked view, throws if
     * that field is unbound, and defers to onResultViewClick.
     */
    private static final void onWanFailClick(DiagnoseActivity diagnoseActivity, View view) {
        Intrinsics.checkNotNullParameter(diagnoseActivity, "this$0");
        TextView textView = diagnoseActivity.mWanFailTextView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mWanFailTextView");
            textView = null;
        }
        diagnoseActivity.onResultViewClick(textView);
    }

    private static final void onWanResultClick(DiagnoseActivity diagnoseActivity, View view) {
        Intrinsics.checkNotNullParameter(diagnoseActivity, "this$0");
        ImageView imageView = diagnoseActivity.mWanResultImageView;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mWanResultImageView");
            imageView = null;
        }
        diagnoseActivity.onResultViewClick(imageView);
    }

    private static final void onInternetFailClick(DiagnoseActivity diagnoseActivity, View view) {
        Intrinsics.checkNotNullParameter(diagnoseActivity, "this$0");
        TextView textView = diagnoseActivity.mInternetFailTextView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mInternetFailTextView");
            textView = null;
        }
        diagnoseActivity.onResultViewClick(textView);
    }

    private static final void onInternetResultClick(DiagnoseActivity diagnoseActivity, View view) {
        Intrinsics.checkNotNullParameter(diagnoseActivity, "this$0");
        ImageView imageView = diagnoseActivity.mInternetResultImageView;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mInternetResultImageView");
            imageView = null;
        }
        diagnoseActivity.onResultViewClick(imageView);
    }

    private static final void onDnsFailClick(DiagnoseActivity diagnoseActivity, View view) {
        Intrinsics.checkNotNullParameter(diagnoseActivity, "this$0");
        TextView textView = diagnoseActivity.mDnsFailTextView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDnsFailTextView");
            textView = null;
        }
        diagnoseActivity.onResultViewClick(textView);
    }

    private static final void onDnsResultClick(DiagnoseActivity diagnoseActivity, View view) {
        Intrinsics.checkNotNullParameter(diagnoseActivity, "this$0");
        ImageView imageView = diagnoseActivity.mDnsResultImageView;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDnsResultImageView");
            imageView = null;
        }
        diagnoseActivity.onResultViewClick(imageView);
    }

    private static final void onDelayFailClick(DiagnoseActivity diagnoseActivity, View view) {
        Intrinsics.checkNotNullParameter(diagnoseActivity, "this$0");
        TextView textView = diagnoseActivity.mDelayValueTextView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDelayValueTextView");
            textView = null;
        }
        diagnoseActivity.onResultViewClick(textView);
    }

    private static final void onDelayResultClick(DiagnoseActivity diagnoseActivity, View view) {
        Intrinsics.checkNotNullParameter(diagnoseActivity, "this$0");
        ImageView imageView = diagnoseActivity.mDelayResultImageView;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDelayResultImageView");
            imageView = null;
        }
        diagnoseActivity.onResultViewClick(imageView);
    }

    private static final void onSpeedFailClick(DiagnoseActivity diagnoseActivity, View view) {
        Intrinsics.checkNotNullParameter(diagnoseActivity, "this$0");
        TextView textView = diagnoseActivity.mSpeedValueTextView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSpeedValueTextView");
            textView = null;
        }
        diagnoseActivity.onResultViewClick(textView);
    }

    private static final void onSpeedResultClick(DiagnoseActivity diagnoseActivity, View view) {
        Intrinsics.checkNotNullParameter(diagnoseActivity, "this$0");
        ImageView imageView = diagnoseActivity.mSpeedResultImageView;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSpeedResultImageView");
            imageView = null;
        }
        diagnoseActivity.onResultViewClick(imageView);
    }

    private final void onResultViewClick(View view) {
        // Maps a tapped view id to a fail type and opens the detail screen. Result images act only
        // while enabled; fail texts act unconditionally. For the delay and speed rows, the tapped
        // text also shows the value after success, so tapping it opens the detail then as well.
        switch (view.getId()) {
            // This case and the delay text case leave the switch and reach the shared delay call
            // at the end. Every other known id returns right after opening its own detail.
            case R.id.image_delay_result:
                if (!view.isEnabled()) {
                    return;
                }
                break;
            case R.id.image_dns_result:
                if (!view.isEnabled()) {
                    return;
                }
                openFailDetail("dnsDiagnoseFail", 3);
                return;
            case R.id.image_internet_result:
                if (!view.isEnabled()) {
                    return;
                }
                openFailDetail("internetDiagnoseFail", 2);
                return;
            case R.id.image_speed_result:
                if (!view.isEnabled()) {
                    return;
                }
                openFailDetail("speedDiagnoseFail", 5);
                return;
            case R.id.image_wan_result:
                if (!view.isEnabled()) {
                    return;
                }
                openFailDetail("wanDiagnoseFail", 1);
                return;
            // Fail-text ids are matched in a second switch, which is reached only when the id is
            // not one of the five result images. Unknown ids do nothing.
            default:
                switch (view.getId()) {
                    // Breaks out of both switches to the delay detail call below.
                    case R.id.text_delay_fail:
                        break;
                    case R.id.text_dns_fail:
                        openFailDetail("dnsDiagnoseFail", 3);
                        return;
                    case R.id.text_internet_fail:
                        openFailDetail("internetDiagnoseFail", 2);
                        return;
                    case R.id.text_speed_fail:
                        openFailDetail("speedDiagnoseFail", 5);
                        return;
                    case R.id.text_wan_fail:
                        openFailDetail("wanDiagnoseFail", 1);
                        return;
                    default:
                        return;
                }
        }
        // Reached only from the two delay cases, since every other path has already returned.
        openFailDetail("delayDiagnoseFail", 4);
    }

    private final void openFailDetail(String failType, int step) {
        // Opens DiagnoseFailDetailActivity with the fail type as an extra. Request code 31 routes
        // its result back to onActivityResult, which restarts the diagnosis on an OK result that
        // carries one of the known types.
        Intent intent = new Intent(this, DiagnoseFailDetailActivity.class);
        intent.putExtra("extraDiagnoseFailType", failType);
        startActivityForResult(intent, 31);
    }

    /**
     * Scores latency and download speed (up to 50 points each) and maps the sum to a level:
     * 1 excellent, 2 good, 3 weak, 4 bad.
     */
    private final int calculateNetworkLevel() {
        long latency = this.mLatency;
        int speedScore = 0;
        // Latency score by range: up to 50 gives 50, 51 to 120 gives 40, 121 to 150 gives 30, 151
        // to 999 gives 20, and 1000 or more gives 0. For example, 130 fails the first two tests
        // and lands in 121 to 150, scoring 30.
        int latencyScore = latency <= 50 ? 50 : (51 > latency || latency > 120) ? (121 > latency || latency > 150) ? (151 > latency || latency > 999) ? 0 : 20 : 30 : 40;
        // A missing response, WAN part or speed part counts as a download of 0, which scores 0
        // below.
        long down = (this.mSpeedResponse == null || this.mSpeedResponse.getWanSpeedResponse() == null || this.mSpeedResponse.getWanSpeedResponse().getSpeedResponse() == null) ? 0 : this.mSpeedResponse.getWanSpeedResponse().getSpeedResponse().getDown();
        // The raw download value divided by one million. For example, 20,000,000 gives 20.0, which
        // scores 30 below.
        float downMbps = ((float) down) / 1000000.0f;
        // Speed score: 64 and up gives 50, 32 to under 64 gives 40, 8 to under 32 gives 30, and
        // 0.04 to under 8 gives 20. Anything below 0.04 keeps the initial 0.
        if (downMbps >= 64.0f) {
            speedScore = 50;
        } else if (downMbps < 64.0f && downMbps >= 32.0f) {
            speedScore = 40;
        } else if (downMbps < 32.0f && downMbps >= 8.0f) {
            speedScore = 30;
        } else if (downMbps < 8.0f && downMbps >= 0.04) {
            speedScore = 20;
        }
        // Both scores are multiples of 10, so the total is one of 0, 10 and so on up to 100. For
        // example, latency 30 (50 points) plus 20.0 (30 points) totals 80, level 2; latency 200
        // (20) plus 5.0 (20) totals 40, level 4.
        int totalScore = latencyScore + speedScore;
        int level = 1;
        // A total above 80, meaning 90 or 100, keeps level 1. Otherwise 61 to 80 gives 2, 41 to 60
        // gives 3, and 40 or less gives 4.
        if (totalScore <= 80) {
            boolean isWeak = false;
            boolean isGood = 61 <= totalScore && totalScore <= 80;
            if (isGood) {
                level = 2;
            } else {
                if (41 <= totalScore && totalScore <= 60) {
                    isWeak = true;
                }
                if (isWeak) {
                    level = 3;
                } else {
                    level = 4;
                }
            }
        }
        return level;
    }

    private final void onSpeedTestFinished(boolean failed, int step) {
        // Ends the speed test and resets the retry counter for the next run. It then either marks
        // row 5 failed with level 4, or scores the stored latency and download speed and marks the
        // row passed.
        this.mRetryCount = 0;
        if (failed) {
            updateNetworkLevel(4);
            updateStepState(step, "fail");
            return;
        }
        updateNetworkLevel(calculateNetworkLevel());
        updateStepState(step, "success");
    }

    private final void startSpeedTest(int step, boolean retry) {
        // Starts one speed-test request for the given row unless one is already in flight. The
        // hand-off from the latency step passes retry=false, while polls from SpeedTestHandler
        // pass retry=true. Each poll sets the row to testing again, which keeps its progress view
        // showing through the retries.
        if (this.mSpeedTestRequest == null) {
            updateStepState(step, "testing");
            // The mesh id sent to the router is the shown mesh id that UtilsManager stores.
            String shownMeshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
            JSONObject params = new JSONObject();
            try {
                params.put("mesh_id", shownMeshId);
                // force is the inverse of retry: true only for the first request of a test, and
                // false for every poll that follows.
                params.put("force", !retry);
            } catch (JSONException e) {
                // A JSONException is only logged, and the request still goes out with whatever
                // parameters were put before it.
                e.printStackTrace();
            }
            String paramsString = params.toString();
            Intrinsics.checkNotNullExpressionValue(paramsString, "params.toString()");
            // Kept in the field so the check at the top rejects overlapping calls until the
            // listener's cleanup clears it.
            this.mSpeedTestRequest = (BaseRequest) Server.Companion.getInstance().meshWanSpeedTest(true, paramsString,
                    new DefaultAuthVolleyListener<RouterToInternetSpeedResponse>(this, false) {
                @Override
                public void onSuccess(RouterToInternetSpeedResponse response) {
                    // Only stores the response. Whether the test has finished is decided in
                    // cleanup from the status it carries.
                    Intrinsics.checkNotNullParameter(response, "response");
                    DiagnoseActivity.this.mSpeedResponse = response;
                }

                @Override
                public void cleanup() {
                    // Judges the outcome from mSpeedResponse. Status done ends the test as passed;
                    // any other status schedules another poll while fewer than six retries were
                    // made. A missing response, a missing WAN part or used-up retries end the test
                    // as failed. The request field is cleared first, so the scheduled poll can
                    // start a new request.
                    super.cleanup();
                    DiagnoseActivity.this.mSpeedTestRequest = null;
                    boolean failed = true;
                    RouterToInternetSpeedResponse speedResponse = DiagnoseActivity.this.mSpeedResponse;
                    // Without a response or WAN part, failed stays true and the test ends at once
                    // without a retry.
                    if (speedResponse != null && speedResponse.getWanSpeedResponse() != null) {
                        WanSpeedResponse wanSpeedResponse = speedResponse.getWanSpeedResponse();
                        if (Intrinsics.areEqual("done", wanSpeedResponse.getSpeedTestStatus())) {
                            failed = false;
                        } else if (DiagnoseActivity.this.mRetryCount < 6) {
                            // the router is still measuring, poll again after a delay
                            DiagnoseActivity.this.mRetryCount = DiagnoseActivity.this.mRetryCount + 1;
                            // Rebuilds the handler if it is missing, so the retry can still be
                            // posted.
                            if (DiagnoseActivity.this.mWanSpeedTestHandler == null) {
                                DiagnoseActivity.this.mWanSpeedTestHandler = new SpeedTestHandler(DiagnoseActivity.this);
                            }
                            Handler handler = DiagnoseActivity.this.mWanSpeedTestHandler;
                            // Message code 9 and the step in the data bundle are what
                            // SpeedTestHandler.handleMessage checks for.
                            Message message = handler.obtainMessage();
                            Intrinsics.checkNotNullExpressionValue(message, "mWanSpeedTestHandler!!.obtainMessage()");
                            message.what = 9;
                            Bundle bundle = new Bundle();
                            bundle.putInt("step", step);
                            message.setData(bundle);
                            // Polls are 5000 ms apart, so six retries add up to about 30 seconds
                            // of waiting, plus the time the requests themselves take.
                            DiagnoseActivity.this.mWanSpeedTestHandler.sendMessageDelayed(message, 5000L);
                            // Returning here skips onSpeedTestFinished, so the row stays in
                            // testing and the counter keeps its value until the next poll is
                            // judged.
                            return;
                        }
                    }
                    // Reached on status done, on a missing response or WAN part, or once six
                    // retries have been used. onSpeedTestFinished then resets the counter and
                    // draws the result.
                    DiagnoseActivity.this.onSpeedTestFinished(failed, step);
                }

                @Override
                public void onFailure(ErrorPrompt errorPrompt) {
                    Intrinsics.checkNotNullParameter(errorPrompt, "errorPrompt");
                    // Clears the stored response, so cleanup finds no result and ends the test as
                    // failed instead of judging an earlier poll's response.
                    super.onFailure(errorPrompt);
                    DiagnoseActivity.this.mSpeedResponse = null;
                }

                @Override
                public boolean onInvalidSession(boolean z) {
                    // An invalid session sends the user to the entry screen through NetworkUtils2,
                    // closes this activity and returns true to the listener.
                    NetworkUtils2.INSTANCE.navigateToEntry(DiagnoseActivity.this);
                    DiagnoseActivity.this.finish();
                    return true;
                }
            });
        }
    }

    private final void updateStepState(int step, String status) {
        // Redraws all five rows from one current step and its status: testing, fail or success.
        // Rows before the step show as passed, the current row follows the status, and rows after
        // it are disabled and hidden. For example, step 3 with testing shows WAN and internet as
        // passed and a spinner on DNS, and hides delay and speed.
        if (step == 1) {
            TextView wanTextView = this.mWanTextView;
            if (wanTextView != null) {
                // WAN row as the current step: the label is disabled only on fail, the fail text
                // shows only on fail, and the result image is hidden only while testing.
                wanTextView.setEnabled(!Intrinsics.areEqual("fail", status));
                TextView wanFailTextView = this.mWanFailTextView;
                if (wanFailTextView != null) {
                    wanFailTextView.setVisibility(Intrinsics.areEqual("fail", status) ? View.VISIBLE : View.GONE);
                    ImageView wanResultImageView = this.mWanResultImageView;
                    if (wanResultImageView != null) {
                        wanResultImageView.setVisibility(Intrinsics.areEqual("testing", status) ? View.GONE : View.VISIBLE);
                        // Selection changes only for fail or success. Any other status leaves the
                        // previous selected state in place.
                        if (Intrinsics.areEqual("fail", status)) {
                            ImageView resultImageView = this.mWanResultImageView;
                            if (resultImageView != null) {
                                resultImageView.setSelected(false);
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mWanResultImageView");
                                throw null;
                            }
                        } else if (Intrinsics.areEqual("success", status)) {
                            ImageView resultImageView = this.mWanResultImageView;
                            if (resultImageView != null) {
                                resultImageView.setSelected(true);
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mWanResultImageView");
                                throw null;
                            }
                        }
                        View wanProgressBar = this.mWanProgressBar;
                        if (wanProgressBar != null) {
                            ViewUtils.setProgressVisible(wanProgressBar, Intrinsics.areEqual("testing", status));
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mWanProgressBar");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mWanResultImageView");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mWanFailTextView");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mWanTextView");
                throw null;
            }
        } else {
            // Any step other than 1, including values below 1, draws the WAN row as passed: label
            // enabled, fail text hidden, result image shown and selected, spinner hidden.
            TextView wanTextView = this.mWanTextView;
            if (wanTextView != null) {
                wanTextView.setEnabled(true);
                TextView wanFailTextView = this.mWanFailTextView;
                if (wanFailTextView != null) {
                    wanFailTextView.setVisibility(View.GONE);
                    ImageView wanResultImageView = this.mWanResultImageView;
                    if (wanResultImageView != null) {
                        wanResultImageView.setVisibility(View.VISIBLE);
                        ImageView resultImageView = this.mWanResultImageView;
                        if (resultImageView != null) {
                            resultImageView.setSelected(true);
                            View wanProgressBar = this.mWanProgressBar;
                            if (wanProgressBar != null) {
                                ViewUtils.setProgressVisible(wanProgressBar, false);
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mWanProgressBar");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mWanResultImageView");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mWanResultImageView");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mWanFailTextView");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mWanTextView");
                throw null;
            }
        }
        // Internet row: current when the step is 2, passed when the step is above 2, and not yet
        // reached otherwise.
        if (step == 2) {
            TextView internetTextView = this.mInternetTextView;
            if (internetTextView != null) {
                internetTextView.setEnabled(!Intrinsics.areEqual("fail", status));
                TextView internetFailTextView = this.mInternetFailTextView;
                if (internetFailTextView != null) {
                    internetFailTextView.setVisibility(Intrinsics.areEqual("fail", status) ? View.VISIBLE : View.GONE);
                    ImageView internetResultImageView = this.mInternetResultImageView;
                    if (internetResultImageView != null) {
                        internetResultImageView.setVisibility(Intrinsics.areEqual("testing", status) ? View.GONE : View.VISIBLE);
                        if (Intrinsics.areEqual("fail", status)) {
                            ImageView resultImageView = this.mInternetResultImageView;
                            if (resultImageView != null) {
                                resultImageView.setSelected(false);
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mInternetResultImageView");
                                throw null;
                            }
                        } else if (Intrinsics.areEqual("success", status)) {
                            ImageView resultImageView = this.mInternetResultImageView;
                            if (resultImageView != null) {
                                resultImageView.setSelected(true);
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mInternetResultImageView");
                                throw null;
                            }
                        }
                        View internetProgressBar = this.mInternetProgressBar;
                        if (internetProgressBar != null) {
                            ViewUtils.setProgressVisible(internetProgressBar, Intrinsics.areEqual("testing", status));
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mInternetProgressBar");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mInternetResultImageView");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mInternetFailTextView");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mInternetTextView");
                throw null;
            }
        } else if (step > 2) {
            TextView internetTextView = this.mInternetTextView;
            if (internetTextView != null) {
                internetTextView.setEnabled(true);
                TextView internetFailTextView = this.mInternetFailTextView;
                if (internetFailTextView != null) {
                    internetFailTextView.setVisibility(View.GONE);
                    ImageView internetResultImageView = this.mInternetResultImageView;
                    if (internetResultImageView != null) {
                        internetResultImageView.setVisibility(View.VISIBLE);
                        ImageView resultImageView = this.mInternetResultImageView;
                        if (resultImageView != null) {
                            resultImageView.setSelected(true);
                            View internetProgressBar = this.mInternetProgressBar;
                            if (internetProgressBar != null) {
                                ViewUtils.setProgressVisible(internetProgressBar, false);
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mInternetProgressBar");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mInternetResultImageView");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mInternetResultImageView");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mInternetFailTextView");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mInternetTextView");
                throw null;
            }
        } else {
            // Before this row is reached, the label is disabled and the result image, fail text
            // and spinner are hidden. The image's selected state is left as it was.
            TextView internetTextView = this.mInternetTextView;
            if (internetTextView != null) {
                internetTextView.setEnabled(false);
                TextView internetFailTextView = this.mInternetFailTextView;
                if (internetFailTextView != null) {
                    internetFailTextView.setVisibility(View.GONE);
                    ImageView internetResultImageView = this.mInternetResultImageView;
                    if (internetResultImageView != null) {
                        internetResultImageView.setVisibility(View.GONE);
                        View internetProgressBar = this.mInternetProgressBar;
                        if (internetProgressBar != null) {
                            ViewUtils.setProgressVisible(internetProgressBar, false);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mInternetProgressBar");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mInternetResultImageView");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mInternetFailTextView");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mInternetTextView");
                throw null;
            }
        }
        // DNS row: current when the step is 3, passed when the step is above 3, and not yet
        // reached otherwise, in the same way as the internet row.
        if (step == 3) {
            TextView dnsTextView = this.mDnsTextView;
            if (dnsTextView != null) {
                dnsTextView.setEnabled(!Intrinsics.areEqual("fail", status));
                TextView dnsFailTextView = this.mDnsFailTextView;
                if (dnsFailTextView != null) {
                    dnsFailTextView.setVisibility(Intrinsics.areEqual("fail", status) ? View.VISIBLE : View.GONE);
                    ImageView dnsResultImageView = this.mDnsResultImageView;
                    if (dnsResultImageView != null) {
                        dnsResultImageView.setVisibility(Intrinsics.areEqual("testing", status) ? View.GONE : View.VISIBLE);
                        if (Intrinsics.areEqual("fail", status)) {
                            ImageView resultImageView = this.mDnsResultImageView;
                            if (resultImageView != null) {
                                resultImageView.setSelected(false);
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mDnsResultImageView");
                                throw null;
                            }
                        } else if (Intrinsics.areEqual("success", status)) {
                            ImageView resultImageView = this.mDnsResultImageView;
                            if (resultImageView != null) {
                                resultImageView.setSelected(true);
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mDnsResultImageView");
                                throw null;
                            }
                        }
                        View dnsProgressBar = this.mDnsProgressBar;
                        if (dnsProgressBar != null) {
                            ViewUtils.setProgressVisible(dnsProgressBar, Intrinsics.areEqual("testing", status));
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mDnsProgressBar");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mDnsResultImageView");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mDnsFailTextView");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mDnsTextView");
                throw null;
            }
        } else if (step > 3) {
            TextView dnsTextView = this.mDnsTextView;
            if (dnsTextView != null) {
                dnsTextView.setEnabled(true);
                TextView dnsFailTextView = this.mDnsFailTextView;
                if (dnsFailTextView != null) {
                    dnsFailTextView.setVisibility(View.GONE);
                    ImageView dnsResultImageView = this.mDnsResultImageView;
                    if (dnsResultImageView != null) {
                        dnsResultImageView.setVisibility(View.VISIBLE);
                        ImageView resultImageView = this.mDnsResultImageView;
                        if (resultImageView != null) {
                            resultImageView.setSelected(true);
                            View dnsProgressBar = this.mDnsProgressBar;
                            if (dnsProgressBar != null) {
                                ViewUtils.setProgressVisible(dnsProgressBar, false);
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mDnsProgressBar");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mDnsResultImageView");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mDnsResultImageView");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mDnsFailTextView");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mDnsTextView");
                throw null;
            }
        } else {
            TextView dnsTextView = this.mDnsTextView;
            if (dnsTextView != null) {
                dnsTextView.setEnabled(false);
                TextView dnsFailTextView = this.mDnsFailTextView;
                if (dnsFailTextView != null) {
                    dnsFailTextView.setVisibility(View.GONE);
                    ImageView dnsResultImageView = this.mDnsResultImageView;
                    if (dnsResultImageView != null) {
                        dnsResultImageView.setVisibility(View.GONE);
                        View dnsProgressBar = this.mDnsProgressBar;
                        if (dnsProgressBar != null) {
                            ViewUtils.setProgressVisible(dnsProgressBar, false);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mDnsProgressBar");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mDnsResultImageView");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mDnsFailTextView");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mDnsTextView");
                throw null;
            }
        }
        // The delay row differs from the first three. Its value text is shown for every status
        // except testing, not only on fail, and holds either a failure string or the latency.
        if (step == 4) {
            TextView delayTextView = this.mDelayTextView;
            if (delayTextView != null) {
                delayTextView.setEnabled(!Intrinsics.areEqual("fail", status));
                TextView delayFailTextView = this.mDelayValueTextView;
                if (delayFailTextView != null) {
                    delayFailTextView.setVisibility(Intrinsics.areEqual("testing", status) ? View.GONE : View.VISIBLE);
                    ImageView delayResultImageView = this.mDelayResultImageView;
                    if (delayResultImageView != null) {
                        delayResultImageView.setVisibility(Intrinsics.areEqual("testing", status) ? View.GONE : View.VISIBLE);
                        if (Intrinsics.areEqual("fail", status)) {
                            ImageView resultImageView = this.mDelayResultImageView;
                            if (resultImageView != null) {
                                resultImageView.setSelected(false);
                                TextView valueTextView = this.mDelayValueTextView;
                                if (valueTextView != null) {
                                    // On fail, the text becomes a failure string, and any arrow
                                    // drawable left from an earlier success is removed.
                                    valueTextView.setText(getString(R.string.trans0570));
                                    TextView iconTextView = this.mDelayValueTextView;
                                    if (iconTextView != null) {
                                        iconTextView.setCompoundDrawablesWithIntrinsicBounds((Drawable) null, (Drawable) null, (Drawable) null, (Drawable) null);
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("mDelayValueTextView");
                                        throw null;
                                    }
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("mDelayValueTextView");
                                    throw null;
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mDelayResultImageView");
                                throw null;
                            }
                        } else if (Intrinsics.areEqual("success", status)) {
                            ImageView resultImageView = this.mDelayResultImageView;
                            if (resultImageView != null) {
                                // On success, the result image is hidden again right after being
                                // made visible above, so only the value text with its arrow shows.
                                resultImageView.setVisibility(View.GONE);
                                TextView valueTextView = this.mDelayValueTextView;
                                if (valueTextView != null) {
                                    StringBuilder sb = new StringBuilder();
                                    // mLatency is printed as it is with ms appended, so a latency
                                    // of 35 reads 35ms.
                                    sb.append(this.mLatency);
                                    sb.append("ms");
                                    valueTextView.setText(sb.toString());
                                    Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_enter);
                                    TextView iconTextView = this.mDelayValueTextView;
                                    if (iconTextView != null) {
                                        // The ic_enter drawable goes to the right of the text,
                                        // with margin_ten as the gap between them.
                                        iconTextView.setCompoundDrawablesWithIntrinsicBounds((Drawable) null, (Drawable) null, drawable, (Drawable) null);
                                        TextView paddedTextView = this.mDelayValueTextView;
                                        if (paddedTextView != null) {
                                            paddedTextView.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.margin_ten));
                                        } else {
                                            Intrinsics.throwUninitializedPropertyAccessException("mDelayValueTextView");
                                            throw null;
                                        }
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("mDelayValueTextView");
                                        throw null;
                                    }
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("mDelayValueTextView");
                                    throw null;
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mDelayResultImageView");
                                throw null;
                            }
                        }
                        View delayProgressBar = this.mDelayProgressBar;
                        if (delayProgressBar != null) {
                            ViewUtils.setProgressVisible(delayProgressBar, Intrinsics.areEqual("testing", status));
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mDelayProgressBar");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mDelayResultImageView");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mDelayValueTextView");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mDelayTextView");
                throw null;
            }
        } else if (step > 4) {
            // Once the speed step or any later step is current, the delay row is redrawn as a
            // finished result: latency text with its arrow, no result image and no spinner.
            TextView delayTextView = this.mDelayTextView;
            if (delayTextView != null) {
                delayTextView.setEnabled(true);
                TextView delayFailTextView = this.mDelayValueTextView;
                if (delayFailTextView != null) {
                    delayFailTextView.setVisibility(View.VISIBLE);
                    TextView valueTextView = this.mDelayValueTextView;
                    if (valueTextView != null) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(this.mLatency);
                        sb.append("ms");
                        valueTextView.setText(sb.toString());
                        HashMap<String, String> valueMap = new HashMap<>();
                        valueMap.put("value", this.mLatency + "ms");
                        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_enter);
                        TextView iconTextView = this.mDelayValueTextView;
                        if (iconTextView != null) {
                            iconTextView.setCompoundDrawablesWithIntrinsicBounds((Drawable) null, (Drawable) null, drawable, (Drawable) null);
                            TextView paddedTextView = this.mDelayValueTextView;
                            if (paddedTextView != null) {
                                paddedTextView.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.margin_ten));
                                ImageView delayResultImageView = this.mDelayResultImageView;
                                if (delayResultImageView != null) {
                                    delayResultImageView.setVisibility(View.GONE);
                                    View delayProgressBar = this.mDelayProgressBar;
                                    if (delayProgressBar != null) {
                                        ViewUtils.setProgressVisible(delayProgressBar, false);
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("mDelayProgressBar");
                                        throw null;
                                    }
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("mDelayResultImageView");
                                    throw null;
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mDelayValueTextView");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mDelayValueTextView");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mDelayValueTextView");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mDelayValueTextView");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mDelayTextView");
                throw null;
            }
        } else {
            // Before the latency step, the delay label is disabled and its value text, result
            // image and spinner are hidden.
            TextView delayTextView = this.mDelayTextView;
            if (delayTextView != null) {
                delayTextView.setEnabled(false);
                TextView delayFailTextView = this.mDelayValueTextView;
                if (delayFailTextView != null) {
                    delayFailTextView.setVisibility(View.GONE);
                    ImageView delayResultImageView = this.mDelayResultImageView;
                    if (delayResultImageView != null) {
                        delayResultImageView.setVisibility(View.GONE);
                        View delayProgressBar = this.mDelayProgressBar;
                        if (delayProgressBar != null) {
                            ViewUtils.setProgressVisible(delayProgressBar, false);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mDelayProgressBar");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mDelayResultImageView");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mDelayValueTextView");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mDelayTextView");
                throw null;
            }
        }
        // Speed row: current only at step 5. It has no passed branch, because no step comes after
        // it.
        if (step == 5) {
            TextView speedTextView = this.mSpeedTextView;
            if (speedTextView != null) {
                speedTextView.setEnabled(!Intrinsics.areEqual("fail", status));
                TextView speedFailTextView = this.mSpeedValueTextView;
                if (speedFailTextView != null) {
                    speedFailTextView.setVisibility(Intrinsics.areEqual("testing", status) ? View.GONE : View.VISIBLE);
                    ImageView speedResultImageView = this.mSpeedResultImageView;
                    if (speedResultImageView != null) {
                        speedResultImageView.setVisibility(Intrinsics.areEqual("testing", status) ? View.GONE : View.VISIBLE);
                        if (Intrinsics.areEqual("fail", status)) {
                            ImageView resultImageView = this.mSpeedResultImageView;
                            if (resultImageView != null) {
                                resultImageView.setSelected(false);
                                TextView valueTextView = this.mSpeedValueTextView;
                                if (valueTextView != null) {
                                    valueTextView.setText(getString(R.string.trans0570));
                                    TextView iconTextView = this.mSpeedValueTextView;
                                    if (iconTextView != null) {
                                        iconTextView.setCompoundDrawablesWithIntrinsicBounds((Drawable) null, (Drawable) null, (Drawable) null, (Drawable) null);
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("mSpeedValueTextView");
                                        throw null;
                                    }
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("mSpeedValueTextView");
                                    throw null;
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mSpeedResultImageView");
                                throw null;
                            }
                        } else if (Intrinsics.areEqual("success", status)) {
                            ImageView resultImageView = this.mSpeedResultImageView;
                            if (resultImageView != null) {
                                resultImageView.setVisibility(View.GONE);
                                RouterToInternetSpeedResponse routerToInternetSpeedResponse = this.mSpeedResponse;
                                long down;
                                // The download value defaults to 0 when the response, its WAN part
                                // or its speed part is missing.
                                if (routerToInternetSpeedResponse == null || routerToInternetSpeedResponse.getWanSpeedResponse() == null || this.mSpeedResponse.getWanSpeedResponse().getSpeedResponse() == null) {
                                    down = 0;
                                } else {
                                    down = this.mSpeedResponse.getWanSpeedResponse().getSpeedResponse().getDown();
                                }
                                // formatBandwidth receives the raw download value and 4. Its
                                // number is printed with pattern ##0.#, which keeps at most one
                                // decimal digit, so 12.34 prints as 12.3 and 100.0 as 100. Its
                                // unit is then appended without a space.
                                NumberUnit formatBandwidth = NetworkUtils2.INSTANCE.formatBandwidth(down, 4);
                                String format = new DecimalFormat("##0.#").format(formatBandwidth.getNumber());
                                String unit = formatBandwidth.getUnit();
                                // Throws if formatBandwidth returned no unit.
                                Intrinsics.checkNotNull(unit);
                                String stringPlus = Intrinsics.stringPlus(format, unit);
                                TextView valueTextView = this.mSpeedValueTextView;
                                if (valueTextView != null) {
                                    valueTextView.setText(stringPlus);
                                    HashMap<String, String> valueMap = new HashMap<>();
                                    valueMap.put("value", stringPlus);
                                    TextView paddedTextView = this.mSpeedValueTextView;
                                    if (paddedTextView != null) {
                                        paddedTextView.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.margin_ten));
                                        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_enter);
                                        TextView iconTextView = this.mSpeedValueTextView;
                                        if (iconTextView != null) {
                                            iconTextView.setCompoundDrawablesWithIntrinsicBounds((Drawable) null, (Drawable) null, drawable, (Drawable) null);
                                        } else {
                                            Intrinsics.throwUninitializedPropertyAccessException("mSpeedValueTextView");
                                            throw null;
                                        }
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("mSpeedValueTextView");
                                        throw null;
                                    }
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("mSpeedValueTextView");
                                    throw null;
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mSpeedResultImageView");
                                throw null;
                            }
                        }
                        View speedProgressBar = this.mSpeedProgressBar;
                        if (speedProgressBar != null) {
                            ViewUtils.setProgressVisible(speedProgressBar, Intrinsics.areEqual("testing", status));
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mSpeedProgressBar");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mSpeedResultImageView");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mSpeedValueTextView");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mSpeedTextView");
                throw null;
            }
        } else {
            // Any step other than 5 hides the speed row and disables its label.
            TextView speedTextView = this.mSpeedTextView;
            if (speedTextView != null) {
                speedTextView.setEnabled(false);
                TextView speedFailTextView = this.mSpeedValueTextView;
                if (speedFailTextView != null) {
                    speedFailTextView.setVisibility(View.GONE);
                    ImageView speedResultImageView = this.mSpeedResultImageView;
                    if (speedResultImageView != null) {
                        speedResultImageView.setVisibility(View.GONE);
                        View speedProgressBar = this.mSpeedProgressBar;
                        if (speedProgressBar != null) {
                            ViewUtils.setProgressVisible(speedProgressBar, false);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mSpeedProgressBar");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mSpeedResultImageView");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mSpeedValueTextView");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mSpeedTextView");
                throw null;
            }
        }
    }

    private final void requestDiagnosis(String type, int step, String host) {
        // Sends one diagnose request of the given type for a row, after setting that row to
        // testing, and chains the next step from the response. Only the wan_latency type carries a
        // params object with the host; the other types send only the type.
        updateStepState(step, "testing");
        JSONObject jsonObject = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            jsonObject.put("type", type);
            // StringsKt.equals with true ignores case, so any casing of wan_latency also adds the
            // host.
            if (StringsKt.equals("wan_latency", type, true)) {
                params.put("host", host);
                jsonObject.put("params", params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = jsonObject.toString();
        Intrinsics.checkNotNullExpressionValue(jsonString, "jsonObject.toString()");
        // The request stays in mDiagnoseRequest until its cleanup runs, and each chained call
        // replaces it.
        this.mDiagnoseRequest = (BaseRequest) Server.Companion.getInstance().meshNetworkDiagnose(jsonString,
                new DefaultAuthVolleyListener<WanDiagnoseResponse>(this, false) {
            @Override
            public void onSuccess(WanDiagnoseResponse response) {
                // Dispatches on the row this request was made for. Step 1 reads the WAN status,
                // step 3 the DNS error info and step 4 the latency; a response for any other step
                // is ignored.
                Intrinsics.checkNotNullParameter(response, "response");
                if (step == 1) {
                    WanDiagnose wanDiagnose = response.getWanDiagnose();
                    if (wanDiagnose != null && wanDiagnose.getStatus() != null) {
                        String wanStatus = wanDiagnose.getStatus();
                        // Status connected passes the WAN check and skips a separate internet
                        // request. Setting step 3 to testing draws WAN and internet as passed
                        // before the DNS request starts, and that request sets testing again
                        // itself.
                        if (Intrinsics.areEqual(wanStatus, "connected")) {
                            DiagnoseActivity.this.updateStepState(3, "testing");
                            DiagnoseActivity.this.requestDiagnosis("wan_dns", 3, host);
                            return;
                        }
                        // Any status other than connected or linked fails the WAN row itself.
                        if (!Intrinsics.areEqual(wanStatus, "linked")) {
                            DiagnoseActivity.this.updateNetworkLevel(4);
                            DiagnoseActivity.this.updateStepState(1, "fail");
                            return;
                        }
                        // Status linked fails the internet row (step 2), which also draws the WAN
                        // row as passed.
                        DiagnoseActivity.this.updateNetworkLevel(4);
                        DiagnoseActivity.this.updateStepState(2, "fail");
                    } else {
                        // A response without a diagnosis or without a status fails the WAN row.
                        DiagnoseActivity.this.updateNetworkLevel(4);
                        DiagnoseActivity.this.updateStepState(step, "fail");
                    }
                    return;
                }
                if (step == 3) {
                    WanDiagnose wanDiagnose = response.getWanDiagnose();
                    // No error info means DNS passed, so the latency request follows with the same
                    // host.
                    if ((wanDiagnose != null ? wanDiagnose.getErrorInfo() : null) == null) {
                        DiagnoseActivity.this.requestDiagnosis("wan_latency", 4, host);
                        return;
                    }
                } else {
                    if (step != 4) {
                        return;
                    }
                    WanDiagnose wanDiagnose = response.getWanDiagnose();
                    // A latency value is stored and the chain hands off to the speed test for row
                    // 5, which uses its own request, listener and retry loop.
                    if ((wanDiagnose != null ? wanDiagnose.getLatency() : null) != null) {
                        Long latency = wanDiagnose.getLatency();
                        Intrinsics.checkNotNull(latency);
                        DiagnoseActivity.this.mLatency = latency;
                        DiagnoseActivity.this.startSpeedTest(5, false);
                        return;
                    }
                    // No latency value keeps the -1 marker and falls through to failing row 4.
                    DiagnoseActivity.this.mLatency = -1L;
                }
                // Shared failure path for a DNS error or a missing latency: level 4 and the
                // current row marked failed.
                DiagnoseActivity.this.updateNetworkLevel(4);
                DiagnoseActivity.this.updateStepState(step, "fail");
            }

            @Override
            public void cleanup() {
                // Only clears the request reference. The chain continues from onSuccess, not from
                // here.
                super.cleanup();
                DiagnoseActivity.this.mDiagnoseRequest = null;
            }

            @Override
            public void onFailure(ErrorPrompt errorPrompt) {
                // A failed request ends the chain with level 4 and its row marked failed, while
                // later rows stay hidden. The string overload below does the same.
                Intrinsics.checkNotNullParameter(errorPrompt, "errorPrompt");
                super.onFailure(errorPrompt);
                DiagnoseActivity.this.updateNetworkLevel(4);
                DiagnoseActivity.this.updateStepState(step, "fail");
            }

            @Override
            public void onFailure(String errorMsg) {
                // Same outcome as the ErrorPrompt overload: level 4 and the current row failed.
                Intrinsics.checkNotNullParameter(errorMsg, "errorMsg");
                super.onFailure(errorMsg);
                DiagnoseActivity.this.updateNetworkLevel(4);
                DiagnoseActivity.this.updateStepState(step, "fail");
            }

            @Override
            public boolean onInvalidSession(boolean z) {
                // An invalid session sends the user to the entry screen through NetworkUtils2,
                // closes this activity and returns true.
                NetworkUtils2.INSTANCE.navigateToEntry(DiagnoseActivity.this);
                DiagnoseActivity.this.finish();
                return true;
            }
        });
    }

    private final void updateNetworkLevel(int level) {
        // Sets the top image, level title and description for a level. Level 0 shows the
        // diagnosing animation with no title. Levels 1 to 3 show a title, green for 1 and orange
        // for 2 and 3. Level 4 shows the bad image with the title hidden. Any other value changes
        // nothing.
        if (level == 0) {
            GifImageView hintImageView = getTopHintImageView();
            hintImageView.setImageResource(R.drawable.anim_diagnosing);
            TextView levelTextView = this.mNetworkLevelTextView;
            if (levelTextView != null) {
                levelTextView.setVisibility(View.GONE);
                TextView describeTextView = this.mNetworkLevelDescribeTextView;
                if (describeTextView != null) {
                    describeTextView.setText(getString(R.string.trans0565));
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mNetworkLevelDescribeTextView");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mNetworkLevelTextView");
                throw null;
            }
        } else if (level == 1) {
            GifImageView hintImageView = getTopHintImageView();
            hintImageView.setImageResource(R.drawable.img_excellent);
            TextView levelTextView = this.mNetworkLevelTextView;
            if (levelTextView != null) {
                levelTextView.setVisibility(View.VISIBLE);
                TextView levelTitleTextView = this.mNetworkLevelTextView;
                if (levelTitleTextView != null) {
                    levelTitleTextView.setText(getString(R.string.trans0193));
                    TextView levelColorTextView = this.mNetworkLevelTextView;
                    if (levelColorTextView != null) {
                        levelColorTextView.setTextColor(ContextCompat.getColor(this, R.color.green_light));
                        TextView describeTextView = this.mNetworkLevelDescribeTextView;
                        if (describeTextView != null) {
                            describeTextView.setText(getString(R.string.trans0568));
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mNetworkLevelDescribeTextView");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mNetworkLevelTextView");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mNetworkLevelTextView");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mNetworkLevelTextView");
                throw null;
            }
        } else if (level == 2) {
            GifImageView hintImageView = getTopHintImageView();
            hintImageView.setImageResource(R.drawable.img_good);
            TextView levelTextView = this.mNetworkLevelTextView;
            if (levelTextView != null) {
                levelTextView.setVisibility(View.VISIBLE);
                TextView levelTitleTextView = this.mNetworkLevelTextView;
                if (levelTitleTextView != null) {
                    levelTitleTextView.setText(getString(R.string.trans0196));
                    TextView levelColorTextView = this.mNetworkLevelTextView;
                    if (levelColorTextView != null) {
                        levelColorTextView.setTextColor(ContextCompat.getColor(this, R.color.orange_light));
                        TextView describeTextView = this.mNetworkLevelDescribeTextView;
                        if (describeTextView != null) {
                            describeTextView.setText(getString(R.string.trans0589));
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mNetworkLevelDescribeTextView");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mNetworkLevelTextView");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mNetworkLevelTextView");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mNetworkLevelTextView");
                throw null;
            }
        } else if (level == 3) {
            GifImageView hintImageView = getTopHintImageView();
            hintImageView.setImageResource(R.drawable.img_weak);
            TextView levelTextView = this.mNetworkLevelTextView;
            if (levelTextView != null) {
                levelTextView.setVisibility(View.VISIBLE);
                TextView levelTitleTextView = this.mNetworkLevelTextView;
                if (levelTitleTextView != null) {
                    levelTitleTextView.setText(getString(R.string.trans0250));
                    TextView levelColorTextView = this.mNetworkLevelTextView;
                    if (levelColorTextView != null) {
                        levelColorTextView.setTextColor(ContextCompat.getColor(this, R.color.orange_light));
                        TextView describeTextView = this.mNetworkLevelDescribeTextView;
                        if (describeTextView != null) {
                            describeTextView.setText(getString(R.string.trans0588));
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mNetworkLevelDescribeTextView");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mNetworkLevelTextView");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mNetworkLevelTextView");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mNetworkLevelTextView");
                throw null;
            }
        } else if (level == 4) {
            GifImageView hintImageView = getTopHintImageView();
            hintImageView.setImageResource(R.drawable.img_bad);
            TextView levelTextView = this.mNetworkLevelTextView;
            if (levelTextView != null) {
                // The title is hidden at level 4 but still gets the warning colour. Levels 1 to 3
                // set their own colour whenever they show it again.
                levelTextView.setVisibility(View.GONE);
                TextView levelColorTextView = this.mNetworkLevelTextView;
                if (levelColorTextView != null) {
                    levelColorTextView.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
                    TextView describeTextView = this.mNetworkLevelDescribeTextView;
                    if (describeTextView != null) {
                        describeTextView.setText(getString(R.string.trans0569));
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mNetworkLevelDescribeTextView");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mNetworkLevelTextView");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mNetworkLevelTextView");
                throw null;
            }
        }
    }

    private final void startDiagnose() {
        // Resets the latency marker to -1 and the header to the diagnosing state, then starts the
        // chain at the WAN status step. mSpeedResponse keeps its value until a new speed test sets
        // or clears it.
        this.mLatency = -1;
        updateNetworkLevel(0);
        // The host travels unchanged through every chained step, and only the wan_latency request
        // sends it.
        requestDiagnosis("wan_status", 1, "check.vendor.example");
    }

    public final GifImageView getTopHintImageView() {
        // Throws if read before onCreate has bound the view.
        GifImageView gifImageView = this.mTopHintImageView;
        if (gifImageView != null) {
            return gifImageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mTopHintImageView");
        throw null;
    }

    public final void setTopHintImageView(GifImageView gifImageView) {
        Intrinsics.checkNotNullParameter(gifImageView, "<set-?>");
        this.mTopHintImageView = gifImageView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Restarts the whole diagnosis when the detail screen returns OK for request 31 with one
        // of the five fail types. Any other result code, request code or type is ignored.
        // Intrinsics.checkNotNull throws if an OK result arrives without an intent.
        super.onActivityResult(requestCode, resultCode, intent);
        if (Activity.RESULT_OK == resultCode && requestCode == 31) {
            Intrinsics.checkNotNull(intent);
            String failType = intent.getStringExtra("extraDiagnoseFailType");
            if (failType != null) {
                // All five known types lead to the same restart; the type only decides whether it
                // happens at all.
                switch (failType) {
                    case "wanDiagnoseFail":
                    case "dnsDiagnoseFail":
                    case "internetDiagnoseFail":
                    case "speedDiagnoseFail":
                    case "delayDiagnoseFail":
                        startDiagnose();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
