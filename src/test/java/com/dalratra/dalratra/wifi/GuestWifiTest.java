package com.dalratra.dalratra.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.dalratra.dalratra.activity.GuestWifiActivity;
import com.dalratra.dalratra.activity.GuestWifiSettingsActivity;
import com.dalratra.dalratra.activity.RebootCountDownPopupActivity;
import com.dalratra.dalratra.view.SlideSwitch;
import com.google.gson.JsonObject;
import com.laki.wifi.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Guest Wi-Fi on and off, its name, password, security and how long it stays on. */
public class GuestWifiTest extends WifiTestCase {

    private JsonObject guest() {
        // Always the first list entry; the tests set and read only that one.
        return standIn.state("guestwifi").getAsJsonArray("list").get(0).getAsJsonObject();
    }

    private GuestWifiActivity open() {
        signIn();
        return loaded(start(GuestWifiActivity.class));
    }

    private static GuestWifiActivity loaded(Activity guest) {
        // The switch showing marks the screen as loaded. The cast requires that the activity given
        // is a GuestWifiActivity.
        waitFor(() -> guest.findViewById(R.id.switch_guest).isShown());
        return (GuestWifiActivity) guest;
    }

    /** The switch of the guest Wi-Fi that is off opens its settings. */
    private GuestWifiSettingsActivity settings(GuestWifiActivity guest) {
        click(guest, R.id.switch_guest);
        return (GuestWifiSettingsActivity) next(guest);
    }

    private static void saved(Activity settings) {
        // Done, then confirm. The screen must finish and start the reboot countdown popup.
        click(settings, R.id.button_done);
        confirm();
        waitFor(settings::isFinishing);
        assertEquals(RebootCountDownPopupActivity.class.getName(), started(settings));
    }

    @Test
    public void turnsGuestWifiOnForEightHours() {
        // Reached here through the settings tab row rather than started directly.
        GuestWifiSettingsActivity settings = settings(loaded(fromSettings(R.id.layout_guest_wifi)));
        assertEquals("HomeMesh-Guest", ((TextView) settings.findViewById(R.id.text_wifi_name)).getText().toString());
        type(settings, R.id.text_wifi_name, "Visitors");
        type(settings, R.id.text_password, "visitpass1");
        pick(settings, R.id.layout_encrypt, R.id.layout_wpawpa2);
        // Eight hours is expected back as 28800 seconds, 8 × 3600. The name, password and
        // encryption are then read from the 5G band.
        pick(settings, R.id.layout_duration, "8 hours");
        saved(settings);
        JsonObject band = guest().getAsJsonObject("bands").getAsJsonObject("5G");
        assertTrue(guest().get("enabled").getAsBoolean());
        assertEquals(28800, guest().get("duration").getAsInt());
        assertEquals("Visitors", band.get("ssid").getAsString());
        assertEquals("visitpass1", band.get("password").getAsString());
        assertEquals("wpawpa2", band.get("encrypt").getAsString());
    }

    @Test
    public void theRemainingTimeCountsDownUntilTheGuestWifiIsOff() {
        guest().addProperty("enabled", true);
        // Three hours on, with 3725 seconds, or 1:02:05, still remaining.
        guest().addProperty("duration", 10800);
        guest().addProperty("remaining_duration", 3725);
        GuestWifiActivity guest = open();
        // Waits for the device count to end in 1 before the clock is moved on.
        waitFor(() -> ((TextView) guest.findViewById(R.id.text_device_count)).getText().toString().endsWith(" 1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three idle seconds, 3725 - 3 = 3722 seconds remain, shown as 01:02:02.
        assertEquals("01:02:02", ((TextView) guest.findViewById(R.id.text_time)).getText().toString());
        // Idling the whole remainder must run the countdown out and turn the switch off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3725));
        assertFalse(((SlideSwitch) guest.findViewById(R.id.switch_guest)).getState());
    }

    @Test
    public void turnsGuestWifiOffAfterConfirming() {
        guest().addProperty("enabled", true);
        GuestWifiActivity guest = open();
        // Only "enabled" is set for this test, and the time field must show the trans0530 text.
        assertEquals(guest.getString(R.string.trans0530), ((TextView) guest.findViewById(R.id.text_time)).getText().toString());
        click(guest, R.id.switch_guest);
        confirm();
        waitFor(() -> shadowOf(guest).peekNextStartedActivity() != null);
        assertEquals(RebootCountDownPopupActivity.class.getName(), started(guest));
        assertFalse(guest().get("enabled").getAsBoolean());
    }

    @Test
    public void aRefusedSwitchOffLeavesItOn() {
        guest().addProperty("enabled", true);
        GuestWifiActivity guest = open();
        standIn.failNext("mesh.guestwifi.update", 500, 0);
        click(guest, R.id.switch_guest);
        confirm();
        // Waits for the confirm popup to close, so the refused update has been handled before the
        // switch is checked.
        waitFor(() -> !guest.isPopupShowing());
        assertTrue(((SlideSwitch) guest.findViewById(R.id.switch_guest)).getState());
        assertTrue(guest().get("enabled").getAsBoolean());
    }

    @Test
    public void theNameAndPasswordAreCheckedButAnOpenWifiNeedsNoPassword() {
        GuestWifiSettingsActivity settings = settings(open());
        // A comma in the name is refused with trans0451. A five-character password is refused with
        // trans0169, and no dialog opens.
        type(settings, R.id.text_wifi_name, "Guest,Home");
        click(settings, R.id.button_done);
        assertEquals(settings.getString(R.string.trans0451), ShadowToast.getTextOfLatestToast());
        type(settings, R.id.text_wifi_name, "Visitors");
        type(settings, R.id.text_password, "short");
        click(settings, R.id.button_done);
        assertEquals(settings.getString(R.string.trans0169), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // An empty password disables done while the encryption needs one. Picking open enables it
        // again and saves "open" on the 2.4G band.
        type(settings, R.id.text_password, "");
        assertFalse(settings.findViewById(R.id.button_done).isEnabled());
        pick(settings, R.id.layout_encrypt, R.id.layout_open);
        assertTrue(settings.findViewById(R.id.button_done).isEnabled());
        saved(settings);
        assertEquals("open", guest().getAsJsonObject("bands").getAsJsonObject("2.4G").get("encrypt").getAsString());
    }
}
