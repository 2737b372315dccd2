/*
 * Edits the mesh Wi-Fi form and checks either what reaches standIn's "wifi" state or how the form
 * refuses input. open signs in and starts the screen directly, while fromSettings reaches it
 * through the settings tab. Either way, loaded waits until button_done is shown. save presses
 * Done, confirms the dialog, waits for the screen to finish and checks that the reboot countdown
 * screen was started. refused presses Done and expects a toast with no dialog. Band values are
 * read through band, under wifi.bands keyed "2.4G" and "5G".
 */
package com.dalratra.dalratra.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.dalratra.dalratra.activity.RebootCountDownPopupActivity;
import com.dalratra.dalratra.activity.WifiSettingsActivity;
import com.google.gson.JsonObject;
import com.laki.wifi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The mesh's Wi-Fi name, password, security, channel, bandwidth, hidden SSID, smart connect. */
public class WifiSettingsTest extends WifiTestCase {

    private WifiSettingsActivity open() {
        signIn();
        return loaded(start(WifiSettingsActivity.class));
    }

    private static WifiSettingsActivity loaded(Activity wifi) {
        waitFor(() -> wifi.findViewById(R.id.button_done).isShown());
        return (WifiSettingsActivity) wifi;
    }

    private JsonObject band(String band) {
        return standIn.state("wifi").getAsJsonObject("bands").getAsJsonObject(band);
    }

    /** Save, then the toast it showed and no confirmation: nothing was sent. */
    private static void refused(Activity wifi, int message) {
        click(wifi, R.id.button_done);
        // ShadowToast reports the latest toast, so when refused runs twice in one test, the second
        // call checks the second toast.
        assertEquals(wifi.getString(message), ShadowToast.getTextOfLatestToast());
        // A null latest dialog shows that no confirmation was asked for in this test, so nothing
        // was sent.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void changesTheOneSsidOfSmartConnect() {
        WifiSettingsActivity wifi = loaded(fromSettings(R.id.layout_wifi_settings));
        // The form shows the loaded name, password, channel and bandwidth before any edit.
        assertTrue(texts(wifi).containsAll(java.util.List.of("HomeMesh", "meshpass1", "6", "80MHz")));
        type(wifi, R.id.text_wifi_name, "Attic");
        type(wifi, R.id.text_password, "newpass12");
        // One click on the SSID switch hides the network; this is read back on the 5G band.
        click(wifi, R.id.image_ssid_switch);
        pick(wifi, R.id.layout_encrypt, R.id.layout_wpa2);
        // Auto channel starts on (the first click leads to mode manual), so turning it off lets
        // channel 3 be picked as a fixed channel.
        click(wifi, R.id.switch_auto_channel);
        // "3" is passed as text, not as an int, so pick looks for a row showing 3 rather than a
        // view id.
        pick(wifi, R.id.layout_channel_2g, "3");
        // layout_second is stored as bandwidth 40, in place of the 80MHz shown at load.
        pick(wifi, R.id.layout_bandwidth_5g, R.id.layout_second);
        save(wifi);
        // With smart connect, one form drives both bands: the password is read back on 2.4G and
        // the hidden flag on 5G from the same edits.
        assertEquals("Attic", standIn.state("wifi").get("ssid").getAsString());
        assertEquals("newpass12", band("2.4G").get("password").getAsString());
        assertTrue(band("5G").get("hidden").getAsBoolean());
        assertEquals("wpa2", band("2.4G").get("encrypt").getAsString());
        assertEquals(3, band("2.4G").getAsJsonObject("channel").get("number").getAsInt());
        assertEquals("manual", band("2.4G").getAsJsonObject("channel").get("mode").getAsString());
        assertEquals(40, band("5G").getAsJsonObject("channel").get("bandwidth").getAsInt());
    }

    private void save(WifiSettingsActivity wifi) {
        click(wifi, R.id.button_done);
        confirm();
        waitFor(wifi::isFinishing);
        assertEquals(RebootCountDownPopupActivity.class.getName(), started(wifi));
    }

    @Test
    public void smartConnectOffGivesEachBandItsOwnSsidAndAutoChannelItsRules() {
        WifiSettingsActivity wifi = open();
        // Turning smart connect off brings a second name block for 5G. Activity.findViewById
        // returns the first text_wifi_name, the one type would fill, so the 5G field is reached
        // through its own layout.
        click(wifi, R.id.switch_double_frequency);
        ((EditText) wifi.findViewById(R.id.layout_wifi_basic_5g).findViewById(R.id.text_wifi_name)).setText("HomeMesh-5G");
        // Two clicks take the channel from auto to manual and back, so it is saved as auto
        // together with the rules picked below.
        click(wifi, R.id.switch_auto_channel);
        click(wifi, R.id.switch_auto_channel);
        // "Any time" is stored as the strategy in_time.
        pick(wifi, R.id.layout_trigger_method, "Any time");
        // Interval 3 is stored as 180, sixty times the shown value, and 5Mbps as 5000000.
        pick(wifi, R.id.layout_scan_interval, "3");
        pick(wifi, R.id.layout_traffic_threshold, "5Mbps");
        save(wifi);
        assertFalse(standIn.state("wifi").get("smart_connect").getAsBoolean());
        // Only the 5G name changed; 2.4G keeps HomeMesh.
        assertEquals("HomeMesh", band("2.4G").get("ssid").getAsString());
        assertEquals("HomeMesh-5G", band("5G").get("ssid").getAsString());
        JsonObject channel = band("5G").getAsJsonObject("channel"), acs = channel.getAsJsonObject("acs");
        assertEquals("auto", channel.get("mode").getAsString());
        assertEquals("in_time", acs.get("switch_strategy").getAsString());
        assertEquals(180, acs.get("interval").getAsInt());
        assertEquals(5000000, acs.get("traffic_threshold").getAsInt());
    }

    @Test
    public void aNameTooLongOrWithACommaIsRefused() {
        WifiSettingsActivity wifi = open();
        // Each bad name is refused with its own message: the comma with trans0451, and the
        // 21-character name with trans0261.
        type(wifi, R.id.text_wifi_name, "Home,Mesh");
        refused(wifi, R.string.trans0451);
        type(wifi, R.id.text_wifi_name, "HomeMeshHomeMeshHomeM");
        refused(wifi, R.string.trans0261);
        // A name of one space does not even enable Done.
        type(wifi, R.id.text_wifi_name, " ");
        assertFalse(wifi.findViewById(R.id.button_done).isEnabled());
    }

    @Test
    public void thePasswordNeeds8To24CharactersUnlessTheWifiIsOpen() {
        WifiSettingsActivity wifi = open();
        // The five-character "short" is refused with trans0169.
        type(wifi, R.id.text_password, "short");
        refused(wifi, R.string.trans0169);
        // An empty password disables Done instead of raising a toast.
        type(wifi, R.id.text_password, "");
        assertFalse(wifi.findViewById(R.id.button_done).isEnabled());
        // Open security lifts the password rule, so Done is enabled again with the field empty and
        // an empty password is stored.
        pick(wifi, R.id.layout_encrypt, R.id.layout_open);
        assertTrue(wifi.findViewById(R.id.button_done).isEnabled());
        save(wifi);
        assertEquals("open", band("2.4G").get("encrypt").getAsString());
        assertEquals("", standIn.state("wifi").get("password").getAsString());
    }

    @Test
    public void twoBandsUnderOneUnchangedNameSendNothing() {
        // Changed before open, so the form loads with the bands split; both then show the same
        // unchanged name.
        standIn.state("wifi").addProperty("smart_connect", false);
        WifiSettingsActivity wifi = open();
        assertEquals("HomeMesh", ((EditText) wifi.findViewById(R.id.layout_wifi_basic_5g).findViewById(R.id.text_wifi_name)).getText().toString());
        // Done is refused with trans0660 and no confirmation, so no update is made.
        refused(wifi, R.string.trans0660);
    }

    @Test
    public void aRefusedUpdateKeepsTheScreenAndTheWifi() {
        WifiSettingsActivity wifi = open();
        type(wifi, R.id.text_wifi_name, "Attic");
        // Armed after the edit, so only the update itself is refused, with HTTP status 500.
        standIn.failNext("mesh.config.wifi.update", 500, 0);
        click(wifi, R.id.button_done);
        confirm();
        waitFor(() -> !wifi.isPopupShowing());
        assertFalse(wifi.isFinishing());
        // The screen stays open and the stored name is still the one loaded.
        assertEquals("HomeMesh", standIn.state("wifi").get("ssid").getAsString());
    }
}
