package com.dalratra.dalratra.wan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.dalratra.dalratra.activity.DiagnoseActivity;
import com.dalratra.dalratra.activity.DiagnoseFailDetailActivity;
import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.activity.TestActivity;
import com.dalratra.dalratra.shell.ShellTestCase;
import com.laki.wifi.R;

import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Diagnosing the network, the speed tests; both from the tools tab, with the phone on the gateway's LAN. */
public class ToolsTest extends ShellTestCase {

    private HomeActivity tools() {
        HomeActivity home = home(true);
        click(home, R.id.layout_tools);
        return home;
    }

    private DiagnoseActivity diagnose() {
        HomeActivity home = tools();
        click(home, R.id.text_diagnose);
        // Waits until HomeActivity has started a next activity, since it may not be there right
        // after the click.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return (DiagnoseActivity) next(home);
    }

    private Activity speedTest() {
        HomeActivity home = tools();
        click(home, R.id.text_speed_test);
        Activity test = next(home);
        assertEquals(TestActivity.class, test.getClass());
        return test;
    }

    /** Waits while the app polls the router every few seconds. */
    private static void polled(BooleanSupplier done) {
        waitFor(() -> {
            later(1000);
            return done.getAsBoolean();
        });
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The router's side of the phone-to-router test: an iperf3 server on loopback, unless one already listens. */
    private static Process iperfServer() throws Exception {
        // A connection that succeeds means a server already listens. Returning null tells the
        // caller there is nothing of its own to destroy.
        try (Socket ignored = new Socket("127.0.0.1", 5201)) {
            return null;
        } catch (IOException free) {
            Process server = new ProcessBuilder("iperf3", "-s", "-B", "127.0.0.1", "-p", "5201").redirectErrorStream(true).start();
            // Waits up to 50 × 100 ms, five seconds, for the new server to accept a connection. If
            // it never does, the process is still returned so that it gets destroyed afterwards.
            for (int i = 0; i < 50; i++) {
                try (Socket ignored = new Socket("127.0.0.1", 5201)) {
                    return server;
                } catch (IOException notYet) {
                    Thread.sleep(100);
                }
            }
            return server;
        }
    }

    @Test
    public void theDiagnosisPassesEveryStepAndRatesTheNetwork() {
        DiagnoseActivity diagnose = diagnose();
        polled(() -> text(diagnose, R.id.text_level).equals(diagnose.getString(R.string.trans0193)));
        assertEquals(diagnose.getString(R.string.trans0568), text(diagnose, R.id.text_level_describe));
        // The speed text is expected to begin with 470, the same download figure the
        // router-to-internet test shows.
        assertTrue(text(diagnose, R.id.text_speed_fail).startsWith("470"));
    }

    @Test
    public void aDisconnectedWanFailsItsStepWhoseDetailRunsTheDiagnosisAgain() {
        // Set before the screen opens, so the first diagnosis sees the WAN down.
        standIn.state("router").addProperty("wan_status", "disconnected");
        DiagnoseActivity diagnose = diagnose();
        waitFor(() -> diagnose.findViewById(R.id.text_wan_fail).isShown());
        assertEquals(diagnose.getString(R.string.trans0569), text(diagnose, R.id.text_level_describe));

        click(diagnose, R.id.text_wan_fail);
        Activity detail = next(diagnose);
        assertEquals(DiagnoseFailDetailActivity.class, detail.getClass());
        assertTrue(text(detail, R.id.diagnose_fail_detail).startsWith("The router's WAN port is not connected."));
        // The WAN is reconnected before the diagnosis is run again, so the rerun is expected to
        // reach the passing level.
        standIn.state("router").addProperty("wan_status", "connected");
        click(detail, R.id.text_diagnose_again);
        waitFor(detail::isFinishing);
        // Robolectric does not hand a finished activity's result back by itself, so the detail
        // screen's result code and intent are delivered to the diagnose screen by hand.
        shadowOf(diagnose).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        polled(() -> text(diagnose, R.id.text_level).equals(diagnose.getString(R.string.trans0193)));
    }

    @Test
    public void thePhoneToRouterThroughputIsMeasuredWithIperf() throws Exception {
        Process server = iperfServer();
        try {
            Activity test = speedTest();
            click(test, R.id.layout_device_to_router_button);
            waitFor(() -> text(test, R.id.text_device_to_router_up).length() > 0);
            waitFor(() -> test.findViewById(R.id.layout_device_to_router_test_detail_show).isShown());
            // Commas are stripped so that a figure with thousands separators still parses.
            assertTrue(Double.parseDouble(text(test, R.id.text_device_to_router_down).replace(",", "")) > 0);
        } finally {
            // Null means the server was not started here, so it is left running.
            if (server != null) {
                server.destroy();
            }
        }
    }

    @Test
    public void theRouterToInternetSpeedIsPolledUntilTheRouterIsDone() {
        Activity test = speedTest();
        click(test, R.id.layout_router_to_internet_button);
        polled(() -> test.findViewById(R.id.layout_router_to_device_test_detail_show).isShown());
        assertEquals("470", text(test, R.id.text_router_to_internet_down));
        assertEquals("94", text(test, R.id.text_router_to_internet_up));
    }

    @Test
    public void aFailedRouterSpeedTestOffersToTestAgain() {
        Activity test = speedTest();
        // The failure is armed before the button is clicked, so the first start request fails. The
        // screen must then show its failure hint and put the trans0279 text on the test button.
        standIn.failNext("mesh.wan.speed.test", 500, 0);
        click(test, R.id.layout_router_to_internet_button);
        waitFor(() -> test.findViewById(R.id.text_router_to_internet_test_failure_hint).isShown());
        assertEquals(test.getString(R.string.trans0279), text(test, R.id.text_test_router_to_internet));
    }
}
