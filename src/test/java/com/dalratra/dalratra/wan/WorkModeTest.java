package com.dalratra.dalratra.wan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.activity.NetworkSettingsActivity;
import com.dalratra.dalratra.activity.RebootCountDownPopupActivity;
import com.dalratra.dalratra.advanced.AdvancedTestCase;
import com.laki.wifi.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Work mode router/bridge, and what bridge mode then refuses. */
public class WorkModeTest extends AdvancedTestCase {

    private Activity bridgeMode(NetworkSettingsActivity network) {
        click(network, R.id.layout_work_mode);
        Activity mode = next(network);
        click(mode, R.id.layout_bridge_mode);
        click(mode, R.id.text_save);
        confirm();
        // Returns the mode screen whether or not the save went through, so callers decide by
        // isFinishing.
        settle(mode);
        return mode;
    }

    private static int page(HomeActivity home) {
        // The pager's current page tells whether a tab click actually switched tabs.
        return ((ViewPager) home.findViewById(R.id.pager_main)).getCurrentItem();
    }

    @Test
    public void bridgeModeIsSetAndTheRouterOnlyFeaturesAreRefused() {
        signIn();
        NetworkSettingsActivity network = open(NetworkSettingsActivity.class);
        Activity mode = bridgeMode(network);
        assertTrue(mode.isFinishing());
        assertEquals(RebootCountDownPopupActivity.class.getName(),
                shadowOf(mode).getNextStartedActivity().getComponent().getClassName());
        assertEquals("bridge", standIn.state("mode").get("mode").getAsString());
        returnResult(network, mode);
        assertEquals(network.getString(R.string.trans0542), ((TextView) network.findViewById(R.id.text_work_mode)).getText().toString());
        assertFalse(shown(network, R.id.layout_router_mode_config));

        HomeActivity home = start(HomeActivity.class);
        String refused = home.getString(R.string.trans0583);
        click(home, R.id.layout_tools);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // Clearing the toasts makes the next check prove that the devices icon raised its own
        // refusal.
        ShadowToast.reset();
        click(home, R.id.image_devices);
        // Idling a second lets anything the click posts with a delay run before the toast is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertEquals(0, page(home));

        click(home, R.id.layout_setting);
        for (int row : new int[] {R.id.layout_black_list, R.id.layout_advanced_setting, R.id.layout_guest_wifi}) {
            assertFalse(home.findViewById(row).isClickable());
        }
    }

    @Test
    public void aRefusedModeChangeKeepsRouterMode() {
        signIn();
        NetworkSettingsActivity network = open(NetworkSettingsActivity.class);
        standIn.failNext("mesh.mode.update", 400, 600104);
        Activity mode = bridgeMode(network);
        assertFalse(mode.isFinishing());
        assertEquals("router", standIn.state("mode").get("mode").getAsString());
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.layout_tools);
        // Page 1 shows that the tools tab opened, unlike the bridge case, where the pager stays at
        // 0.
        assertEquals(1, page(home));
    }
}
