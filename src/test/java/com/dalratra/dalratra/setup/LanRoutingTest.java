/*
 * Checks where a node scan is sent. onTheGatewaysWifi opens the step before the scan and waits
 * until RouterMetaFetcher reports the serial matched, and scan opens the node list and waits for
 * one node. After a router login on the gateway's Wi-Fi, the scan appears in standIn's system log
 * as an app call. Without the login and off the Wi-Fi, the node is still listed but no such log
 * entry appears.
 */
package com.dalratra.dalratra.setup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.dalratra.dalratra.activity.AddNodeStepThreeActivity;
import com.dalratra.dalratra.prefs.RouterMetaFetcher;
import com.laki.wifi.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** On the bound gateway's Wi-Fi the mesh calls go to the router, elsewhere to the cloud. */
public class LanRoutingTest extends SetupTestCase {

    /** The last step before the node scan, with the phone on the gateway's Wi-Fi. */
    private Activity onTheGatewaysWifi() {
        Activity step = start(AddNodeStepThreeActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AddNodeStepThreeActivity.class).putExtra("extraNodeType", "M2"));
        wifi(true);
        // Waits until getSnMatched turns true, so that the scan only starts after the router check
        // on this Wi-Fi has finished.
        waitFor(RouterMetaFetcher.INSTANCE::getSnMatched);
        return step;
    }

    /** Scans for nodes from the given step: one node nearby is listed either way. */
    private void scan(Activity step) {
        clickText(step, R.string.label_next);
        ListView nodes = next(step).findViewById(R.id.list_add_node);
        waitFor(() -> nodes.getAdapter().getCount() == 1);
    }

    @Test
    public void onTheGatewaysWifiTheScanAsksTheRouter() {
        signIn();
        routerLogin();
        scan(onTheGatewaysWifi());
        assertTrue(standIn.systemLog().contains("app: mesh.node.scan"));
    }

    @Test
    public void offItTheScanGoesThroughTheCloud() {
        signIn();
        Activity step = onTheGatewaysWifi();
        wifi(false);
        // Leaving the Wi-Fi must clear getSnMatched at once, before the scan starts.
        assertFalse(RouterMetaFetcher.INSTANCE.getSnMatched());
        scan(step);
        assertFalse(standIn.systemLog().contains("app: mesh.node.scan"));
    }
}
