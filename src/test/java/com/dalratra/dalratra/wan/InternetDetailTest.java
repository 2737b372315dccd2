package com.dalratra.dalratra.wan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.activity.InternetDetailActivity;
import com.dalratra.dalratra.shell.ShellTestCase;
import com.laki.wifi.R;

import java.util.List;

import org.junit.Test;

/** Internet details and live traffic; the router on its LAN, the cloud elsewhere. */
public class InternetDetailTest extends ShellTestCase {

    private Activity internetDetail(HomeActivity home) {
        click(home, R.id.image_internet);
        later(1000);
        Activity detail = next(home);
        assertEquals(InternetDetailActivity.class, detail.getClass());
        waitFor(() -> texts(detail).contains("203.0.113.20"));
        return detail;
    }

    private boolean askedTheRouter(String method) {
        // The trailing newline makes the match exact, so a logged method whose name only starts
        // with the given one does not count.
        return standIn.systemLog().contains("app: " + method + "\n");
    }

    @Test
    public void onTheGatewaysLanTheRouterGivesTheWanAndItsLiveSpeed() {
        Activity detail = internetDetail(home(true));
        assertTrue(texts(detail).containsAll(List.of("Dynamic IP", "255.255.255.0", "203.0.113.1", "198.51.100.53")));
        assertTrue(askedTheRouter("mesh.info.wan.net.get"));

        // The 8000000 written into the realtime download figure is expected to reach the screen as
        // 1000.0 after the next refresh.
        standIn.state("wan_stats").getAsJsonObject("speed").getAsJsonObject("realtime").addProperty("down", 8000000);
        later(10000);
        waitFor(() -> texts(detail).contains("1000.0"));
        assertTrue(askedTheRouter("mesh.info.wan.stats.get"));
    }

    @Test
    public void offTheLanTheCloudRelaysTheWanDetails() {
        // With the router's meta call failing, the detail screen must still load its WAN address,
        // yet net.get must never appear in the router log.
        standIn.failNext("router.meta.get", 500, 0);
        internetDetail(home(true));
        assertFalse(askedTheRouter("mesh.info.wan.net.get"));
    }
}
