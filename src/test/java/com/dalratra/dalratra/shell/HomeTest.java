/*
 * Checks where the home dashboard gets its data. With the phone on the gateway's LAN, the mesh
 * info is asked of the router, counted from the router's system log; another mesh of the account
 * is read through the cloud. Meshes are switched through the popup list in switchTo(), and later()
 * advances the main looper to drive the dashboard's polling. The web admin entry either opens a
 * browser on the router host, offers the Wi-Fi settings when the router check fails, or is refused
 * while a Robolectric shadow reports a VPN up.
 */
package com.dalratra.dalratra.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.activity.LoginRegisterActivity;
import com.dalratra.dalratra.prefs.RouterMetaFetcher;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.laki.wifi.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Home dashboard, switching meshes, the router's web admin page; the mesh's calls go to the router on its LAN. */
public class HomeTest extends ShellTestCase {

    private int routerCalls(String method) {
        // Counts exact log lines. Splitting with limit -1 keeps trailing empty pieces, so a log
        // "app: m\nx\napp: m\n" splits into three pieces and gives 2.
        return standIn.systemLog().split("app: " + method + "\n", -1).length - 1;
    }

    @Test
    public void onTheGatewaysLanTheDashboardAsksTheRouterAndKeepsPolling() {
        HomeActivity home = home(true);
        assertTrue(RouterMetaFetcher.INSTANCE.getSnMatched());
        assertEquals(1, routerCalls("mesh.info.get"));
        assertTrue(texts(home).containsAll(List.of("HomeMesh", "Devices (3)", "187.5", "KB/s")));

        // The fourth device only shows as online after another poll, so the count moving from 3 to
        // 4 proves the dashboard refetched.
        standIn.state("devices").getAsJsonArray("list").get(3).getAsJsonObject().addProperty("_status", "online");
        later(10000);
        waitFor(() -> texts(home).contains("Devices (4)"));
        assertEquals(2, routerCalls("mesh.info.get"));
    }

    @Test
    public void anotherMeshOfTheAccountIsReadThroughTheCloudAndTheHomeMeshThroughTheRouterAgain() {
        standIn.state("meshes").getAsJsonArray("list").get(0).getAsJsonObject().addProperty("owner", "u1");
        HomeActivity home = home(true);
        // Position 1 is the account's second mesh, "m2", shown as Cabin with one node and one
        // device.
        switchTo(home, 1);
        waitFor(() -> texts(home).contains("Nodes (1)"));
        assertTrue(texts(home).containsAll(List.of("Cabin", "Devices (1)")));
        // The flag drops for a mesh whose gateway is not on this LAN, and the router count stays
        // at the single call from start-up.
        assertFalse(RouterMetaFetcher.INSTANCE.getSnMatched());
        assertEquals(1, routerCalls("mesh.info.get"));
        assertEquals("m2", UtilsManager.Companion.getInstance(home).getShownMeshId());

        // back to the mesh whose gateway answers on this LAN: its calls go to the router again
        switchTo(home, 0);
        waitFor(RouterMetaFetcher.INSTANCE::getSnMatched);
        // Each check advances ten seconds, so the loop ends at the first poll made through the
        // router after switching back.
        waitFor(() -> {
            later(10000);
            return routerCalls("mesh.info.get") > 1;
        });
    }

    private static void switchTo(HomeActivity home, int position) {
        click(home, R.id.layout_mesh_list);
        // The mesh list lives in the latest popup window, not in the activity's own view tree.
        ListView meshes = shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list_mesh);
        // performItemClick needs a row view, so one is built from the adapter for that position.
        meshes.performItemClick(meshes.getAdapter().getView(position, null, meshes), position, position);
        // Running the click's posted work here lets callers check the screen straight away.
        idle();
    }

    @Test
    public void theWebAdminPageOpensOnceTheRouterAnswers() {
        HomeActivity home = home(true);
        click(home, R.id.text_web_entrance);
        // The browser starts only after an asynchronous router check, so the test waits for the
        // start instead of asserting at once.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://" + System.getProperty("dalratra.routerHost"), browser.getDataString());
    }

    @Test
    public void anUnreachableRouterOffersTheWifiSettingsInstead() {
        HomeActivity home = home(true);
        // A failing router.is_initial check turns the entry into the Wi-Fi prompt; button1 is that
        // dialog's positive button.
        standIn.failNext("router.is_initial", 500, 0);
        click(home, R.id.text_web_entrance);
        dialogShowing(home.getString(R.string.trans0039)).findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }

    /** The phone's network interfaces list an up VPN (tun0): the host's can't, so only that answer is replaced. */
    @Implements(className = "com.dalratra.dalratra.util.NetworkUtils", isInAndroidSdk = false)
    public static class ShadowVpnUp {
        @Implementation
        public boolean isVpnConnected() {
            return true;
        }
    }

    @Test
    @Config(instrumentedPackages = "com.dalratra.dalratra.util", shadows = ShadowVpnUp.class)
    public void theLoginScreenRefusesTheWebAdminPageWhileAVpnIsUp() {
        LoginRegisterActivity login = start(LoginRegisterActivity.class);
        click(login, R.id.text_web_entrance);
        dialogShowing(login.getString(R.string.trans0596));
        // The VPN refusal comes before any router call, so router.is_initial never appears in the
        // log.
        assertFalse(standIn.systemLog().contains("router.is_initial"));
    }
}
