/*
 * Tests adding a satellite node to the mesh. throughTheSteps goes from the add choice through the
 * house page, its placement step and three more steps, and returns whatever screen the last step
 * opens. Depending on standIn's state, that is the node list, where a found node is picked and
 * added, or the scan result page for a node that joins by its button. Other tests open the list
 * directly with a node type to check that a mismatched type is refused and that a failed scan can
 * be reloaded.
 */
package com.dalratra.dalratra.setup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.dalratra.dalratra.activity.AddNodeListActivity;
import com.dalratra.dalratra.activity.AddNodeResultActivity;
import com.dalratra.dalratra.activity.AddNodeScanResultActivity;
import com.dalratra.dalratra.activity.AddTypeSelectActivity;
import com.dalratra.dalratra.activity.FailureCauseShowActivity;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.PrefsStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.laki.wifi.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Adding a satellite node to the mesh. */
public class AddNodeTest extends SetupTestCase {

    /** From the "add" choice through the house model, its placement and the three node steps. */
    private Activity throughTheSteps() {
        Activity addType = start(AddTypeSelectActivity.class);
        clickText(addType, R.string.label_add_node);
        Activity house = next(addType);
        // A page without text_square is the type chooser rather than the house page; after the
        // tap, the house page is awaited one second of timers per round.
        if (house.findViewById(R.id.text_square) == null) {
            // below an M2 gateway the node type is chosen first (slot 2: M2)
            click(house, R.id.layout_device2);
            house = await(house, 1);
        }
        click(house, R.id.text_next);
        Activity step = next(house);
        click(step, R.id.text_next);
        // Each of the three steps is advanced by a view labelled label_next, which has no id and
        // so is found by its text.
        for (int i = 0; i < 3; i++) {
            step = next(step);
            clickText(step, R.string.label_next);
        }
        return next(step);
    }

    private JsonArray nodes() {
        return standIn.state("nodes").getAsJsonArray("list");
    }

    @Test
    public void ownerAddsASatelliteNode() {
        signIn();
        Activity list = throughTheSteps();
        assertEquals(AddNodeListActivity.class, list.getClass());
        ListView found = list.findViewById(R.id.list_add_node);
        // The list fills asynchronously from the scan; exactly one node is expected, from
        // standIn's nearby list.
        waitFor(() -> found.getAdapter().getCount() == 1);
        shadowOf(found).performItemClick(0);
        click(list, R.id.text_next);
        // The list opens a screen at once, and that screen opens the result page after up to three
        // seconds of timers per round.
        Activity result = await(await(list, 0), 3);
        assertEquals(AddNodeResultActivity.class, result.getClass());
        assertEquals(result.getString(R.string.trans0192), text(result, R.id.text_result));
        // The mesh starts with two nodes, and adding one gives three.
        assertEquals(3, nodes().size());
    }

    @Test
    public void aNodeOfAnotherTypeIsNotOffered() {
        signIn();
        // The list is opened for the Bee type, which the nearby node does not match, so nothing
        // may be listed.
        Activity list = start(AddNodeListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AddNodeListActivity.class).putExtra("extraNodeType", "Bee"));
        // Waiting until text_ab_right shows lets the scan finish before the empty count is
        // checked.
        waitFor(() -> list.findViewById(R.id.text_ab_right).isShown());
        assertEquals(0, ((ListView) list.findViewById(R.id.list_add_node)).getAdapter().getCount());
        click(list, R.id.text_ab_right);
        assertEquals(FailureCauseShowActivity.class, next(list).getClass());
    }

    @Test
    public void anM6NodeJoinsByItsButton() {
        signIn();
        // The first node in standIn's list and the stored gateway id get the same serial, so the
        // cached gateway matches the mesh.
        nodes().get(0).getAsJsonObject().addProperty("sn", "06AA00000001");
        JsonObject node = standIn.state("nearby").getAsJsonArray("list").get(0).getAsJsonObject();
        node.addProperty("sn", "06AA00000003");
        UtilsManager.Companion.getInstance(RuntimeEnvironment.getApplication()).setGatewayId("06AA00000001");
        // the mesh as the home screen last cached it: its two nodes
        PrefsStore.INSTANCE.put("mesh info", "{\"ssid\":\"HomeMesh\",\"nodes\":" + nodes() + "}");
        Activity scanned = throughTheSteps();
        // With these serials, the steps end on the scan result page instead of the node list.
        assertEquals(AddNodeScanResultActivity.class, scanned.getClass());
        // The page shows the nearby node's serial once the scan reply has arrived.
        waitFor(() -> text(scanned, R.id.text_device).equals("SN: 06AA00000003"));
        TextView reasons = scanned.findViewById(R.id.text_reason_third);
        ((Spanned) reasons.getText()).getSpans(0, reasons.length(), ClickableSpan.class)[0].onClick(reasons);
        Activity button = next(scanned);
        clickText(button, R.string.label_next);
        Activity waiting = next(button);
        // Three seconds pass while the node is still only nearby, so the waiting screen first sees
        // it outside the mesh.
        idleFor(3);
        // the owner presses the node's button: it joins the mesh
        standIn.state("nearby").getAsJsonArray("list").remove(node);
        // The same object moves from the nearby list to the nodes list, which is the change the
        // waiting screen must notice before it shows success.
        nodes().add(node);
        Activity result = await(waiting, 3);
        assertEquals(result.getString(R.string.trans0192), text(result, R.id.text_result));
    }

    @Test
    public void aFailedScanCanBeRetried() {
        signIn();
        // Only the next mesh.node.scan call fails, with HTTP 400 and code 600104, so the scan
        // started by reload succeeds.
        standIn.failNext("mesh.node.scan", 400, 600104);
        Activity list = start(AddNodeListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AddNodeListActivity.class).putExtra("extraNodeType", "M2"));
        // findViewById returns null until the error layout is present, so the null check guards
        // the isShown call.
        waitFor(() -> list.findViewById(R.id.text_reload) != null && list.findViewById(R.id.text_reload).isShown());
        click(list, R.id.text_reload);
        ListView found = list.findViewById(R.id.list_add_node);
        waitFor(() -> found.getAdapter().getCount() == 1);
    }
}
