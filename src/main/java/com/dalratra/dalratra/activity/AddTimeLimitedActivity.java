/*
 * Collects a cut-off time, a recovery time and a set of repeat days for one device, then sends
 * them to the server as a new time-limit record or as an update to an existing one. The device MAC
 * and, for edits, a JSON-serialised TimeLimit arrive as intent extras, and onCreate parses that
 * JSON to prefill the views. Times and days are picked in child activities launched for result,
 * and onActivityResult writes their answers back into the text views and repeatDays. On submit the
 * request body is read back from those text views and repeatDays, so they hold the state that gets
 * sent. At most one request is tracked in pendingRequest; its listener clears it on cleanup and
 * onStop cancels it.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.config.Weekdays;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.TimeLimit;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.NetworkUtils2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.lang3.StringUtils;

/**
 * Screen used when creating a time limit for blocking device.
 * Can also be used to edit an existing time limitation record.
 */
public final class AddTimeLimitedActivity extends TitleBarActivity implements View.OnClickListener {

    /**
     * Extra key used both to pass the current day array to RepeatDateActivity and to read the
     * chosen array back from its result.
     */
    public static final String KEY_RESULT_WEEKDAY_SELECT = "repeatKey";
    /**
     * Result keys read from the time picker; a missing value becomes an empty string, so a result
     * carrying neither yields the text ":".
     */
    public static final String KEY_RESULT_HOUR = "hour";
    public static final String KEY_RESULT_MINUTE = "minute";

    /**
     * Incoming extras: the device MAC, later sent as "mac", and, when editing, the TimeLimit
     * record as a JSON string; without the JSON the screen creates a new record.
     */
    public static final String KEY_MAC_ID = "extraDeviceMacId";
    public static final String KEY_TIME_LIMITED = "extraTimeLimitedJson";

    /**
     * Request codes that tell onActivityResult which picker returned and so which view or field to
     * update.
     */
    private static final int REQUEST_WEEKDAY_SELECT = 1;
    private static final int REQUEST_STOP_TIME_SELECT = 2;
    private static final int REQUEST_RECOVERY_TIME_SELECT = 3;

    private TextView cutOffTextView;
    private TextView recoverTextView;
    private TextView repeatTextView;
    private TextView doneButton;
    private String macAddress;
    /**
     * Day names sent as the "schedule" array; a null or empty array disables the done button in
     * updateRepeatText.
     */
    private String[] repeatDays;

    /**
     * Record being edited, or null for a new one; a non-empty id selects the update call and keeps
     * the record's enabled flag.
     */
    private TimeLimit timeLimit;

    /**
     * Request in flight; while non-null a second submit builds nothing, and it is cleared by the
     * listener's cleanup or cancelled in onStop.
     */
    private BaseRequest<?> pendingRequest;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_time_limited);

        Intent intent = getIntent();
        macAddress = intent.getStringExtra(KEY_MAC_ID);
        String jsonStr = intent.getStringExtra(KEY_TIME_LIMITED);

        cutOffTextView = findViewById(R.id.text_cut_off);
        recoverTextView = findViewById(R.id.text_recover);
        repeatTextView = findViewById(R.id.text_repeat);
        doneButton = findViewById(R.id.text_done);

        findViewById(R.id.layout_recovery_time).setOnClickListener(this);
        findViewById(R.id.layout_cut_off_time).setOnClickListener(this);
        findViewById(R.id.layout_repeat).setOnClickListener(this);
        findViewById(R.id.text_done).setOnClickListener(this);

        if (jsonStr != null) {
            // populate UI if editing existing schedule
            timeLimit = GsonUtils.INSTANCE.gson().fromJson(jsonStr, TimeLimit.class);
            cutOffTextView.setText(timeLimit.getTimeBegin());
            recoverTextView.setText(timeLimit.getTimeEnd());
            // The edited record's schedule becomes the working day list, replaced only when the
            // repeat picker returns.
            repeatDays = timeLimit.getSchedule();
        } else {
            // new schedule starts from the preset day list
            repeatDays = new String[7];
            // Copies each preset day name by index into the new array.
            for (int i = 0, size = Weekdays.INSTANCE.getDayNames().length; i < size; i++) {
                repeatDays[i] = Weekdays.INSTANCE.getDayNames()[i];
            }
        }

        // Runs in both branches so the summary text and the done button's enabled state match the
        // starting day list.
        updateRepeatText(repeatDays);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the current values untouched; data is only read after this
        // check.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_STOP_TIME_SELECT: {
                String hour = data.getStringExtra(KEY_RESULT_HOUR) == null ? "" : data.getStringExtra(KEY_RESULT_HOUR);
                String minute = data.getStringExtra(KEY_RESULT_MINUTE) == null ? "" : data.getStringExtra(KEY_RESULT_MINUTE);
                // Joins the picked parts, e.g. hour "22" and minute "30" give "22:30"; this text
                // is later sent as time_begin.
                cutOffTextView.setText(hour + ":" + minute);
            }
            break;
            case REQUEST_RECOVERY_TIME_SELECT: {
                String hour = data.getStringExtra(KEY_RESULT_HOUR) == null ? "" : data.getStringExtra(KEY_RESULT_HOUR);
                String minute = data.getStringExtra(KEY_RESULT_MINUTE) == null ? "" : data.getStringExtra(KEY_RESULT_MINUTE);
                recoverTextView.setText(hour + ":" + minute);
            }
            break;
            case REQUEST_WEEKDAY_SELECT:
                // Replaces the whole day array with the picker's answer, then refreshes the
                // summary and the done button.
                repeatDays = data.getStringArrayExtra(KEY_RESULT_WEEKDAY_SELECT);
                updateRepeatText(repeatDays);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_cut_off_time: {
                openTimePicker(true);
            }
            break;
            case R.id.layout_recovery_time:
                openTimePicker(false);
                break;
            case R.id.layout_repeat:
                openRepeatPicker();
                break;
            case R.id.text_done:
                onSubmit(v);
                break;
        }
    }

    /**
     * Builds the body from the views and repeatDays; for an edit with a non-empty id it adds that
     * id and keeps the stored enabled flag, otherwise it sends enabled true, and the same id test
     * then picks update or add.
     */
    private void onSubmit(View v) {
        showLoadingPopup(v);
        // A request already in flight means an earlier submit is still pending, so no second
        // request is built.
        if (pendingRequest != null) {
            return;
        }

        String stopTime = cutOffTextView.getText().toString();
        String resumeTime = recoverTextView.getText().toString();
        String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();

        JSONObject jsonObject = new JSONObject();
        JSONArray array = new JSONArray();
        for (int i = 0, size = repeatDays.length; i < size; i++) {
            array.put(repeatDays[i]);
        }
        try {
            jsonObject.put("mesh_id", meshId);
            jsonObject.put("mac", macAddress);
            jsonObject.put("time_begin", stopTime);
            jsonObject.put("time_end", resumeTime);
            jsonObject.put("schedule", array);
            if (timeLimit != null && !StringUtils.isEmpty(timeLimit.getId())) {
                jsonObject.put("id", timeLimit.getId());
                jsonObject.put("enabled", timeLimit.isEnabled());
            } else {
                jsonObject.put("enabled", true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Determine update or create
        if ((timeLimit != null) && !StringUtils.isEmpty(timeLimit.getId())) {
            updateTimeLimit(jsonObject.toString());
        } else {
            addTimeLimit(jsonObject.toString());
        }
    }

    /**
     * Passes the current days so the picker can start from them; the answer comes back under
     * REQUEST_WEEKDAY_SELECT.
     */
    private void openRepeatPicker() {
        Intent intent = new Intent(this, RepeatDateActivity.class);
        intent.putExtra(KEY_RESULT_WEEKDAY_SELECT, repeatDays);
        startActivityForResult(intent, REQUEST_WEEKDAY_SELECT);
    }

    /**
     * Sends the chosen view's trimmed text as the picker's starting "time" and uses the request
     * code that routes the answer back to that same view.
     */
    private void openTimePicker(boolean isCutOffTime) {
        Intent intent = new Intent(this, SelectDatePopupActivity.class);
        String time;
        if (isCutOffTime) {
            time = cutOffTextView.getText().toString();
            time = time.trim();
            intent.putExtra("time", time);
            startActivityForResult(intent, REQUEST_STOP_TIME_SELECT);
        } else {
            time = recoverTextView.getText().toString();
            time = time.trim();
            intent.putExtra("time", time);
            startActivityForResult(intent, REQUEST_RECOVERY_TIME_SELECT);
        }
    }

    /**
     * The done button is enabled only for a non-null, non-empty day list, so a schedule with no
     * days cannot be submitted.
     */
    private void updateRepeatText(String[] days) {
        repeatTextView.setText(NetworkUtils2.INSTANCE.getScheduleSummary(days, this));
        doneButton.setEnabled(days != null && days.length != 0);
    }

    private void addTimeLimit(String body) {
        // Stores the request so onSubmit and onStop can see it; success closes the screen, and
        // cleanup clears the field and hides the loading popup.
        pendingRequest = (BaseRequest<?>) Server.Companion.getInstance().meshDeviceTimeLimitAdd(body, new DefaultAuthVolleyListener<String>(this) {
            @Override
            public void onSuccess(String response) {
                finish();
            }

            @Override
            public void cleanup() {
                pendingRequest = null;
                dismissPopup();
            }
        });
    }

    private void updateTimeLimit(String body) {
        // Same flow as addTimeLimit, but the body, which carries the record id, goes to the update
        // call.
        pendingRequest = (BaseRequest<?>) Server.Companion.getInstance().meshDeviceTimeLimitUpdate(body, new DefaultAuthVolleyListener<String>(this) {
            @Override
            public void onSuccess(String response) {
                finish();
            }

            @Override
            public void cleanup() {
                pendingRequest = null;
                dismissPopup();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the tracked request when the screen stops and drops the reference so a later
        // submit can send again.
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

}
