/*
 * Checks that the settings tab hides the WPS row, and that the WPS screen, started directly,
 * starts pairing in standIn's "wps" state and counts down on its button. After later(1000) the
 * label shows the count, and after later(120000) the button is enabled again. A failNext on
 * mesh.wps.start covers the refused case.
 */
package com.dalratra.dalratra.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.activity.WpsActivity;
import com.laki.wifi.R;

import org.junit.Test;

/** WPS pairing; its settings row is hidden for every gateway model the app knows. */
public class WpsTest extends WifiTestCase {

    @Test
    public void theSettingsTabHidesWpsAndTheScreenPairsForTwoMinutes() {
        HomeActivity home = settingsTab(false);
        assertEquals(View.GONE, home.findViewById(R.id.layout_wps).getVisibility());
        WpsActivity wps = start(WpsActivity.class);
        Button startButton = wps.findViewById(R.id.btn_start);
        click(wps, R.id.btn_start);
        waitFor(() -> !startButton.isEnabled());
        assertTrue(standIn.state("wps").has("started"));
        later(1000);
        // One second into 120 gives 119 on the button.
        assertEquals("Start(119s)", startButton.getText().toString());
        later(120000);
        assertTrue(startButton.isEnabled());
    }

    @Test
    public void aRefusedStartLeavesTheButtonOn() {
        signIn();
        WpsActivity wps = start(WpsActivity.class);
        standIn.failNext("mesh.wps.start", 500, 0);
        click(wps, R.id.btn_start);
        waitFor(() -> !wps.isPopupShowing());
        assertTrue(wps.findViewById(R.id.btn_start).isEnabled());
        assertFalse(standIn.state("wps").has("started"));
    }
}
