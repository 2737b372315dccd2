/*
 * Exercises the dynamic DNS and DHCP screens through AdvancedTestCase helpers, checking both the
 * form rules and what reaches standIn's stored state. ddns fills a complete form after the oray
 * service is chosen on a second screen and handed back. dhcp types a LAN address and sets the
 * range end through a dialog. Each test then saves, sometimes after arming a refusal with
 * failNext, and reads standIn.state to see whether the change landed or the earlier value stayed.
 */
package com.dalratra.dalratra.wan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.dalratra.dalratra.activity.DdnsActivity;
import com.dalratra.dalratra.activity.DhcpServiceActivity;
import com.dalratra.dalratra.activity.RebootCountDownPopupActivity;
import com.dalratra.dalratra.advanced.AdvancedTestCase;
import com.google.gson.JsonObject;
import com.laki.wifi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Dynamic DNS, the LAN address and the DHCP range and lease. */
public class DdnsDhcpTest extends AdvancedTestCase {

    /**
     * Leaves the DDNS form switched on with every field filled but not yet saved, so callers
     * decide whether the save succeeds or is refused.
     */
    private DdnsActivity ddns(String domain) {
        signIn();
        DdnsActivity ddns = open(DdnsActivity.class);
        slide(ddns, R.id.switch_ddns, true);
        click(ddns, R.id.layout_services);
        Activity services = next(ddns);
        click(services, R.id.layout_oray);
        // returnResult hands the picker's result back to the DDNS screen, which is how the oray
        // choice reaches the form.
        returnResult(ddns, services);
        type(ddns, R.id.edit_domain, domain);
        type(ddns, R.id.edit_username, "me");
        type(ddns, R.id.edit_password, "ddnspass");
        return ddns;
    }

    /** Types the last octet of the range's start or end in the dialog its row opens. */
    private static void rangeEnd(Activity dhcp, int row, String lastOctet) {
        click(dhcp, row);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText(lastOctet);
        ShadowDialog.getLatestDialog().findViewById(R.id.text_confirm).performClick();
        // idle lets the work queued by the confirm click run before the caller goes on.
        idle();
    }

    private DhcpServiceActivity dhcp(String lanIp, String endOctet) {
        signIn();
        DhcpServiceActivity dhcp = open(DhcpServiceActivity.class);
        type(dhcp, R.id.edit_text_ip, lanIp);
        rangeEnd(dhcp, R.id.text_end_ip, endOctet);
        return dhcp;
    }

    @Test
    public void dynamicDnsIsTurnedOnWithItsService() {
        DdnsActivity ddns = ddns("home.example.net");
        click(ddns, R.id.text_save);
        waitFor(ddns::isFinishing);
        // The assertions read what the save left in standIn's state, not the screen's own fields.
        JsonObject saved = standIn.state("ddns");
        assertTrue(saved.get("enabled").getAsBoolean());
        assertEquals("oray", saved.get("service").getAsString());
        assertEquals("home.example.net", saved.get("domain").getAsString());
    }

    @Test
    public void dynamicDnsNeedsEveryFieldAndSavesOnlyAChange() {
        JsonObject stored = standIn.state("ddns");
        stored.addProperty("enabled", true);
        stored.addProperty("service", "dyndns");
        stored.addProperty("domain", "home.example.net");
        stored.addProperty("username", "me");
        stored.addProperty("password", "ddnspass");
        signIn();
        DdnsActivity ddns = open(DdnsActivity.class);
        // With the stored values loaded unchanged, save starts disabled; a changed domain enables
        // it, and emptying the password disables it again.
        assertFalse(ddns.findViewById(R.id.text_save).isEnabled());
        type(ddns, R.id.edit_domain, "cabin.example.net");
        assertTrue(ddns.findViewById(R.id.text_save).isEnabled());
        type(ddns, R.id.edit_password, "");
        assertFalse(ddns.findViewById(R.id.text_save).isEnabled());
    }

    @Test
    public void aRefusedDynamicDnsKeepsTheScreen() {
        DdnsActivity ddns = ddns("home.example.net");
        standIn.failNext("mesh.ddns.update", 400, 600104);
        click(ddns, R.id.text_save);
        settle(ddns);
        assertFalse(ddns.isFinishing());
        // enabled is still false after the refusal, so the failed call left the stored record
        // untouched.
        assertFalse(standIn.state("ddns").get("enabled").getAsBoolean());
    }

    @Test
    public void aRefusedSwitchOffCanBeTriedAgain() {
        standIn.state("ddns").addProperty("enabled", true);
        signIn();
        DdnsActivity ddns = open(DdnsActivity.class);
        standIn.failNext("mesh.ddns.update", 400, 600104);
        slide(ddns, R.id.switch_ddns, false);
        settle(ddns);
        // Sliding off a second time must send a new request, and the assertion shows that it
        // succeeds because only one failure was armed.
        slide(ddns, R.id.switch_ddns, false);
        settle(ddns);
        assertFalse(standIn.state("ddns").get("enabled").getAsBoolean());
    }

    @Test
    public void theLanAddressRangeAndLeaseAreSaved() {
        DhcpServiceActivity dhcp = dhcp("192.168.9.1", "150");
        click(dhcp, R.id.edit_text_release_time);
        Activity lease = next(dhcp);
        ListView leases = lease.findViewById(R.id.list_release_time);
        // Picks the entry at index 5; the saved lease checked below is 604800, which is 7 × 86400.
        leases.performItemClick(leases.getAdapter().getView(5, null, leases), 5, 5);
        returnResult(dhcp, lease);
        click(dhcp, R.id.text_save);
        // Saving asks for confirmation first; once confirmed, the screen finishes and starts the
        // reboot countdown popup.
        confirm();
        waitFor(dhcp::isFinishing);
        assertEquals(RebootCountDownPopupActivity.class.getName(),
                shadowOf(dhcp).getNextStartedActivity().getComponent().getClassName());
        JsonObject server = standIn.state("lan").getAsJsonObject("dhcp_server");
        assertEquals("192.168.9.1", server.getAsJsonObject("netinfo").get("ip").getAsString());
        // The start stays at .100 because only the end was typed.
        assertEquals("192.168.9.100", server.get("ip_start").getAsString());
        assertEquals("192.168.9.150", server.get("ip_end").getAsString());
        assertEquals(604800, server.get("lease").getAsInt());
    }

    @Test
    public void theLanAddressMustBePrivateAndTheRangeMustRiseWithin1To254() {
        DhcpServiceActivity dhcp = dhcp("8.8.8.1", "150");
        click(dhcp, R.id.text_save);
        assertTrue(shown(dhcp, R.id.text_ip_invalid));
        type(dhcp, R.id.edit_text_ip, "192.168.8.255");
        click(dhcp, R.id.text_save);
        assertTrue(shown(dhcp, R.id.text_ip_invalid));
        type(dhcp, R.id.edit_text_ip, "192.168.8.1");
        // An end of 50 sits below the range start and shows trans0472; a start of 0 lies outside 1
        // to 254 and shows trans0395.
        rangeEnd(dhcp, R.id.text_end_ip, "50");
        assertEquals(dhcp.getString(R.string.trans0472), visibleTexts(dhcp.findViewById(R.id.text_ip_end_invalid)).get(0));
        rangeEnd(dhcp, R.id.text_start_ip, "0");
        assertEquals(dhcp.getString(R.string.trans0395), visibleTexts(dhcp.findViewById(R.id.text_ip_start_invalid)).get(0));
        // No valid save happened, so the stored end is still its initial value.
        assertEquals("192.168.8.200", standIn.state("lan").getAsJsonObject("dhcp_server").get("ip_end").getAsString());
    }

    @Test
    public void aRefusedLanChangeKeepsTheScreen() {
        DhcpServiceActivity dhcp = dhcp("192.168.9.1", "150");
        standIn.failNext("mesh.config.lan.net.update", 400, 600104);
        click(dhcp, R.id.text_save);
        confirm();
        settle(dhcp);
        assertFalse(dhcp.isFinishing());
        // After the refusal, the stored address keeps its initial value instead of the typed
        // 192.168.9.1.
        assertEquals("192.168.8.1", standIn.state("lan").getAsJsonObject("dhcp_server").getAsJsonObject("netinfo").get("ip").getAsString());
    }
}
