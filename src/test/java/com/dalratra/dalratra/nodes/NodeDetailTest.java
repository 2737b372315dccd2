package com.dalratra.dalratra.nodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dalratra.dalratra.activity.BaseActivity;
import com.dalratra.dalratra.activity.DeviceDetailActivity;
import com.dalratra.dalratra.activity.InitialActivity;
import com.google.gson.JsonObject;
import com.laki.wifi.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A node's page and renaming it, reboot, removing a satellite, factory reset. */
public class NodeDetailTest extends NodesTestCase {

    /**
     * Reads live state in seed order: 0 is the gateway and 1 the satellite.
     */
    private JsonObject node(int index) {
        return standIn.state("nodes").getAsJsonArray("list").get(index).getAsJsonObject();
    }

    private Activity rename(Activity page) {
        click(page, R.id.image_name_edit);
        return next(page);
    }

    private static void save(Activity rename, String name) {
        ((EditText) rename.findViewById(R.id.edit_text_name)).setText(name);
        click(rename, R.id.text_save);
    }

    @Test
    public void aSatellitesPageShowsItsDetailsAndClients() {
        Activity node = openNode(meshDetail(), SATELLITE);
        // The trailing 1 is the satellite's client count.
        assertTrue(texts(node).containsAll(List.of("Satellite", "SN: " + SATELLITE, "1.1.0", "Connected devices", "1")));
        click(node, R.id.layout_device_count);
        Activity clients = next(node);
        // The first text is skipped, so the check covers the laptop's name, IP, MAC and band.
        assertEquals(List.of("laptop", "192.168.8.102", "02:DE:00:00:00:02", "2.4 GHz"), texts(clients).subList(1, 5));
        ((RecyclerView) clients.findViewById(R.id.recycler_list)).getChildAt(0).performClick();
        Intent detail = shadowOf(clients).getNextStartedActivity();
        assertEquals(DeviceDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Tapping a client starts the device detail screen with that client's MAC.
        assertEquals("02:DE:00:00:00:02", detail.getStringExtra("extraMacAddress"));
    }

    @Test
    public void theGatewayIsRenamedAndTheMeshShowsTheNewName() {
        Activity mesh = meshDetail();
        Activity gateway = openNode(mesh, GATEWAY);
        Activity rename = rename(gateway);
        // Surrounding spaces are dropped before saving, so the stored name is Hall.
        save(rename, " Hall ");
        waitFor(rename::isFinishing);
        assertEquals("Hall", node(0).get("name").getAsString());
        // back runs for each finished screen in turn, so the gateway page and then the mesh show
        // the new name.
        back(gateway, rename);
        assertTrue(texts(gateway).contains("Hall"));
        gateway.onBackPressed();
        back(mesh, gateway);
        assertTrue(texts(mesh).contains("Hall"));
    }

    @Test
    public void aNameIsCheckedAndARefusedRenameKeepsTheScreen() {
        BaseActivity rename = (BaseActivity) rename(openNode(meshDetail(), GATEWAY));
        save(rename, "   ");
        // A blank name gets the same toast as a blank device name.
        assertEquals(rename.getString(R.string.trans0237), ShadowToast.getTextOfLatestToast());
        save(rename, "Küche über Flügel Öl"); // 20 characters, 24 bytes
        // Refused at only 20 characters, so the limit is checked on the byte length.
        assertEquals(rename.getString(R.string.trans0261), ShadowToast.getTextOfLatestToast());
        standIn.failNext("mesh.node.update", 500, 500);
        save(rename, "Hall");
        // Waits for the progress popup to close, after which the screen must still be open and the
        // stored name still Gateway.
        waitFor(() -> !rename.isPopupShowing());
        assertFalse(rename.isFinishing());
        assertEquals("Gateway", node(0).get("name").getAsString());
    }

    @Test
    public void aRebootedNodeIsWaitedForUntilItIsBack() throws InterruptedException {
        Activity node = openNode(meshDetail(), SATELLITE);
        click(node, R.id.text_reboot);
        confirm();
        waitFor(() -> shadowOf(node).peekNextStartedActivity() != null);
        // The node is already offline by the time the countdown screen is started.
        assertEquals("offline", node(1).get("status").getAsString());
        Activity countdown = next(node);
        int seconds = 0;
        // Advances one second of clock at a time, for at most 60 steps, until the countdown screen
        // finishes.
        while (!countdown.isFinishing() && seconds < 60) {
            later(1000);
            seconds++;
            Thread.sleep(100); // the poll's reply
        }
        // The 60-step cap makes a countdown that never ends fail the test instead of looping
        // forever.
        assertTrue(countdown.isFinishing() && seconds < 60);
        assertEquals("online", node(1).get("status").getAsString());
    }

    @Test
    public void aRefusedRebootStartsNoCountdown() {
        Activity gateway = openNode(meshDetail(), GATEWAY);
        standIn.failNext("mesh.node.reboot", 500, 500);
        click(gateway, R.id.text_reboot);
        confirm();
        waitFor(() -> !((BaseActivity) gateway).isPopupShowing());
        // A refused reboot starts no screen and leaves the gateway online.
        assertNull(shadowOf(gateway).getNextStartedActivity());
        assertEquals("online", node(0).get("status").getAsString());
    }

    @Test
    public void aSatelliteIsRemovedFromTheMesh() {
        Activity mesh = meshDetail();
        Activity node = openNode(mesh, SATELLITE);
        click(node, R.id.text_delete);
        confirm();
        waitFor(node::isFinishing);
        assertEquals(1, standIn.state("nodes").getAsJsonArray("list").size());
        back(mesh, node);
        // The topology then ends at the gateway, with no satellite after it.
        assertEquals(List.of("Back", "Mesh over 2.4 GHz", "2", "Gateway"), texts(mesh));
    }

    @Test
    public void aFactoryResetGatewayLeavesTheAppAtItsStart() {
        Activity gateway = openNode(meshDetail(), GATEWAY);
        click(gateway, R.id.text_factory_reset);
        confirm();
        waitFor(() -> shadowOf(gateway).peekNextStartedActivity() != null);
        // The reset marks the router initial and drops the owner, and the app goes back to
        // InitialActivity.
        assertTrue(standIn.state("router").get("initial").getAsBoolean());
        assertFalse(standIn.state("mesh").has("owner"));
        assertEquals(InitialActivity.class.getName(), shadowOf(gateway).getNextStartedActivity().getComponent().getClassName());
    }
}
