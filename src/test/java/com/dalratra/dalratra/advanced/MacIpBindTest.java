package com.dalratra.dalratra.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.dalratra.dalratra.activity.JoinedDeviceListActivity;
import com.dalratra.dalratra.activity.MacIpBindActivity;
import com.dalratra.dalratra.activity.MacIpDetailActivity;
import com.dalratra.dalratra.activity.RebootCountDownPopupActivity;
import com.google.gson.JsonObject;
import com.laki.wifi.R;

import org.junit.Test;

/** Reserve an IP for a device, reboot the mesh to apply the reservations. */
public class MacIpBindTest extends AdvancedTestCase {

    private JsonObject reservation(String name) {
        // Searches the rsvdip list by name and returns the first match, or null if there is none,
        // as the failure test asserts.
        for (var e : standIn.state("rsvdip").getAsJsonArray("list")) {
            if (name.equals(e.getAsJsonObject().get("name").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void joinedDeviceGetsAReservedIp() {
        signIn();
        MacIpBindActivity list = open(MacIpBindActivity.class);
        // text_done on the list opens the detail screen for a new reservation.
        click(list, R.id.text_done);
        MacIpDetailActivity detail = (MacIpDetailActivity) next(list);
        click(detail, R.id.layout_devices);
        JoinedDeviceListActivity joined = (JoinedDeviceListActivity) next(detail);
        ListView devices = joined.findViewById(R.id.list_devices);
        // Waits for the joined devices to load before looking for the laptop row.
        waitFor(() -> devices.getChildCount() > 0);
        var laptop = row(devices, "laptop");
        devices.performItemClick(laptop, devices.indexOfChild(laptop), 0);
        // The picked device goes back to the detail screen, which is expected to fill in its IP
        // and MAC.
        returnResult(detail, joined);

        click(detail, R.id.text_save_rsvdip);
        waitFor(detail::isFinishing);
        JsonObject added = reservation("laptop");
        assertEquals("192.168.8.102", added.get("ip").getAsString());
        assertEquals("02DE00000002", added.get("mac").getAsString());
    }

    @Test
    public void reservationNeedsAValidNameIpAndUnicastMac() {
        signIn();
        MacIpDetailActivity detail = start(MacIpDetailActivity.class);
        type(detail, R.id.edit_text_mac, "02:DE:00:00:00:09");
        type(detail, R.id.edit_text_ip, "192.168.8.109");
        // Each case pairs the field to spoil with the error view that must appear. All three
        // fields are reset to valid values first, so only one is wrong at a time.
        int[][] cases = {{R.id.edit_text_name, R.id.text_invalid_name}, {R.id.edit_text_ip, R.id.text_invalid_ip},
                {R.id.edit_text_mac, R.id.text_invalid_mac}};
        // The last mistake is a multicast MAC: the low bit of its first octet, 01, is set.
        String[] mistakes = {"a name of more than 16 bytes", "192.168.8", "01:00:5E:00:00:01"};
        for (int i = 0; i < cases.length; i++) {
            type(detail, R.id.edit_text_name, "printer");
            type(detail, R.id.edit_text_ip, "192.168.8.109");
            type(detail, R.id.edit_text_mac, "02:DE:00:00:00:09");
            type(detail, cases[i][0], mistakes[i]);
            click(detail, R.id.text_save_rsvdip);
            assertTrue(mistakes[i], shown(detail, cases[i][1]));
            // An invalid field must not bring up the loading popup.
            assertFalse(detail.isPopupShowing());
        }

        // The MAC was spoiled last, so restoring it lets the save pass the checks and reach the
        // failing add call.
        type(detail, R.id.edit_text_mac, "02:DE:00:00:00:09");
        standIn.failNext("mesh.rsvdip.add", 500, 500);
        click(detail, R.id.text_save_rsvdip);
        settle(detail);
        assertFalse(detail.isFinishing());
        assertNull(reservation("printer"));
    }

    @Test
    public void aTypedMacGetsItsColonsAndDropsOtherCharacters() {
        signIn();
        MacIpDetailActivity detail = start(MacIpDetailActivity.class);
        EditText mac = detail.findViewById(R.id.edit_text_mac);
        // Appends one character at a time, as typing would. A colon follows every two hex digits,
        // and the non-hex x is dropped, giving "02:de:".
        for (char c : "02dex".toCharArray()) {
            mac.append(String.valueOf(c));
        }
        assertEquals("02:de:", mac.getText().toString());
    }

    @Test
    public void meshRebootsToApplyTheReservations() {
        signIn();
        MacIpBindActivity list = open(MacIpBindActivity.class);
        // text_top_hint starts the reboot, which is confirmed in the dialog.
        click(list, R.id.text_top_hint);
        confirm();
        waitFor(list::isFinishing);
        Activity reboot = next(list);
        assertEquals(RebootCountDownPopupActivity.class, reboot.getClass());
        assertEquals("offline", standIn.state("nodes").getAsJsonArray("list").get(0).getAsJsonObject()
                .get("status").getAsString());
    }

    @Test
    public void failedRebootLeavesTheMeshUp() {
        signIn();
        MacIpBindActivity list = open(MacIpBindActivity.class);
        standIn.failNext("mesh.network.reboot", 500, 500);
        click(list, R.id.text_top_hint);
        confirm();
        settle(list);
        assertFalse(list.isFinishing());
        // No countdown screen is started when the reboot call fails.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals("online", standIn.state("nodes").getAsJsonArray("list").get(0).getAsJsonObject()
                .get("status").getAsString());
    }
}
