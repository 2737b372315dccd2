package com.dalratra.dalratra.nodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.activity.MeshDetailActivity;
import com.dalratra.dalratra.shell.ShellTestCase;
import com.laki.wifi.R;

import org.junit.Test;

/** What the home screen's polling and the app's status broadcasts change on the live home screen. */
public class HomeStatusTest extends ShellTestCase {

    @Test
    public void aPolledWorkModeChangeReachesTheHomeScreen() {
        HomeActivity home = home();
        // The home screen's receiver marks the devices entry as the work mode allows.
        assertTrue(home.findViewById(R.id.image_devices).isSelected());
        standIn.state("mode").addProperty("mode", "bridge");
        // Ten seconds of clock is given for the next poll to read the changed mode.
        later(10000);
        waitFor(() -> !home.findViewById(R.id.image_devices).isSelected());
        assertFalse(home.findViewById(R.id.text_device).isEnabled());
    }

    @Test
    public void aRouterReportingAnUpgradeTurnsHomeToUpgradeMode() {
        HomeActivity home = home();
        // The band read is made to answer 400 with code 600402. The test expects that to close the
        // mesh screen and switch home to its update notice.
        standIn.failNext("mesh.band.get", 400, 600402);
        click(home, R.id.image_wifi_points);
        later(1000);
        Activity mesh = next(home);
        assertEquals(MeshDetailActivity.class, mesh.getClass());
        waitFor(mesh::isFinishing);
        // Lets home finish what follows the mesh screen's closing before visibility is read.
        idle();
        assertTrue(home.findViewById(R.id.layout_update_notice).isShown());
        assertFalse(home.findViewById(R.id.layout_mesh_info).isShown());
    }
}
