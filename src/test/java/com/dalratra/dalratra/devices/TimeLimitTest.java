/*
 * Exercises a device's time-limit screens against the server, checking the laptop's stored
 * time_limit array after each action. Times are picked in a popup activity whose two wheels are
 * set directly and whose result is handed back to the calling screen, and repeat days in a list
 * screen. One test adds a limit starting from the laptop's detail screen, one edits, toggles and
 * deletes a seeded limit, and one makes the server fail updates to check that the switch reverts
 * and the edit screen stays open.
 */
package com.dalratra.dalratra.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalratra.dalratra.activity.BaseActivity;
import com.dalratra.dalratra.activity.TimeLimitedActivity;
import com.dalratra.dalratra.view.SlideSwitch;
import com.dalratra.dalratra.view.WheelView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.laki.wifi.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A device's internet time limits: add, edit, toggle, delete. */
public class TimeLimitTest extends DevicesTestCase {

    private JsonArray limits() {
        // Read afresh on each call, so assertions and wait conditions see what the app saved last.
        return device(LAPTOP).getAsJsonArray("time_limit");
    }

    private void pickTime(Activity add, int row, int hour, int minute) {
        // Opens the popup from the given row, sets the hour and minute wheels by index, confirms,
        // and passes the popup's result back to the add or edit screen.
        click(add, row);
        Activity popup = next(add);
        ((WheelView) popup.findViewById(R.id.wheel_first)).setCurrentItem(hour);
        ((WheelView) popup.findViewById(R.id.wheel_second)).setCurrentItem(minute);
        click(popup, R.id.text_confirm);
        returnResult(add, popup);
    }

    /** The laptop with one limit stored, on weekdays; its limits screen, loaded. */
    private Activity openLimits() {
        // Seeded before sign-in so the screen's first load holds this one weekday limit, 22:00 to
        // 07:00.
        device(LAPTOP).add("time_limit", JsonParser.parseString("[{\"id\":\"t1\",\"enabled\":true,\"time_begin\":\"22:00\","
                + "\"time_end\":\"07:00\",\"schedule\":[\"Mon\",\"Tue\",\"Wed\",\"Thu\",\"Fri\"]}]"));
        signIn();
        // Started directly with the laptop's MAC in the extra the screen reads, skipping the
        // device list.
        Activity limits = start(TimeLimitedActivity.class, new Intent(RuntimeEnvironment.getApplication(), TimeLimitedActivity.class)
                .putExtra("extraDeviceMacId", "02:DE:00:00:00:02"));
        RecyclerView rows = limits.findViewById(R.id.recycle_list);
        // The first child row shows the load has been answered.
        waitFor(() -> rows.getChildCount() > 0);
        return limits;
    }

    @Test
    public void ownerAddsALimitForWeekdayNights() {
        Activity detail = openLaptop();
        click(detail, R.id.layout_time_limited);
        Activity limits = next(detail);
        waitFor(() -> limits.findViewById(R.id.text_add).getVisibility() == View.VISIBLE);
        click(limits, R.id.text_add);
        Activity add = next(limits);
        // The recovery time is left at the one a new limit starts with.
        pickTime(add, R.id.layout_cut_off_time, 22, 30);
        click(add, R.id.layout_repeat);
        Activity repeat = next(add);
        ListView days = repeat.findViewById(R.id.list_repeat);
        // Rows 0 and 6 are toggled; the schedule checked at the end shows the resulting set is
        // Monday to Friday.
        days.performItemClick(days.getChildAt(0), 0, 0);
        // Row 6 may sit below the visible window, so the list is scrolled to it, and after idle
        // its child is found by subtracting the first visible position: with the first visible row
        // at 2, child 4 is row 6.
        days.setSelection(6);
        idle();
        days.performItemClick(days.getChildAt(6 - days.getFirstVisiblePosition()), 6, 6);
        // Back closes the repeat screen, and returnResult delivers its choice to the add screen.
        repeat.onBackPressed();
        returnResult(add, repeat);
        assertEquals(add.getString(R.string.trans0080), ((TextView) add.findViewById(R.id.text_repeat)).getText().toString());
        click(add, R.id.text_done);
        waitFor(add::isFinishing);
        // The stored limit is flattened into one string: begin 22:30 from the picked time, end
        // 07:00 left from the new limit's default, the weekday schedule, and enabled true.
        JsonObject limit = limits().get(0).getAsJsonObject();
        assertEquals("22:30-07:00 [\"Mon\",\"Tue\",\"Wed\",\"Thu\",\"Fri\"] true", limit.get("time_begin").getAsString() + "-"
                + limit.get("time_end").getAsString() + " " + limit.get("schedule") + " " + limit.get("enabled"));
    }

    @Test
    public void ownerEditsTogglesAndDeletesALimit() {
        Activity limits = openLimits();
        RecyclerView rows = limits.findViewById(R.id.recycle_list);
        // The row shows the seeded limit as its begin and end times joined by an en dash.
        assertTrue(visibleTexts(rows).contains("22:00 – 07:00"));
        rows.getChildAt(0).performClick();
        Activity edit = next(limits);
        // Only the recovery time changes, so the stored end becomes 06:15 while the begin stays
        // 22:00.
        pickTime(edit, R.id.layout_recovery_time, 6, 15);
        click(edit, R.id.text_done);
        waitFor(edit::isFinishing);
        assertEquals("06:15", limits().get(0).getAsJsonObject().get("time_end").getAsString());

        // The row's switch sends an update turning the limit off, and the wait ends once the
        // server holds enabled false.
        rows.getChildAt(0).findViewById(R.id.image_switch).performClick();
        waitFor(() -> !limits().get(0).getAsJsonObject().get("enabled").getAsBoolean());

        // Right title button, a row, then Done deletes the limit; the stored array emptying shows
        // the delete was sent.
        click(limits, R.id.text_right_title);
        rows.getChildAt(0).performClick();
        click(limits, R.id.text_done);
        waitFor(() -> limits().size() == 0);
    }

    @Test
    public void aFailedToggleTurnsTheSwitchBackAndAFailedEditKeepsTheScreen() {
        Activity limits = openLimits();
        RecyclerView rows = limits.findViewById(R.id.recycle_list);
        // Held before the failure so its state can be watched after the reply.
        SlideSwitch toggle = rows.getChildAt(0).findViewById(R.id.image_switch);
        // Only the next update fails, so the edit below needs its own failure set.
        standIn.failNext("mesh.device.time_limit.update", 500, 500);
        toggle.performClick();
        // The switch returning to on, with the stored limit still enabled, shows the failed flip
        // was undone rather than kept.
        waitFor(() -> toggle.getState());
        assertTrue(limits().get(0).getAsJsonObject().get("enabled").getAsBoolean());

        rows.getChildAt(0).performClick();
        Activity edit = next(limits);
        pickTime(edit, R.id.layout_recovery_time, 6, 15);
        standIn.failNext("mesh.device.time_limit.update", 500, 500);
        click(edit, R.id.text_done);
        // Once the screen's popup has closed the reply has been handled; the screen must still be
        // open, keeping the unsaved edit.
        waitFor(() -> !((BaseActivity) edit).isPopupShowing());
        assertFalse(edit.isFinishing());
    }
}
