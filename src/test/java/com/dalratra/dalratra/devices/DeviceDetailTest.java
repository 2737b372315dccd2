package com.dalratra.dalratra.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.dalratra.dalratra.activity.BaseActivity;
import com.google.gson.JsonParser;
import com.laki.wifi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Renaming a client device; its speed limit. */
public class DeviceDetailTest extends DevicesTestCase {

    @Test
    public void ownerRenamesADevice() {
        Activity detail = openLaptop();
        click(detail, R.id.text_device_name);
        enter("kids laptop");
        // The dialog is expected to close only after a successful rename, so this wait puts the
        // stored-name check after the request.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("kids laptop", device(LAPTOP).get("name").getAsString());
        assertEquals("kids laptop", ((TextView) detail.findViewById(R.id.text_device_name)).getText().toString());
    }

    @Test
    public void aBlankNameIsRefusedAndAFailedRenameKeepsTheDialog() {
        Activity detail = openLaptop();
        click(detail, R.id.text_device_name);
        enter("   ");
        // A whitespace-only name is refused with a toast, and the same dialog stays up, so the
        // next enter types into it again.
        assertEquals(detail.getString(R.string.trans0237), toast());

        // The next device update is made to fail, so this rename must leave the stored name at
        // laptop.
        standIn.failNext("mesh.device.update", 500, 500);
        enter("kids laptop");
        // The wait is on the progress popup, not the dialog, because on failure the dialog is
        // expected to stay open.
        waitFor(() -> !((BaseActivity) detail).isPopupShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("laptop", device(LAPTOP).get("name").getAsString());
    }

    @Test
    public void ownerLimitsADevicesSpeed() {
        Activity detail = openLaptop();
        click(detail, R.id.layout_speed_limited);
        Activity speed = next(detail);
        click(speed, R.id.switch_speed);
        ((EditText) speed.findViewById(R.id.edit_up)).setText("100");
        ((EditText) speed.findViewById(R.id.edit_down)).setText("500");
        click(speed, R.id.text_done);
        waitFor(speed::isFinishing);
        // Stored values are 8000 times what was typed: 100 becomes 800000 and 500 becomes 4000000.
        // The comparison is textual, so key order matters too.
        assertEquals("{\"down\":4000000,\"enabled\":true,\"up\":800000}", device(LAPTOP).get("speed_limit").toString());
        // The label is read only after the speed screen's result is handed back to the detail
        // screen.
        returnResult(detail, speed);
        assertEquals(detail.getString(R.string.trans0041), ((TextView) detail.findViewById(R.id.text_speed_limited)).getText().toString());
    }

    @Test
    public void ownerLiftsALimit() {
        // Seeds an enabled limit before the screen opens, so the detail screen starts in the
        // limited state.
        device(LAPTOP).add("speed_limit", JsonParser.parseString("{\"up\":800000,\"down\":4000000,\"enabled\":true}"));
        Activity detail = openLaptop();
        TextView limited = detail.findViewById(R.id.text_speed_limited);
        // Waits until the label reflects the seeded limit, so the switch tap below turns the limit
        // off rather than on.
        waitFor(() -> detail.getString(R.string.trans0041).contentEquals(limited.getText()));
        click(detail, R.id.layout_speed_limited);
        Activity speed = next(detail);
        click(speed, R.id.switch_speed);
        // Turning the switch off is saved without tapping Done, and only the enabled flag is
        // checked.
        waitFor(() -> !device(LAPTOP).getAsJsonObject("speed_limit").get("enabled").getAsBoolean());
    }

    @Test
    public void zeroAndTooLargeLimitsAreRefusedAndAFailedSaveKeepsTheScreen() {
        Activity detail = openLaptop();
        click(detail, R.id.layout_speed_limited);
        Activity speed = next(detail);
        click(speed, R.id.switch_speed);
        EditText up = speed.findViewById(R.id.edit_up);
        up.setText("0");
        click(speed, R.id.text_done);
        // 0 and 125001 each get their own toast. At the factor of 8000, 125001 gives
        // 1,000,008,000, just past 1,000,000,000.
        assertEquals(speed.getString(R.string.trans0031), toast());
        up.setText("125001");
        click(speed, R.id.text_done);
        assertEquals(speed.getString(R.string.trans0060), toast());

        standIn.failNext("mesh.device.speed_limit.update", 500, 500);
        up.setText("100");
        click(speed, R.id.text_done);
        waitFor(() -> !((BaseActivity) speed).isPopupShowing());
        // After a failed save the screen must not finish, and no speed_limit key may appear on the
        // stored device.
        assertFalse(speed.isFinishing());
        assertFalse(device(LAPTOP).has("speed_limit"));
    }
}
