package com.dalratra.dalratra.wan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.activity.IPv6Activity;
import com.dalratra.dalratra.activity.NetworkSettingsActivity;
import com.dalratra.dalratra.activity.RebootCountDownPopupActivity;
import com.dalratra.dalratra.advanced.AdvancedTestCase;
import com.dalratra.dalratra.view.WheelView;
import com.google.gson.JsonObject;
import com.laki.wifi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The WAN connection: DHCP with DNS, static IP, PPPoE with an ISP VLAN; IPv6 (its row hidden). */
public class InternetSettingTest extends AdvancedTestCase {

    /** Internet settings as reached from the network settings, switched to the type whose row is given. */
    private Activity internetSettings(int typeRow) {
        signIn();
        Activity network = open(NetworkSettingsActivity.class);
        click(network, R.id.layout_internet_setting);
        Activity settings = next(network);
        settle(settings);
        // Dynamic IP is what the screen opens with, so it needs no picker step. Any other type
        // goes through the picker, and the picker's result is handed back to the settings screen.
        if (typeRow != R.id.layout_dynamic_ip) {
            click(settings, R.id.layout_dynamic_enter);
            Activity picker = next(settings);
            click(picker, typeRow);
            returnResult(settings, picker);
        }
        return settings;
    }

    private void fillStatic(Activity settings, String ip, String mask, String gateway, String dns) {
        type(settings, R.id.edit_text_ip, ip);
        type(settings, R.id.edit_text_subnet_mask, mask);
        type(settings, R.id.edit_text_gateway, gateway);
        type(settings, R.id.edit_text_dns, dns);
        // Save is the only step that submits. Callers expecting acceptance follow with
        // savedAfterReboot; callers expecting rejection check the error straight after.
        click(settings, R.id.text_save);
    }

    private void pppoe(Activity settings, String account, String vlanId) {
        type(settings, R.id.edit_text_account, account);
        // Every call uses the same password and turns the ISP switch on before typing the VLAN ID.
        type(settings, R.id.edit_text_password, "isp-secret");
        slide(settings, R.id.switch_isp, true);
        type(settings, R.id.edit_text_vlan_id, vlanId);
        click(settings, R.id.text_save);
    }

    private JsonObject savedAfterReboot(Activity settings) {
        // Confirms the save dialog, then requires the screen to finish and the reboot countdown
        // popup to be the next started activity; only then is the stored WAN state returned.
        confirm();
        waitFor(settings::isFinishing);
        assertEquals(RebootCountDownPopupActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        return standIn.state("wan");
    }

    @Test
    public void staticAddressesReplaceTheDynamicConnection() {
        Activity settings = internetSettings(R.id.layout_static_ip);
        fillStatic(settings, "203.0.113.50", "255.255.255.0", "203.0.113.1", "198.51.100.53");
        JsonObject wan = savedAfterReboot(settings);
        assertEquals("static", wan.get("type").getAsString());
        assertEquals("203.0.113.50", wan.getAsJsonObject("static").getAsJsonObject("netinfo").get("ip").getAsString());
    }

    @Test
    public void pppoeIsSavedWithItsIspVlanAndPriority() {
        Activity settings = internetSettings(R.id.layout_pppoe);
        click(settings, R.id.text_priority_value);
        Activity wheel = next(settings);
        ((WheelView) wheel.findViewById(R.id.wheel_first)).setCurrentItem(5);
        click(wheel, R.id.text_confirm);
        returnResult(settings, wheel);
        pppoe(settings, "user@isp", "100");

        JsonObject pppoe = savedAfterReboot(settings).getAsJsonObject("pppoe");
        assertEquals("user@isp", pppoe.get("account").getAsString());
        JsonObject vlan = pppoe.getAsJsonArray("vlan").get(0).getAsJsonObject();
        assertEquals(100, vlan.get("id").getAsInt());
        assertEquals(5, vlan.get("priority").getAsInt());
    }

    @Test
    public void dhcpTakesManualDnsServers() {
        Activity settings = internetSettings(R.id.layout_dynamic_ip);
        click(settings, R.id.layout_dns_configuration);
        Activity dnsType = next(settings);
        // The second DNS option is the manual one, and the DNS field is typed only after it is
        // chosen.
        click(dnsType, R.id.layout_second);
        returnResult(settings, dnsType);
        type(settings, R.id.edit_text_dns, "9.9.9.9");
        click(settings, R.id.text_save);
        assertEquals("9.9.9.9", savedAfterReboot(settings).getAsJsonObject("dhcp").getAsJsonArray("dns").get(0).getAsString());
    }

    @Test
    public void staticAddressesMustBeValidAndFitTheMask() {
        Activity settings = internetSettings(R.id.layout_static_ip);
        fillStatic(settings, "203.0.113.50", "255.0.255.0", "203.0.113.1", "198.51.100.53");
        assertTrue(shown(settings, R.id.text_subnet_mask_invalid));
        fillStatic(settings, "203.0.113.255", "255.255.255.0", "203.0.113.1", "198.51.100.53");
        assertTrue(shown(settings, R.id.text_ip_invalid));
        // a mask left while the address is still partly typed
        type(settings, R.id.edit_text_ip, "203.0.113");
        // Leaving the mask field while the IP has only three parts must not flag the mask as
        // invalid.
        settings.findViewById(R.id.edit_text_subnet_mask).requestFocus();
        type(settings, R.id.edit_text_subnet_mask, "255.255.255.0");
        settings.findViewById(R.id.edit_text_gateway).requestFocus();
        assertFalse(shown(settings, R.id.text_subnet_mask_invalid));
        // A loopback DNS server is refused. An empty gateway leaves save disabled rather than
        // showing an error.
        fillStatic(settings, "203.0.113.50", "255.255.255.0", "203.0.113.1", "127.0.0.1");
        assertTrue(shown(settings, R.id.text_dns_invalid));
        fillStatic(settings, "203.0.113.50", "255.255.255.0", "", "198.51.100.53");
        assertFalse(settings.findViewById(R.id.text_save).isEnabled());
        // None of the attempts above was stored, so the type is still the initial "dhcp".
        assertEquals("dhcp", standIn.state("wan").get("type").getAsString());
    }

    @Test
    public void pppoeNeedsAnAccountOfAtMost64BytesAndAVlanIdUpTo4094() {
        Activity settings = internetSettings(R.id.layout_pppoe);
        // An empty account disables save. 65 bytes is one past the 64-byte limit, and 4095 is one
        // past the VLAN ID limit of 4094; each of these is answered by its own toast.
        pppoe(settings, "", "100");
        assertFalse(settings.findViewById(R.id.text_save).isEnabled());
        pppoe(settings, "u".repeat(65), "100");
        assertEquals(settings.getString(R.string.trans0261), ShadowToast.getTextOfLatestToast());
        pppoe(settings, "user@isp", "4095");
        assertEquals(settings.getString(R.string.trans0687), ShadowToast.getTextOfLatestToast());
        assertEquals("dhcp", standIn.state("wan").get("type").getAsString());
    }

    @Test
    public void aRefusedChangeKeepsTheSettingsOpen() {
        Activity settings = internetSettings(R.id.layout_static_ip);
        // The failure is armed before the form is filled in, so the update sent after confirming
        // is the one refused. The screen must then stay open and the stored type stay "dhcp".
        standIn.failNext("mesh.config.wan.net.update", 400, 600104);
        fillStatic(settings, "203.0.113.50", "255.255.255.0", "203.0.113.1", "198.51.100.53");
        confirm();
        settle(settings);
        assertFalse(settings.isFinishing());
        assertEquals("dhcp", standIn.state("wan").get("type").getAsString());
    }

    @Test
    public void ipv6RowStaysHiddenAndItsScreenTurnsIpv6On() {
        signIn();
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.layout_setting);
        // The IPv6 row is hidden on the settings tab, so the test opens IPv6Activity directly.
        assertFalse(shown(home, R.id.layout_ipv6));

        IPv6Activity ipv6 = open(IPv6Activity.class);
        slide(ipv6, R.id.switch_ipv6, true);
        // Turning IPv6 on must show the trans0696 text as the internet type, which is later saved
        // as "auto".
        assertTrue(visibleTexts(ipv6.findViewById(R.id.text_internet_type)).contains(ipv6.getString(R.string.trans0696)));
        click(ipv6, R.id.text_save);
        confirm();
        waitFor(ipv6::isFinishing);
        assertTrue(standIn.state("wan6").get("enabled").getAsBoolean());
        assertEquals("auto", standIn.state("wan6").get("type").getAsString());
    }
}
