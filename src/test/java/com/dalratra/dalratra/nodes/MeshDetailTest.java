package com.dalratra.dalratra.nodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.dalratra.dalratra.activity.MeshDetailActivity;
import com.dalratra.dalratra.activity.RebootCountDownPopupActivity;
import com.dalratra.dalratra.view.SlideSwitch;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.laki.wifi.R;

import java.util.List;

import org.junit.Test;

/** The mesh's topology and node list, the 2.4 GHz band. */
public class MeshDetailTest extends NodesTestCase {

    @Test
    public void theTopologyShowsEachNodeWithItsClientCount() {
        Activity mesh = meshDetail();
        // Each count comes before its node's name: 2 clients under the gateway, 1 under the
        // satellite.
        assertEquals(List.of("Back", "Mesh over 2.4 GHz", "2", "Gateway", "1", "Satellite"), texts(mesh));
    }

    @Test
    public void moreThanFiveNodesAreListedAndEachOpensItsPage() {
        JsonArray nodes = standIn.state("nodes").getAsJsonArray("list");
        // Four copies of the satellite, with new serials and names, make six nodes, more than
        // five.
        for (int i = 3; i <= 6; i++) {
            JsonObject node = nodes.get(1).getAsJsonObject().deepCopy();
            node.addProperty("sn", "11AA0000000" + i);
            node.addProperty("name", "Node " + i);
            nodes.add(node);
        }
        Activity mesh = meshDetail();
        later(100); // the list lays its rows out on the next frame
        assertTrue(texts(mesh).containsAll(List.of("Gateway", "Devices: 2", "Satellite", "Devices: 1", "Node 3")));
        ListView list = mesh.findViewById(R.id.list_mesh_node);
        // Child 3 is the fourth row, Node 4, whose serial i = 4 made 11AA00000004.
        list.getChildAt(3).findViewById(R.id.layout_outer).performClick();
        assertTrue(texts(next(mesh)).containsAll(List.of("Node 4", "SN: 11AA00000004")));
    }

    @Test
    public void aFailedNodeReadShowsWhyAndTheNextPollShowsTheNodes() {
        // The first node read fails before the screen starts, so its first load shows the offline
        // message instead of the topology.
        standIn.failNext("mesh.node.get", 400, 600104);
        signIn();
        Activity mesh = start(MeshDetailActivity.class);
        waitFor(() -> texts(mesh).contains("The router is offline."));
        assertFalse(mesh.findViewById(R.id.layout_mesh_topo).isShown());
        // The next poll's read is not made to fail, so the nodes appear and the message goes.
        later(10000);
        waitFor(() -> texts(mesh).contains("Satellite"));
        assertFalse(texts(mesh).contains("The router is offline."));
    }

    @Test
    public void turningThe24GhzBandOffRestartsTheMesh() {
        Activity mesh = meshDetail();
        click(mesh, R.id.image_mesh_band_switch);
        confirm();
        // Waits until the countdown screen is started. Peeking leaves it queued for the class
        // check below.
        waitFor(() -> shadowOf(mesh).peekNextStartedActivity() != null);
        assertFalse(standIn.state("band").get("2.4G").getAsBoolean());
        assertEquals(RebootCountDownPopupActivity.class.getName(), shadowOf(mesh).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedBandChangePutsTheSwitchBack() {
        Activity mesh = meshDetail();
        SlideSwitch band = mesh.findViewById(R.id.image_mesh_band_switch);
        standIn.failNext("mesh.band.update", 500, 500);
        click(mesh, R.id.image_mesh_band_switch);
        confirm();
        // The tap turned the switch off, so seeing it checked again shows the app put it back.
        waitFor(band::isChecked);
        assertTrue(standIn.state("band").get("2.4G").getAsBoolean());
        // No countdown screen was started.
        assertNull(shadowOf(mesh).getNextStartedActivity());
    }
}
