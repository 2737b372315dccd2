package com.dalratra.dalratra.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.dalratra.dalratra.activity.PortForwardActivity;
import com.dalratra.dalratra.activity.PortForwardDetailActivity;
import com.dalratra.dalratra.activity.PortForwardProtocolTypePopupActivity;
import com.dalratra.dalratra.view.SlideSwitch;
import com.google.gson.JsonObject;
import com.laki.wifi.R;

import org.junit.Test;

/** Port forwarding: list, add, switch, delete, and the rules of a forwarding entry. */
public class PortForwardTest extends AdvancedTestCase {
    /**
     * The field order is name, WAN IP, WAN port from and to, local IP, local port from and to.
     */
    private static final int[] FIELDS = {R.id.edit_text_name, R.id.edit_text_wan_ip, R.id.edit_text_wan_port_from,
            R.id.edit_text_wan_port_to, R.id.edit_text_local_ip, R.id.edit_text_local_port_from,
            R.id.edit_text_local_port_to};

    /**
     * Returns the first rule with this name, or null if there is none.
     */
    private JsonObject rule(String name) {
        for (var e : standIn.state("portfw").getAsJsonArray("list")) {
            if (name.equals(e.getAsJsonObject().get("name").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * values needs at least seven entries, or ArrayIndexOutOfBoundsException is thrown.
     */
    private static void fill(Activity detail, String... values) {
        for (int i = 0; i < FIELDS.length; i++) {
            type(detail, FIELDS[i], values[i]);
        }
    }

    @Test
    public void ruleIsAddedWithTheChosenProtocol() {
        signIn();
        PortForwardActivity list = open(PortForwardActivity.class);
        click(list, R.id.text_done);
        PortForwardDetailActivity detail = (PortForwardDetailActivity) next(list);
        // An empty WAN IP and two port ranges of equal length: 3000 to 3010 and 4000 to 4010, 11
        // ports each.
        fill(detail, "game", "", "3000", "3010", "192.168.8.102", "4000", "4010");
        click(detail, R.id.layout_protocol);
        Activity protocols = next(detail);
        assertEquals(PortForwardProtocolTypePopupActivity.class, protocols.getClass());
        // UDP is picked on the popup, and its result goes back to the detail screen.
        click(protocols, R.id.layout_udp);
        returnResult(detail, protocols);
        click(detail, R.id.text_save);
        waitFor(detail::isFinishing);

        JsonObject added = rule("game");
        assertEquals("UDP", added.get("protocol").getAsString());
        assertEquals("192.168.8.102", added.getAsJsonObject("local").get("ip").getAsString());
        assertEquals(4010, added.getAsJsonObject("local").getAsJsonObject("port").get("to").getAsInt());
        assertEquals(3000, added.getAsJsonObject("remote").getAsJsonObject("port").get("from").getAsInt());
    }

    @Test
    public void ruleIsSwitchedOffAndDeleted() {
        signIn();
        PortForwardActivity list = open(PortForwardActivity.class);
        ViewGroup rows = list.findViewById(R.id.recycle_list);
        ((SlideSwitch) row(rows, "web").findViewById(R.id.image_port_switch)).setChecked(false);
        idle();
        settle(list);
        assertFalse(rule("web").get("enabled").getAsBoolean());

        row(rows, "web").performLongClick();
        click(list, R.id.text_done);
        settle(list);
        assertNull(rule("web"));
    }

    @Test
    public void ruleNeedsAValidNameDistinctAddressesAndEqualPortRanges() {
        signIn();
        PortForwardDetailActivity detail = start(PortForwardDetailActivity.class);
        String[][] mistakes = {
                {"a name of more than 16 bytes", "", "3000", "3010", "192.168.8.102", "4000", "4010"},
                {"game", "192.168.8.102", "3000", "3010", "192.168.8.102", "4000", "4010"},
                {"game", "", "3000", "3010", "192.168.8.102", "4000", "4020"}};
        int[] errors = {R.id.text_invalid_name, R.id.text_invalid_local_ip, R.id.text_invalid_local_port};
        for (int i = 0; i < mistakes.length; i++) {
            fill(detail, mistakes[i]);
            click(detail, R.id.text_save);
            assertTrue(mistakes[i][0], shown(detail, errors[i]));
            // An invalid entry must not bring up the loading popup.
            assertFalse(detail.isPopupShowing());
        }

        fill(detail, "game", "", "3000", "3010", "192.168.8.102", "4000", "4010");
        standIn.failNext("mesh.portfw.add", 500, 500);
        click(detail, R.id.text_save);
        settle(detail);
        assertFalse(detail.isFinishing());
        assertNull(rule("game"));
        // A new rule goes out with the protocol it shows before one is picked.
        click(detail, R.id.text_save);
        waitFor(detail::isFinishing);
        // "TCP&UDP" is the protocol sent when the user never opened the protocol popup.
        assertEquals("TCP&UDP", rule("game").get("protocol").getAsString());
    }
}
