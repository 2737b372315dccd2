/*
 * Shows and edits the automatic-upgrade setting for the mesh currently shown. On creation it
 * fetches that setting and binds the enabled state, weekday and time into the views. The user
 * changes the weekday and time through two picker activities whose results come back through
 * onActivityResult. Saving goes through a confirmation dialog before the setting is posted as
 * JSON, while sliding the switch off posts a disabled setting right away. The pendingRequest field
 * keeps fetch and submit to one at a time: a new call is skipped while one is outstanding, the
 * listener's cleanup clears it, and onStop cancels it.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;

import com.laki.wifi.R;
import com.dalratra.dalratra.config.Weekdays;
import com.dalratra.dalratra.model.AutomaticUpgradeInfo;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.BooleanResponse;
import com.dalratra.dalratra.model.response.ResultResponse;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.view.SlideSwitch;
import com.dalratra.dalratra.view.CenterPopupDialog;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class AutomaticUpgradeActivity extends BaseActivity implements SlideSwitch.SlideListener {
    private View automaticUpgradeLayout;
    private Group configurationGroup;
    private SlideSwitch automaticUpgradeSwitch;
    private TextView repeatTextView;
    private TextView upgradeTimeTextView;
    private TextView descriptionTextView;
    /**
     * Holds one weekday name, the single-choice schedule. It is filled from the fetched setting or
     * from the repeat picker, sent with a submission, and passed to the picker so the picker can
     * show the current choice.
     */
    @NonNls
    private String[] schedule = new String[1];

    /**
     * The fetch or submit currently in flight, or null when there is none; both request methods
     * check it before starting.
     */
    private BaseRequest<?> pendingRequest;

    @Override
    protected void onStop() {
        super.onStop();
        // Cancel the outstanding request and clear the field, so that a later fetch or submit is
        // not blocked by the guard.
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    /**
     * 提交自动升级设置
     */
    private void submitUpgradeSettings() {
        String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        // No request is made without a mesh id, or while another request is pending; this also
        // makes repeated confirms while a submit is in flight do nothing.
        if (meshId == null || meshId.isBlank() || pendingRequest != null) {
            return;
        }
        AutomaticUpgradeInfo info = new AutomaticUpgradeInfo();
        info.setMesh_id(meshId);
        // Schedule and time are sent only when the switch is on, so a disabled setting carries
        // just the mesh id and the false flag. The time is whatever the time view shows, for
        // example "03:00".
        if (automaticUpgradeSwitch.getState()) {
            info.setEnabled(true);
            info.setSchedule(schedule);
            info.setTime(upgradeTimeTextView.getText().toString());
        } else {
            info.setEnabled(false);
        }
        showLoadingPopup(automaticUpgradeSwitch);
        pendingRequest = Server.Companion.getInstance().meshAutomaticUpdateSet(this, GsonUtils.INSTANCE.toJson(info), new DefaultAuthVolleyListener<BooleanResponse>(this, false) {

            @Override
            public void onSuccess(@NotNull BooleanResponse response) {
                Toast.makeText(AutomaticUpgradeActivity.this, AutomaticUpgradeActivity.this.getString(R.string.trans0040), Toast.LENGTH_LONG).show();
                // A successful save shows a long toast and closes the screen.
                AutomaticUpgradeActivity.this.finish();
            }

            @Override
            public void cleanup() {
                super.cleanup();
                AutomaticUpgradeActivity.this.dismissPopup();
                AutomaticUpgradeActivity.this.pendingRequest = null;
            }

        });
    }


    /**
     * 获取自动升级设置
     */
    private void fetchUpgradeSettings() {
        String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        if (meshId == null || meshId.isBlank() || pendingRequest != null) {
            return;
        }
        showLoadingPopup(automaticUpgradeSwitch);
        pendingRequest = Server.Companion.getInstance().meshAutomaticUpdateGet(this, meshId, new DefaultAuthVolleyListener<ResultResponse<AutomaticUpgradeInfo>>(this, false) {

            @Override
            public void onSuccess(@NotNull ResultResponse<AutomaticUpgradeInfo> response) {
                // A successful fetch hides the error view. Only the first schedule entry is kept,
                // because the field has a single slot.
                AutomaticUpgradeActivity.this.toggleNetworkError(false);
                AutomaticUpgradeInfo info = response.getResponse();
                if (info != null) {
                    String[] loadSchedule = info.getSchedule();
                    if (loadSchedule != null && loadSchedule.length > 0) {
                        schedule[0] = loadSchedule[0];
                    }
                }
                // bindInfo does nothing when the response holds no setting.
                AutomaticUpgradeActivity.this.bindInfo(response.getResponse());
            }

            @Override
            public void onFailure(@NotNull ErrorPrompt errorPrompt) {
                super.onFailure(errorPrompt);
                // A failed fetch shows the network error view; hideNetworkErrorView below fetches
                // again when that view is hidden.
                AutomaticUpgradeActivity.this.toggleNetworkError(true);
            }

            @Override
            public void cleanup() {
                super.cleanup();
                AutomaticUpgradeActivity.this.dismissPopup();
                AutomaticUpgradeActivity.this.pendingRequest = null;
            }

        });
    }

    /**
     * Mirrors a fetched setting into the UI: the switch and the configuration rows follow the
     * enabled flag, and the weekday and time are shown. The main layout and the description are
     * made visible only once a non-null setting arrives.
     */
    private void bindInfo(AutomaticUpgradeInfo info) {
        if (info != null) {
            if (info.getEnabled()) {
                configurationGroup.setVisibility(View.VISIBLE);
                automaticUpgradeSwitch.setState(true);
            } else {
                configurationGroup.setVisibility(View.GONE);
                automaticUpgradeSwitch.setState(false);
            }
            //显示周期文本
            showRepeatText(info.getSchedule());
            upgradeTimeTextView.setText(info.getTime());
            automaticUpgradeLayout.setVisibility(View.VISIBLE);
            descriptionTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void open(@NotNull View view) {
        configurationGroup.setVisibility(View.VISIBLE);
    }

    @Override
    public void close(@NotNull View view) {
        configurationGroup.setVisibility(View.GONE);
        submitUpgradeSettings();
    }

    @Override
    public void hideNetworkErrorView() {
        super.hideNetworkErrorView();
        fetchUpgradeSettings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_automatic_upgrade);
        automaticUpgradeLayout = this.findViewById(R.id.layout_automatic_upgrade);
        configurationGroup = this.findViewById(R.id.group_configuration);
        automaticUpgradeSwitch = this.findViewById(R.id.switch_automatic_upgrade);
        automaticUpgradeSwitch.setSlideListener(this);

        repeatTextView = this.findViewById(R.id.text_repeat);
        upgradeTimeTextView = this.findViewById(R.id.text_upgrade_time);

        descriptionTextView = this.findViewById(R.id.text_description);
        // The description string takes one format argument, which is filled with 500 here.
        descriptionTextView.setText(String.format(this.getString(R.string.trans0746), 500));

        this.findViewById(R.id.layout_repeat).setOnClickListener(v -> {
            openPickerList();
        });
        this.findViewById(R.id.layout_upgrade_time).setOnClickListener(v -> {
            openTimePicker();
        });
        this.findViewById(R.id.text_save).setOnClickListener(v -> {
            showConfirmDialog();
        });
        // Initial load; the loading popup is shown on the switch until the request's cleanup runs.
        fetchUpgradeSettings();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 belongs to the repeat picker and 41 to the time picker, matching
        // openPickerList and openTimePicker.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                String[] loadSchedule = data == null ? null : data.getStringArrayExtra("repeatKey");
                if (loadSchedule != null) {
                    // Only the first returned weekday is copied into the single-slot schedule. The
                    // text is refreshed even when nothing was returned.
                    schedule[0] = loadSchedule[0];
                }
                showRepeatText(schedule);
            } else if (requestCode == 41) {
                String hour = data.getStringExtra("hour") == null ? "" : data.getStringExtra("hour");
                String minute = data.getStringExtra("minute") == null ? "" : data.getStringExtra("minute");
                // Joins the picked parts as hour:minute, so "7" and "30" give "7:30". A missing
                // part becomes empty, so a missing hour gives ":30".
                upgradeTimeTextView.setText(hour + ":" + minute);
            }
        }
    }

    private void showRepeatText(@Nullable @NonNls String[] schedule) {
        // Proceeds only for a non-null, non-empty array. The first weekday name is looked up in
        // the Weekdays name list, and the string resource at the same index is shown.
        if (Intrinsics.areEqual((Object) (schedule == null ? null : !(schedule.length == 0)), (Object) true)) {
            int pos = ArraysKt.indexOf(Weekdays.INSTANCE.getDayNames(), schedule[0]);
            repeatTextView.setText(this.getString(Weekdays.INSTANCE.getDayResIds()[pos]));
        }
    }


    private void openPickerList() {
        Intent intent = new Intent(this, RepeatDateActivity.class);
        intent.putExtra("repeatKey", schedule);
        // Single-choice mode, which matches the one-slot schedule.
        intent.putExtra("repeatKeySingleChoice", true);
        startActivityForResult(intent, 1);
    }

    private void showConfirmDialog() {
        String format = this.getString(R.string.trans0747);
        Intrinsics.checkNotNullExpressionValue(format, "getString(R.string.trans0747)");
        // The confirmation text is filled with the displayed weekday and time, in that order.
        Object[] args = {repeatTextView.getText().toString(), upgradeTimeTextView.getText().toString()};
        String message = String.format(format, args);
        Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
        CenterPopupDialog dialog = new CenterPopupDialog(this, this.getString(R.string.trans0212), null, null, message,
                this.getString(R.string.trans0024), null, true);
        // Only the positive button submits the setting.
        dialog.setPositiveClickListener(v -> {
            submitUpgradeSettings();
        });
        dialog.show();
        dialog.setNegativeClickListener(null);
    }


    private void openTimePicker() {
        Intent intent = new Intent(this, SelectDatePopupActivity.class);
        String time = upgradeTimeTextView.getText().toString();
        String text = time;
        Intent popupSelectedTime = intent;
        // trim leading and trailing characters up to and including space
        int start = 0;
        int end = time.length() - 1;
        boolean startFound = false;

        // Strips characters with code 32 or below from both ends. start moves past the leading
        // ones, then startFound switches the loop to moving end back past the trailing ones. For
        // example, " 03:00 " gives start 1 and end 5, so the substring is "03:00". An empty text
        // skips the loop and yields "".
        while (start <= end) {
            int index = startFound ? end : start;
            char c = text.charAt(index);
            boolean belowSpace = Intrinsics.compare((int) c, 32) <= 0;
            if (startFound) {
                if (!belowSpace) {
                    break;
                }

                --end;
            } else if (belowSpace) {
                ++start;
            } else {
                startFound = true;
            }
        }
        time = text.subSequence(start, end + 1).toString();
        // The picker receives the trimmed current time under "time", and its result returns with
        // request code 41.
        popupSelectedTime.putExtra("time", time);
        this.startActivityForResult(intent, 41);
    }
}
