/*
 * Each test signs in, opens one advanced screen, changes a setting, and checks either standIn's
 * stored state or the screen's error view. Saves that restart the router go through a confirm
 * dialog first. The failure cases queue failNext before the request, then check that the screen
 * stays open and the stored value is unchanged. The menu test walks Home's settings tab and each
 * advanced entry to the screen that entry must start.
 */
package com.dalratra.dalratra.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.dalratra.dalratra.activity.AdvancedSettingActivity;
import com.dalratra.dalratra.activity.DdnsActivity;
import com.dalratra.dalratra.activity.DhcpServiceActivity;
import com.dalratra.dalratra.activity.DmzActivity;
import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.activity.MacIpBindActivity;
import com.dalratra.dalratra.activity.NetworkSettingsActivity;
import com.dalratra.dalratra.activity.PortForwardActivity;
import com.dalratra.dalratra.activity.RebootCountDownPopupActivity;
import com.dalratra.dalratra.activity.UpnpActivity;
import com.dalratra.dalratra.activity.WanMacUpdateActivity;
import com.dalratra.dalratra.view.SlideSwitch;
import com.laki.wifi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** DMZ, WAN MAC clone, UPnP, the settings and advanced menus. */
public class AdvancedSettingsTest extends AdvancedTestCase {

    @Test
    public void settingsAndAdvancedMenusOpenTheirScreens() {
        signIn();
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.layout_setting);
        // Opening the settings tab shows the advanced entry on Home itself.
        assertTrue(shown(home, R.id.layout_advanced_setting));
        click(home, R.id.layout_internet_setting);
        NetworkSettingsActivity network = (NetworkSettingsActivity) next(home);
        // Settled so the work mode has been read back before its text is checked.
        settle(network);
        assertEquals(network.getString(R.string.trans0541),
                ((TextView) network.findViewById(R.id.text_work_mode)).getText().toString());

        click(home, R.id.layout_advanced_setting);
        Activity advanced = next(home);
        assertEquals(AdvancedSettingActivity.class, advanced.getClass());
        // Each row pairs a menu entry with the screen it must start; all of them are clicked in
        // turn on the same advanced screen.
        Object[][] rows = {{R.id.layout_ddns, DdnsActivity.class}, {R.id.layout_dhcp, DhcpServiceActivity.class},
                {R.id.layout_mac_ip, MacIpBindActivity.class}, {R.id.layout_dmz, DmzActivity.class},
                {R.id.layout_mac_address, WanMacUpdateActivity.class},
                {R.id.layout_port_forward, PortForwardActivity.class}, {R.id.layout_upnp, UpnpActivity.class}};
        for (Object[] row : rows) {
            assertTrue(shown(advanced, (Integer) row[0]));
            click(advanced, (Integer) row[0]);
            assertEquals(row[1], next(advanced).getClass());
        }
    }

    @Test
    public void dmzHostIsSet() {
        signIn();
        DmzActivity dmz = open(DmzActivity.class);
        slide(dmz, R.id.switch_dmz, true);
        type(dmz, R.id.ipEdit_dmz_ip, "192.168.8.50");
        click(dmz, R.id.text_save);
        waitFor(dmz::isFinishing);
        // The address is stored as typed, and the DMZ is switched on.
        assertEquals("192.168.8.50", standIn.state("dmz").get("ip").getAsString());
        assertTrue(standIn.state("dmz").get("enabled").getAsBoolean());
    }

    @Test
    public void dmzRefusesAnInvalidAddressAndKeepsItsStateOnAnError() {
        signIn();
        DmzActivity dmz = open(DmzActivity.class);
        slide(dmz, R.id.switch_dmz, true);
        // An address of three groups is refused on the screen, before any request is made.
        type(dmz, R.id.ipEdit_dmz_ip, "192.168.8");
        click(dmz, R.id.text_save);
        assertTrue(shown(dmz, R.id.text_invalid_ip));

        type(dmz, R.id.ipEdit_dmz_ip, "192.168.8.50");
        // The update fails after a valid address is entered, so standIn keeps the DMZ off and the
        // screen stays open.
        standIn.failNext("mesh.dmz.update", 500, 500);
        click(dmz, R.id.text_save);
        settle(dmz);
        assertFalse(dmz.isFinishing());
        assertFalse(standIn.state("dmz").get("enabled").getAsBoolean());
    }

    @Test
    public void wanMacIsClonedAndTheRouterRestarts() {
        signIn();
        WanMacUpdateActivity mac = open(WanMacUpdateActivity.class);
        slide(mac, R.id.switch_mac, true);
        type(mac, R.id.edit_mac_address, "02:11:AA:00:01:99");
        click(mac, R.id.text_save);
        // The clone restarts the router, so it waits on a confirm dialog.
        confirm();
        waitFor(mac::isFinishing);
        assertEquals(RebootCountDownPopupActivity.class.getName(),
                shadowOf(mac).getNextStartedActivity().getComponent().getClassName());
        // Stored with the separators removed: 02:11:AA:00:01:99 becomes 0211AA000199.
        assertEquals("0211AA000199", standIn.state("wan_mac").get("current").getAsString());
    }

    @Test
    public void wanMacMustBeAWellFormedUnicastAddressOtherThanTheDefault() {
        signIn();
        WanMacUpdateActivity mac = open(WanMacUpdateActivity.class);
        slide(mac, R.id.switch_mac, true);
        // The refused values are an address of only five groups, one whose first byte 01 has the
        // multicast bit set, and the default address that standIn holds as current.
        for (String bad : new String[] {"02:11:AA:00:01", "01:00:5E:00:00:01", "02:11:AA:00:01:02"}) {
            type(mac, R.id.edit_mac_address, bad);
            click(mac, R.id.text_save);
            assertTrue(bad, shown(mac, R.id.text_mac_address_error));
            // No confirm dialog appears for any of them, and the bad value is passed as the
            // message so a failure names it.
            assertEquals(bad, null, ShadowDialog.getLatestDialog());
        }

        type(mac, R.id.edit_mac_address, "02:11:AA:00:01:99");
        click(mac, R.id.text_save);
        // Queued after the dialog shows and before confirm, so it hits the update that confirm
        // sends.
        standIn.failNext("mesh.config.wan.mac.update", 500, 500);
        confirm();
        settle(mac);
        assertFalse(mac.isFinishing());
        // The stored MAC is still the default after the failure.
        assertEquals("02:11:AA:00:01:02", standIn.state("wan_mac").get("current").getAsString());
    }

    @Test
    public void upnpIsSwitchedOff() {
        signIn();
        UpnpActivity upnp = open(UpnpActivity.class);
        // standIn starts with UPnP switched on.
        assertTrue(((SlideSwitch) upnp.findViewById(R.id.switch_upnp)).getState());
        slide(upnp, R.id.switch_upnp, false);
        settle(upnp);
        assertFalse(standIn.state("upnp").get("status").getAsBoolean());
    }

    @Test
    public void upnpErrorShowsTheNetworkError() {
        signIn();
        UpnpActivity upnp = open(UpnpActivity.class);
        standIn.failNext("mesh.upnp.enabled.update", 500, 500);
        slide(upnp, R.id.switch_upnp, false);
        settle(upnp);
        // After the failure the stored status stays on, and the screen shows its reload view.
        assertTrue(standIn.state("upnp").get("status").getAsBoolean());
        assertTrue(shown(upnp, R.id.text_reload));
    }
}
