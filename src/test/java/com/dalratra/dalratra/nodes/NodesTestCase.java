/*
 * Supports the mesh node screen tests. meshDetail signs in and waits until either the topology
 * layout or the node list is shown. openNode clicks a node's view, found by its serial tag, and
 * lets the main looper run for a second before taking the screen that was started. back passes the
 * finished screen's result code and intent to its caller. The other helpers click a dialog's
 * positive button, advance the main looper by a given time and collect a screen's visible texts.
 */
package com.dalratra.dalratra.nodes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalratra.dalratra.AppTestCase;
import com.dalratra.dalratra.activity.MeshDetailActivity;
import com.laki.wifi.R;

import java.time.Duration;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/**
 * The mesh node screens' tests: the owner's mesh page away from the gateway's LAN (the cloud relays
 * the calls), a node's page opened from it, confirm dialogs and results handed back.
 */
public abstract class NodesTestCase extends AppTestCase {
    protected static final String SATELLITE = "11AA00000002";

    /** The mesh page of the signed-in owner, once it shows the nodes. */
    protected MeshDetailActivity meshDetail() {
        signIn();
        MeshDetailActivity mesh = start(MeshDetailActivity.class);
        // Either view counts as loaded, because the page shows the nodes as a topology or as a
        // list.
        waitFor(() -> mesh.findViewById(R.id.layout_mesh_topo).isShown() || mesh.findViewById(R.id.list_mesh_node).isShown());
        return mesh;
    }

    /** Taps the node on the topology and opens its page once the tap's animation has run. */
    protected Activity openNode(Activity mesh, String sn) {
        // The view is looked up by a tag equal to sn, so sn must match a tag on the shown
        // topology; a missing tag makes findViewWithTag return null and the click throw.
        mesh.getWindow().getDecorView().findViewWithTag(sn).performClick();
        later(1000);
        return next(mesh);
    }

    /** Hands the finished page's result back to the page that opened it. */
    protected static void back(Activity caller, Activity finished) {
        // receiveResult delivers the result code and intent as if caller had started the finished
        // screen for a result; idle() follows so the work the result posts runs before the test
        // checks the caller.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    protected static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.text_positive).performClick();
        idle();
    }

    protected static void later(long millis) {
        // Moves the main looper's clock forward by millis and runs every task that falls due in
        // that span, so posted delays and animations of that length complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static List<String> texts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }
}
