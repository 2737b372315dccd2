package com.dalratra.dalratra.nodes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.shell.ShellTestCase;
import com.laki.wifi.R;

import org.junit.Test;

public class N4ProbeTest extends ShellTestCase {
    @Test
    public void probe() {
        HomeActivity home = home();
        System.out.println("DBG dev enabled " + home.findViewById(R.id.text_device).isEnabled());
        standIn.state("mode").addProperty("mode", "bridge");
        later(10000);
        waitFor(() -> !home.findViewById(R.id.text_device).isEnabled());
        System.out.println("DBG dev enabled " + home.findViewById(R.id.text_device).isEnabled());
        standIn.state("mode").addProperty("mode", "router");
        later(10000);
        waitFor(() -> home.findViewById(R.id.text_device).isEnabled());
        standIn.failNext("mesh.band.get", 400, 600402);
        click(home, R.id.image_wifi_points);
        later(1000);
        Activity mesh = next(home);
        waitFor(() -> mesh.isFinishing());
        idle();
        System.out.println("DBG notice " + home.findViewById(R.id.layout_update_notice).isShown() + " " + shadowOf(mesh).peekNextStartedActivity() + texts(home));
    }
}
