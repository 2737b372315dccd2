/*
 * Edits the upload and download speed limit of one device, identified by a MAC address from the
 * intent and by the mesh id from UtilsManager. The intent also carries the current limit as JSON,
 * which sets the initial switch state. Turning the switch on (open) shows the two inputs,
 * prefilled from the stored limit. Pressing done then parses the inputs, scales them and sends an
 * enabling request, and the activity finishes with the new state. Turning the switch off (close)
 * hides the inputs and, when a stored limit exists, resends its values with limited set to false
 * while staying on screen. The request field marks a call in flight: it blocks new submissions,
 * each listener's cleanup clears it, and onStop cancels it.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.laki.wifi.R;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.SpeedLimit;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.view.SlideSwitch;

import kotlin.jvm.internal.Intrinsics;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class SpeedLimitedActivity extends TitleBarActivity implements SlideSwitch.SlideListener {
    /**
     * Reports open and close back to this activity; the listener is registered in onCreate.
     */
    private SlideSwitch slideSwitch;
    /**
     * Visible only while the adjust panel is hidden; open and the hiding paths always set it
     * opposite to the panel and the done view.
     */
    private View lineView;
    private View speedAdjustView;
    private EditText upEdit;
    private EditText downEdit;
    /**
     * Limit parsed from the intent extra. It is null when none was passed, and then close sends
     * nothing and open leaves the inputs empty.
     */
    private SpeedLimit speedLimit;
    /**
     * Non-null while an update call is running; submitSpeedLimit and disableIfIdle start nothing
     * new until cleanup clears it.
     */
    private BaseRequest<?> request;
    /**
     * From the "extraMacAddress" extra; while it is null, neither enabling nor disabling is ever
     * sent.
     */
    private String macAddress;
    private View doneView;
    /**
     * Last confirmed limit state. It is seeded from the stored limit in onCreate and rewritten by
     * each successful update, and in this class only onCreate reads it.
     */
    private boolean limited;

    /**
     * Static accessors like this one let the anonymous listeners below read and write the
     * activity's private members.
     */
    public static final void onInputChanged(SpeedLimitedActivity activity) {
        activity.refreshDoneEnabled();
    }

    public static final SlideSwitch getSlideSwitch(SpeedLimitedActivity activity) {
        return activity.slideSwitch;
    }

    public static final void setLimited(SpeedLimitedActivity activity, boolean value) {
        activity.limited = value;
    }

    public static final void setRequest(SpeedLimitedActivity activity, BaseRequest<?> request) {
        activity.request = request;
    }

    /**
     * Done is enabled when at least one input has text after trimming. For example, up "  " with
     * down " 5" enables it, and both blank disables it. The down field is read only when up is
     * blank.
     */
    private final void refreshDoneEnabled() {
        View view = doneView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDoneView");
            throw null;
        }
        EditText editText = upEdit;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mUpEdit");
            throw null;
        }
        String upVal = editText.getText().toString();
        // Strips characters with code 32 or lower from both ends. Index i first skips leading
        // ones, then the loop switches to the end and pulls length back. For "  12 ", i stops at 2
        // and length at 3, leaving "12". An empty or all-space string ends with an empty range.
        int i = 0;
        int length = upVal.length() - 1;
        boolean endHasChar = false;
        while (i <= length) {
            boolean atEnd = Intrinsics.compare(upVal.charAt(endHasChar ? length : i), 32) <= 0;
            if (!endHasChar) {
                if (!atEnd) {
                    endHasChar = true;
                } else {
                    i++;
                }
            } else if (atEnd) {
                length--;
            } else {
                break;
            }
        }
        String upTrim = upVal.subSequence(i, length + 1).toString();
        boolean enabled;
        if (StringUtils.isEmpty(upTrim)) {
            EditText editText2 = downEdit;
            if (editText2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mDownEdit");
                throw null;
            }
            String downVal = editText2.getText().toString();
            int length2 = downVal.length() - 1;
            boolean endHasChar2 = false;
            int i2 = 0;
            while (i2 <= length2) {
                boolean atEnd = Intrinsics.compare(downVal.charAt(endHasChar2 ? length2 : i2), 32) <= 0;
                if (!endHasChar2) {
                    if (!atEnd) {
                        endHasChar2 = true;
                    } else {
                        i2++;
                    }
                } else if (atEnd) {
                    length2--;
                } else {
                    break;
                }
            }
            String downTrim = downVal.subSequence(i2, length2 + 1).toString();
            enabled = !StringUtils.isEmpty(downTrim);
        } else {
            enabled = true;
        }
        view.setEnabled(enabled);
    }

    /**
     * Applies the state read in onCreate. When limited, only the switch is set on and the panel
     * views are not touched here. When not limited, the line is shown and the panel and done view
     * are hidden, the same as hideAdjustPanel.
     */
    private final void applyLimitState(boolean enabled) {
        if (enabled) {
            SlideSwitch slide = slideSwitch;
            if (slide == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mSlideSwitch");
                throw null;
            }
            slide.setState(true);
        } else {
            View line = lineView;
            if (line == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mLineView");
                throw null;
            }
            line.setVisibility(View.VISIBLE);
            View adjust = speedAdjustView;
            if (adjust == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mSpeedAdjustView");
                throw null;
            }
            adjust.setVisibility(View.GONE);
            View done = doneView;
            if (done == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mDoneView");
                throw null;
            }
            done.setVisibility(View.GONE);
        }
    }

    /**
     * Runs when the switch is turned off; it skips the call while another request is running or
     * when no MAC was given.
     */
    private final void disableIfIdle() {
        if (request == null && macAddress != null) {
            disableSpeedLimit();
        }
    }

    private static final void handleDoneClick(SpeedLimitedActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.submitSpeedLimit();
    }

    /**
     * Resends the stored up and down values unchanged with limited false, so turning off keeps the
     * numbers. With no stored limit it returns before showing the popup.
     */
    private final void disableSpeedLimit() {
        if (speedLimit == null) {
            return;
        }
        SlideSwitch slide = slideSwitch;
        if (slide == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSlideSwitch");
            throw null;
        }
        showLoadingPopup(slide);
        // The body holds mesh_id, mac and a speed_limit object that Gson serialises from the new
        // SpeedLimit. A JSONException is only logged, and the request is still sent with whatever
        // fields were added.
        JSONObject params = new JSONObject();
        try {
            params.put("mesh_id", UtilsManager.Companion.getInstance(this).getShownMeshId());
            params.put("mac", macAddress);
            SpeedLimit speedLimit = this.speedLimit;
            Intrinsics.checkNotNull(speedLimit);
            Long up = speedLimit.getUp();
            SpeedLimit speedLimit2 = this.speedLimit;
            Intrinsics.checkNotNull(speedLimit2);

            SpeedLimit newSpeedLimit = new SpeedLimit(up, speedLimit2.getDown(), Boolean.FALSE);
            String json = GsonUtils.INSTANCE.gson().toJson(newSpeedLimit);
            params.put("speed_limit", new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Server instance = Server.Companion.getInstance();
        String paramsString = params.toString();
        Intrinsics.checkNotNullExpressionValue(paramsString, "paramsObj.toString()");

        // Keeping the returned request lets onStop cancel it and blocks overlapping updates until
        // cleanup clears it.
        request = (BaseRequest<?>) instance.meshDeviceSpeedLimitUpdate(paramsString, new DefaultAuthVolleyListener<String>(this, false) {
            @Override
            public void onSuccess(String t) {
                Intrinsics.checkNotNullParameter(t, "response");
                // Unlike enabling, success here does not finish the activity; the result is still
                // set, so leaving later reports the off state.
                SpeedLimitedActivity.setLimited(SpeedLimitedActivity.this, false);
                Intent intent = SpeedLimitedActivity.this.getIntent();
                if (intent != null) {
                    // The flag is written into the launching intent itself, which is then passed
                    // back as the result data.
                    intent.putExtra("speedLimit", false);
                }
                SpeedLimitedActivity.this.setResult(Activity.RESULT_OK, intent);
            }

            @Override
            public void cleanup() {
                super.cleanup();
                SpeedLimitedActivity.setRequest(SpeedLimitedActivity.this, null);
                SpeedLimitedActivity.this.dismissPopup();
            }

            // After a failed disable the switch goes back on, so it shows that the limit was not
            // turned off.
            @Override
            public void onFailure(ErrorPrompt errorPrompt) {
                Intrinsics.checkNotNullParameter(errorPrompt, "errorPrompt");
                super.onFailure(errorPrompt);
                SlideSwitch slide = SpeedLimitedActivity.getSlideSwitch(SpeedLimitedActivity.this);
                if (slide == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mSlideSwitch");
                    throw null;
                }
                slide.setState(true);
            }
        });
    }

    /**
     * Takes the body that submitSpeedLimit already built. On success it records limited true,
     * returns it as result data and finishes.
     */
    private final void enableSpeedLimit(String paramsJson) {
        SlideSwitch slide = slideSwitch;
        if (slide == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSlideSwitch");
            throw null;
        }
        showLoadingPopup(slide);
        Server instance = Server.Companion.getInstance();

        request = (BaseRequest<?>) instance.meshDeviceSpeedLimitUpdate(paramsJson, new DefaultAuthVolleyListener<String>(this, false) {
            @Override
            public void onSuccess(String t) {
                Intrinsics.checkNotNullParameter(t, "response");
                SpeedLimitedActivity.setLimited(SpeedLimitedActivity.this, true);
                Intent intent = SpeedLimitedActivity.this.getIntent();
                if (intent != null) {
                    intent.putExtra("speedLimit", true);
                }
                SpeedLimitedActivity.this.setResult(Activity.RESULT_OK, intent);
                SpeedLimitedActivity.this.finish();
            }

            @Override
            public void cleanup() {
                super.cleanup();
                SpeedLimitedActivity.setRequest(SpeedLimitedActivity.this, null);
                SpeedLimitedActivity.this.dismissPopup();
            }
        });
    }

    /**
     * Shows the line and hides the input panel and the done view; close uses it whether or not a
     * call was sent.
     */
    private final void hideAdjustPanel() {
        View line = lineView;
        if (line == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLineView");
            throw null;
        }
        line.setVisibility(View.VISIBLE);
        View adjust = speedAdjustView;
        if (adjust == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSpeedAdjustView");
            throw null;
        }
        adjust.setVisibility(View.GONE);
        View done = doneView;
        if (done == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDoneView");
            throw null;
        }
        done.setVisibility(View.GONE);
    }

    /**
     * Does nothing while a request is running or when there is no MAC. Each input is trimmed, must
     * be blank or a non-zero number, is multiplied by 8000, and must not exceed 1,000,000,000; a
     * blank field becomes 0.
     */
    public final void submitSpeedLimit() {
        Long downBits;
        if (request == null && macAddress != null) {
            EditText editText = upEdit;
            if (editText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mUpEdit");
                throw null;
            }
            String upStr = editText.getText().toString();
            int i = 0;
            int endIndex = upStr.length() - 1;
            boolean lastVisited = false;
            while (i <= endIndex) {
                int checkIdx = lastVisited ? endIndex : i;
                boolean notVisible = Intrinsics.compare(upStr.charAt(checkIdx), 32) <= 0;
                if (!lastVisited) {
                    if (!notVisible) {
                        lastVisited = true;
                    } else {
                        i++;
                    }
                } else {
                    if (!notVisible) {
                        break;
                    }
                    endIndex--;
                }
            }
            // Same trimming as in refreshDoneEnabled, applied to each field before parsing.
            String upTrim = upStr.subSequence(i, endIndex + 1).toString();

            EditText editText2 = downEdit;
            if (editText2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mDownEdit");
                throw null;
            }
            String downStr = editText2.getText().toString();
            int idx2 = 0;
            int end2 = downStr.length() - 1;
            boolean visited2 = false;
            while (idx2 <= end2) {
                int checkIdx2 = visited2 ? end2 : idx2;
                boolean notVisible2 = Intrinsics.compare(downStr.charAt(checkIdx2), 32) <= 0;
                if (!visited2) {
                    if (!notVisible2) {
                        visited2 = true;
                    } else {
                        idx2++;
                    }
                } else {
                    if (!notVisible2) {
                        break;
                    }
                    end2--;
                }
            }
            String downTrim = downStr.subSequence(idx2, end2 + 1).toString();

            // A typed 0 in either field fails this test and shows the trans0031 toast, while blank
            // fields pass. Both fields blank would also pass, but done is disabled in that case.
            if ((StringUtils.isEmpty(upTrim) || 0 != Long.parseLong(upTrim)) && (StringUtils.isEmpty(downTrim) || 0 != Long.parseLong(downTrim))) {
                long upBits;
                if (Intrinsics.areEqual("", upTrim)) {
                    upBits = 0L;
                } else {
                    // Scales the typed number by 8000, the reverse of the division in open. For
                    // example, 125 becomes 1,000,000, and 125000 becomes exactly 1,000,000,000,
                    // the largest value accepted; 125001 is rejected below.
                    upBits = Long.parseLong(upTrim) * 1000L * 8L;
                }
                // Checked before the down field is parsed, so an up value over the cap stops the
                // submit with the trans0060 toast.
                if (upBits > 1000000000L) {
                    String msg = getString(R.string.trans0060);
                    Intrinsics.checkNotNullExpressionValue(msg, "getString(R.string.trans0060)");
                    showToast(msg);
                    return;
                }
                if (Intrinsics.areEqual("", downTrim)) {
                    downBits = 0L;
                } else {
                    downBits = Long.parseLong(downTrim) * 1000L * 8L;
                }
                if (downBits > 1000000000L) {
                    String msg = getString(R.string.trans0060);
                    Intrinsics.checkNotNullExpressionValue(msg, "getString(R.string.trans0060)");
                    showToast(msg);
                    return;
                }
                JSONObject params = new JSONObject();
                try {
                    params.put("mesh_id", UtilsManager.Companion.getInstance(this).getShownMeshId());
                    params.put("mac", macAddress);
                    // Built with limited true; a blank field is sent as 0.
                    SpeedLimit sl = new SpeedLimit(upBits, downBits, Boolean.TRUE);
                    String json = GsonUtils.INSTANCE.gson().toJson(sl);
                    params.put("speed_limit", new JSONObject(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String paramsStr = params.toString();
                Intrinsics.checkNotNullExpressionValue(paramsStr, "paramsObj.toString()");
                // Neither a popup nor a request happens for out-of-range values, because both
                // checks return before this point.
                enableSpeedLimit(paramsStr);
            } else {
                String msg = getString(R.string.trans0031);
                Intrinsics.checkNotNullExpressionValue(msg, "getString(R.string.trans0031)");
                showToast(msg);
            }
        }
    }

    /**
     * The user turned the switch off. This sends the disable call when allowed, then hides the
     * panel whether or not a call was sent.
     */
    @Override
    public void close(View slideSwitch) {
        Intrinsics.checkNotNullParameter(slideSwitch, "view");
        disableIfIdle();
        hideAdjustPanel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView.
        supportRequestWindowFeature(1);
        setContentView(R.layout.activity_speed_limited);

        View findViewById = findViewById(R.id.switch_speed);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.switch_speed)");
        SlideSwitch slideSwitchView = (SlideSwitch) findViewById;
        slideSwitch = slideSwitchView;

        View findViewById2 = findViewById(R.id.view_speed_line);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.view_speed_line)");
        lineView = findViewById2;

        View findViewById3 = findViewById(R.id.layout_speed_adjust);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.layout_speed_adjust)");
        speedAdjustView = findViewById3;

        View findViewById4 = findViewById(R.id.edit_up);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(R.id.edit_up)");
        upEdit = (EditText) findViewById4;

        View findViewById5 = findViewById(R.id.edit_down);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(R.id.edit_down)");
        downEdit = (EditText) findViewById5;

        View findViewById6 = findViewById(R.id.text_done);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(R.id.text_done)");
        doneView = findViewById6;

        EditText editText = upEdit;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mUpEdit");
            throw null;
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onInputChanged(SpeedLimitedActivity.this);
            }
        });

        EditText editText2 = downEdit;
        if (editText2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDownEdit");
            throw null;
        }
        editText2.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onInputChanged(SpeedLimitedActivity.this);
            }
        });

        findViewById(R.id.text_done).setOnClickListener(view -> handleDoneClick(SpeedLimitedActivity.this, view));

        Intent intent = getIntent();
        // A missing MAC extra leaves macAddress null, which turns off both update paths.
        macAddress = intent.getStringExtra("extraMacAddress");
        String extra = intent.getStringExtra("extraSpeedLimitResponse");
        if (extra != null) {
            // The extra is parsed with the shared Gson instance; limited stays false when no extra
            // is given.
            speedLimit = GsonUtils.INSTANCE.gson().fromJson(extra, SpeedLimit.class);
        }
        if (speedLimit != null) {
            SpeedLimit sl = speedLimit;
            Intrinsics.checkNotNull(sl);
            limited = sl.isLimited();
        }
        // The listener is attached before the initial state is applied, so it is already in place
        // when applyLimitState sets the switch.
        slideSwitch.setSlideListener(this);
        applyLimitState(limited);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any pending update is cancelled when the activity stops, and the field is cleared so
        // that a later submit is not blocked.
        if (request != null) {
            BaseRequest<?> baseRequest = request;
            Intrinsics.checkNotNull(baseRequest);
            baseRequest.cancel();
            request = null;
        }
    }

    /**
     * The user turned the switch on. This hides the line, shows the inputs and the done view, and
     * starts done disabled; a stored limit, when present, is converted back to typed units.
     */
    @Override
    public void open(View slideSwitch) {
        Intrinsics.checkNotNullParameter(slideSwitch, "view");
        View line = lineView;
        if (line == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLineView");
            throw null;
        }
        line.setVisibility(View.GONE);
        View adjust = speedAdjustView;
        if (adjust == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSpeedAdjustView");
            throw null;
        }
        adjust.setVisibility(View.VISIBLE);
        View done = doneView;
        if (done == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDoneView");
            throw null;
        }
        done.setVisibility(View.VISIBLE);
        View doneBtn = doneView;
        if (doneBtn == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDoneView");
            throw null;
        }
        // Disabled first; each field prefilled below enables it again.
        doneBtn.setEnabled(false);

        if (speedLimit != null) {
            try {
                SpeedLimit sl = speedLimit;
                Intrinsics.checkNotNull(sl);
                // Stored values are divided by 8000, so 8,000,000 shows as "1000". Values of zero
                // or lower leave the field untouched. setText also fires the text watcher, which
                // recomputes done.
                if (sl.getUp() > 0) {
                    EditText editText = upEdit;
                    if (editText == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mUpEdit");
                        throw null;
                    }
                    SpeedLimit sl2 = speedLimit;
                    Intrinsics.checkNotNull(sl2);
                    editText.setText(String.valueOf(sl2.getUp() / 8000L));

                    EditText editText2 = upEdit;
                    if (editText2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mUpEdit");
                        throw null;
                    }
                    EditText editText3 = upEdit;
                    if (editText3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mUpEdit");
                        throw null;
                    }
                    // Puts the cursor after the prefilled text.
                    editText2.setSelection(editText3.getText().length());

                    View done2 = doneView;
                    if (done2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mDoneView");
                        throw null;
                    }
                    done2.setEnabled(true);
                }

                SpeedLimit sl3 = speedLimit;
                Intrinsics.checkNotNull(sl3);
                if (sl3.getDown() > 0) {
                    EditText editText4 = downEdit;
                    if (editText4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mDownEdit");
                        throw null;
                    }
                    SpeedLimit sl4 = speedLimit;
                    Intrinsics.checkNotNull(sl4);
                    editText4.setText(String.valueOf(sl4.getDown() / 8000L));

                    EditText editText5 = downEdit;
                    if (editText5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mDownEdit");
                        throw null;
                    }
                    EditText editText6 = downEdit;
                    if (editText6 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mDownEdit");
                        throw null;
                    }
                    editText5.setSelection(editText6.getText().length());

                    View done3 = doneView;
                    if (done3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mDoneView");
                        throw null;
                    }
                    done3.setEnabled(true);
                }
            } catch (Exception e) {
                // A failure while prefilling, including a null up or down value during unboxing,
                // is logged and leaves the remaining field as it is.
                e.printStackTrace();
            }
        }
    }
}
