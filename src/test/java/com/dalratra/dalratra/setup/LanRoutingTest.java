package com.dalratra.dalratra.setup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.dalratra.dalratra.activity.AddNodeStepThreeActivity;
import com.dalratra.dalratra.prefs.RouterMetaFetcher;
import com.laki.wifi.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** N3: on the bound gateway's Wi-Fi the mesh calls go to the router, elsewhere to the cloud. */
public class LanRoutingTest extends SetupTestCase {

    /** The phone joins or leaves a Wi-Fi network, as the system reports it. */
    private static void wifi(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected ? info : null);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        idle();
    }

    /** The last step before the node scan, with the phone on the gateway's Wi-Fi. */
    private Activity onTheGatewaysWifi() {
        Activity step = start(AddNodeStepThreeActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AddNodeStepThreeActivity.class).putExtra("extraNodeType", "M2"));
        wifi(true);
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
        assertFalse(RouterMetaFetcher.INSTANCE.getSnMatched());
        scan(step);
        assertFalse(standIn.systemLog().contains("app: mesh.node.scan"));
    }
}
