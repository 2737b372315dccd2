/*
 * Opens the region list from the settings tab, picks rows by their shown names, and checks the
 * region id in standIn's state. regions waits first for the tab to show United States and then for
 * the list to contain Germany. Every test therefore starts from that region with a filled list.
 * pickRegion clicks a laid-out row and idles, and confirm accepts the dialog that a change raises.
 */
package com.dalratra.dalratra.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalratra.dalratra.activity.RegionSelectActivity;
import com.laki.wifi.R;

import java.util.List;

import org.junit.Test;

/** The Wi-Fi region, named from the app's own region list and indexed by its side bar. */
public class RegionSelectTest extends WifiTestCase {

    private Activity regions() {
        Activity home = settingsTab(false);
        waitFor(() -> "United States".contentEquals(((TextView) home.findViewById(R.id.text_region)).getText()));
        click(home, R.id.layout_region);
        Activity regions = next(home);
        waitFor(() -> texts(regions).contains("Germany"));
        return regions;
    }

    @Test
    public void choosingAnotherRegionChangesItAfterConfirming() {
        Activity regions = regions();
        assertTrue(texts(regions).containsAll(List.of("Canada", "United Kingdom", "United States")));
        pickRegion(regions, "Germany");
        // Picking another region only leads to a dialog; the change is stored only once that
        // dialog is confirmed.
        confirm();
        waitFor(regions::isFinishing);
        assertEquals(276, standIn.state("region").get("id").getAsInt());
    }

    private static void pickRegion(Activity regions, String name) {
        android.widget.ListView list = regions.findViewById(R.id.list_countries);
        // Only rows laid out on screen are children of the ListView, so a name scrolled out of
        // view ends in the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.text_region_name)).getText())) {
                // The adapter position is the first visible position plus the child index: the
                // third laid-out child (i = 2) under first visible position 4 is position 6.
                list.performItemClick(row, list.getFirstVisiblePosition() + i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void theSideBarOffersTheInitialsOfTheOfferedRegions() {
        Activity regions = regions();
        View sideBar = regions.findViewById(R.id.sidebar);
        // C, G, U: a touch in the lowest third is U
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                sideBar.getWidth() / 2f, sideBar.getHeight() * 5 / 6f, 0));
        // A single ACTION_DOWN is enough to select and show a letter; no move or up event is sent.
        assertEquals("U", ((TextView) regions.findViewById(R.id.text_show_character)).getText().toString());
        assertTrue(regions.findViewById(R.id.layout_show_character).isShown());
    }

    @Test
    public void theCurrentRegionIsKeptAndARefusedChangeToo() {
        Activity regions = regions();
        pickRegion(regions, "United States");
        assertFalse(regions.isFinishing());
        // Armed after the first pick, so only the change to Canada meets the HTTP 500.
        standIn.failNext("mesh.region.update", 500, 0);
        pickRegion(regions, "Canada");
        confirm();
        waitFor(() -> !((RegionSelectActivity) regions).isPopupShowing());
        assertFalse(regions.isFinishing());
        // 840 is the id the region held when the test began, the one the tab showed as United
        // States.
        assertEquals(840, standIn.state("region").get("id").getAsInt());
    }
}
