package com.dalratra.dalratra.wan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.dalratra.dalratra.activity.NetworkSettingsActivity;
import com.dalratra.dalratra.activity.VpnAddOrDetailActivity;
import com.dalratra.dalratra.activity.VpnListActivity;
import com.dalratra.dalratra.advanced.AdvancedTestCase;
import com.dalratra.dalratra.view.SlideSwitch;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.laki.wifi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** VPN clients: list, add, edit, connect, delete; at most five, required fields. */
public class VpnTest extends AdvancedTestCase {

    private VpnListActivity vpnList() {
        signIn();
        Activity network = open(NetworkSettingsActivity.class);
        click(network, R.id.layout_vpn);
        VpnListActivity list = (VpnListActivity) next(network);
        settle(list);
        return list;
    }

    private View office(VpnListActivity list) {
        // Finds the row in the recycler whose text includes "office".
        return row((ViewGroup) list.findViewById(R.id.recycle_list), "office");
    }

    private JsonObject vpn(int index) {
        return standIn.state("vpn").getAsJsonArray("list").get(index).getAsJsonObject();
    }

    @Test
    public void anL2tpVpnIsAdded() {
        VpnListActivity list = vpnList();
        // On the list, text_done opens the add screen here. After the right title is clicked it
        // deletes instead, as the delete test shows.
        click(list, R.id.text_done);
        Activity add = next(list);
        type(add, R.id.edit_vpn_name, "home");
        click(add, R.id.layout_protocol);
        Activity protocol = next(add);
        click(protocol, R.id.layout_l2tp);
        returnResult(add, protocol);
        type(add, R.id.edit_server, "vpn.home.example");
        type(add, R.id.edit_username, "me");
        type(add, R.id.edit_password, "pass1234");
        click(add, R.id.text_save);
        waitFor(add::isFinishing);
        // Index 1, because the existing office entry stays at index 0.
        assertEquals("l2tp", vpn(1).get("protocol").getAsString());
        assertEquals("vpn.home.example", vpn(1).get("server").getAsString());
    }

    @Test
    public void aVpnIsEdited() {
        VpnListActivity list = vpnList();
        office(list).performClick();
        Activity detail = next(list);
        assertEquals(VpnAddOrDetailActivity.class, detail.getClass());
        type(detail, R.id.edit_server, "vpn2.example.com");
        click(detail, R.id.text_save);
        waitFor(detail::isFinishing);
        assertEquals("vpn2.example.com", vpn(0).get("server").getAsString());
    }

    @Test
    public void aVpnIsConnectedThenDeleted() {
        VpnListActivity list = vpnList();
        ((SlideSwitch) office(list).findViewById(R.id.switch_vpn)).setChecked(true);
        waitFor(() -> standIn.state("vpn").get("enabled").getAsBoolean());
        assertEquals("v1", standIn.state("vpn").get("default_vpn").getAsString());

        // After the right title is clicked, clicking office and then text_done must empty the
        // stored list.
        click(list, R.id.text_right_title);
        office(list).performClick();
        click(list, R.id.text_done);
        waitFor(() -> standIn.state("vpn").getAsJsonArray("list").size() == 0);
    }

    @Test
    public void atMostFiveVpnsCanBeAdded() {
        JsonArray vpns = standIn.state("vpn").getAsJsonArray("list");
        // i runs from 2 to 5, adding four copies of the first entry with ids v2 to v5. That makes
        // five in all, the most allowed.
        for (int i = 2; i <= 5; i++) {
            JsonObject more = vpns.get(0).deepCopy().getAsJsonObject();
            more.addProperty("id", "v" + i);
            vpns.add(more);
        }
        VpnListActivity list = vpnList();
        click(list, R.id.text_done);
        assertEquals(list.getString(R.string.trans0060), ShadowToast.getTextOfLatestToast());
        // Besides the trans0060 toast, no add screen may be started.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void aVpnNeedsANameUpTo20BytesAServerAndAUsername() {
        VpnListActivity list = vpnList();
        click(list, R.id.text_done);
        Activity add = next(list);
        type(add, R.id.edit_vpn_name, "home");
        type(add, R.id.edit_username, "me");
        // Save stays disabled while the server field is empty.
        assertFalse(add.findViewById(R.id.text_save).isEnabled());
        type(add, R.id.edit_server, "vpn.home.example");
        // "a-name-longer-than-20" is 21 characters, one past the 20-byte limit. Save then shows
        // the trans0261 toast and the list stays at one entry.
        type(add, R.id.edit_vpn_name, "a-name-longer-than-20");
        click(add, R.id.text_save);
        assertEquals(add.getString(R.string.trans0261), ShadowToast.getTextOfLatestToast());
        assertEquals(1, standIn.state("vpn").getAsJsonArray("list").size());
    }

    @Test
    public void aRefusedConnectionLeavesTheVpnOff() {
        VpnListActivity list = vpnList();
        standIn.failNext("mesh.vpn.config.update", 400, 600104);
        ((SlideSwitch) office(list).findViewById(R.id.switch_vpn)).setChecked(true);
        // The switch must flip back off by itself once the update is refused.
        waitFor(() -> !((SlideSwitch) office(list).findViewById(R.id.switch_vpn)).isChecked());
        assertFalse(standIn.state("vpn").get("enabled").getAsBoolean());
    }
}
