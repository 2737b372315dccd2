package com.dalratra.dalratra.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dalratra.dalratra.activity.AutomaticUpgradeActivity;
import com.dalratra.dalratra.activity.FirmwareSingleUpgradeResultActivity;
import com.dalratra.dalratra.activity.FirmwareUpgradeActivity;
import com.dalratra.dalratra.activity.FirmwareUpgradeResultActivity;
import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.view.WheelView;
import com.google.gson.JsonObject;
import com.laki.wifi.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Upgrade node firmware (with the home screen's upgrading state), automatic upgrade schedule. */
public class FirmwareTest extends AdvancedTestCase {

    private static void selectFirstNode(FirmwareUpgradeActivity firmware) {
        ListView nodes = firmware.findViewById(R.id.list_routers);
        // Clicks the first laid-out row at position 0. getChildAt(0) is null until the list has
        // rows on screen.
        nodes.performItemClick(nodes.getChildAt(0), 0, 0);
    }

    /** Lets the clock run, a second at a time, until the condition holds (the home screen polls every 5 s). */
    private static void advanceUntil(BooleanSupplier condition) {
        // Each pass moves the main-looper clock by one second, sleeps 30 ms of real time so other
        // threads can post back, then idles. The assertion fails once 120 simulated seconds pass
        // without the condition holding.
        for (int seconds = 0; !condition.getAsBoolean(); seconds++) {
            assertTrue("timed out", seconds < 120);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    private JsonObject gateway() {
        return standIn.state("nodes").getAsJsonArray("list").get(0).getAsJsonObject();
    }

    /** Upgrades the gateway from the settings tab, away from home; returns the home screen, now in upgrade mode. */
    private HomeActivity upgradeGatewayFromHome() {
        signIn();
        // The router does not answer on this network: the cloud relays the calls.
        standIn.failNext("router.meta.get", 500, 0);
        HomeActivity home = start(HomeActivity.class);
        TextView nodeCount = home.findViewById(R.id.text_wifi_points);
        // Runs 200 ms of delayed work, then waits for two nodes, so the settings actions act on a
        // loaded mesh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(() -> nodeCount.getText().toString().endsWith("(2)"));
        click(home, R.id.layout_setting);
        click(home, R.id.layout_firmware_update);
        // Built here so that it can be destroyed once it has finished, as the system does.
        ActivityController<FirmwareUpgradeActivity> controller = Robolectric.buildActivity(
                FirmwareUpgradeActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        FirmwareUpgradeActivity firmware = controller.get();
        settle(firmware);
        // Nothing is selected at first, so a node must be picked before text_upgrade_all is tapped
        // and confirmed in the dialog.
        selectFirstNode(firmware);
        click(firmware, R.id.text_upgrade_all);
        confirm();
        waitFor(firmware::isFinishing);
        // Destroys the finished screen the way the system would. Home must then show its upgrade
        // notice in place of the mesh info.
        controller.pause().stop().destroy();
        assertTrue(shown(home, R.id.layout_update_notice));
        assertFalse(shown(home, R.id.layout_mesh_info));
        return home;
    }

    @Test
    public void gatewayIsUpgradedWhileHomeShowsTheProgress() {
        HomeActivity home = upgradeGatewayFromHome();
        TextView progress = home.findViewById(R.id.text_progress);
        // The progress text is a string resource, a space, then the percentage. The test waits for
        // it to reach 5%.
        advanceUntil(() -> progress.getText().toString().endsWith(" 5%"));
        assertEquals(home.getString(R.string.trans0385) + " 5%", progress.getText().toString());
        // The flow ends when home starts another screen. peek leaves that screen queued so next
        // can take it.
        advanceUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Activity result = next(home);
        assertEquals(FirmwareUpgradeResultActivity.class, result.getClass());
        assertTrue(visibleTexts(result.getWindow().getDecorView()).contains(result.getString(R.string.trans0600)));
        assertEquals("1.1.0", gateway().getAsJsonObject("version").get("current").getAsString());
    }

    @Test
    public void m6GatewayDownloadsThenInstallsAndShowsItsOwnResult() {
        // A serial starting "06" and model id M6 put the gateway on a download-then-install path,
        // with its own progress string and result screen.
        gateway().addProperty("sn", "06AA00000001");
        gateway().getAsJsonObject("model").addProperty("id", "M6");
        HomeActivity home = upgradeGatewayFromHome();
        TextView progress = home.findViewById(R.id.text_progress);
        // 33% is the progress mark the test waits for on this path, shown after the trans0662
        // string.
        advanceUntil(() -> progress.getText().toString().endsWith(" 33%"));
        assertEquals(home.getString(R.string.trans0662) + " 33%", progress.getText().toString());
        advanceUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Activity result = next(home);
        assertEquals(FirmwareSingleUpgradeResultActivity.class, result.getClass());
        assertEquals(result.getString(R.string.trans0640),
                ((TextView) result.findViewById(R.id.text_result)).getText().toString());
    }

    @Test
    public void upgradeNeedsASelectedNodeAndKeepsTheListOnAnError() {
        signIn();
        FirmwareUpgradeActivity firmware = open(FirmwareUpgradeActivity.class);
        // The upgrade button stays disabled until a node is selected.
        assertFalse(firmware.findViewById(R.id.text_upgrade_all).isEnabled());
        selectFirstNode(firmware);
        assertTrue(firmware.findViewById(R.id.text_upgrade_all).isEnabled());

        // Fails the upgrade call. The screen must stay open and the gateway must stay online.
        standIn.failNext("mesh.node.upgrade", 500, 500);
        click(firmware, R.id.text_upgrade_all);
        confirm();
        // settle returns once the loading popup has closed after the failed call.
        settle(firmware);
        assertFalse(firmware.isFinishing());
        assertEquals("online", gateway().get("status").getAsString());
    }

    @Test
    public void automaticUpgradeIsScheduled() {
        signIn();
        FirmwareUpgradeActivity firmware = open(FirmwareUpgradeActivity.class);
        click(firmware, R.id.text_ab_right);
        // The right action-bar button opens the automatic upgrade screen.
        AutomaticUpgradeActivity automatic = (AutomaticUpgradeActivity) next(firmware);
        settle(automatic);
        slide(automatic, R.id.switch_automatic_upgrade, true);

        click(automatic, R.id.layout_repeat);
        Activity days = next(automatic);
        ListView list = days.findViewById(R.id.list_repeat);
        // Picks a day by its visible label. The save below expects the schedule to hold exactly
        // "Wed".
        var wednesday = row(list, days.getString(R.string.trans0088));
        list.performItemClick(wednesday, list.indexOfChild(wednesday), 0);
        // The day list is left with back, and its result is then handed to the automatic screen.
        days.onBackPressed();
        returnResult(automatic, days);

        click(automatic, R.id.layout_upgrade_time);
        Activity time = next(automatic);
        ((WheelView) time.findViewById(R.id.wheel_first)).setCurrentItem(4);
        ((WheelView) time.findViewById(R.id.wheel_second)).setCurrentItem(30);
        click(time, R.id.text_confirm);
        returnResult(automatic, time);

        click(automatic, R.id.text_save);
        confirm();
        waitFor(automatic::isFinishing);
        JsonObject schedule = standIn.state("auto_upgrade");
        assertTrue(schedule.get("enabled").getAsBoolean());
        assertEquals("[\"Wed\"]", schedule.get("schedule").toString());
        assertEquals("04:30", schedule.get("time").getAsString());
    }

    @Test
    public void failedScheduleSaveStaysOnTheScreen() {
        signIn();
        AutomaticUpgradeActivity automatic = open(AutomaticUpgradeActivity.class);
        slide(automatic, R.id.switch_automatic_upgrade, true);
        standIn.failNext("mesh.auto_upgrade.set", 500, 500);
        click(automatic, R.id.text_save);
        confirm();
        settle(automatic);
        assertFalse(automatic.isFinishing());
        assertFalse(standIn.state("auto_upgrade").get("enabled").getAsBoolean());
    }
}
