package com.dalratra.dalratra.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.dalratra.dalratra.activity.BaseActivity;
import com.dalratra.dalratra.activity.DeviceListActivity;
import com.laki.wifi.R;

import java.util.List;

import org.junit.Test;

/** The connected, guest and offline devices and a device's details; clearing the offline list. */
public class DeviceListTest extends DevicesTestCase {

    @Test
    public void ownerSeesEachListAndTheDetailsOfADevice() {
        DeviceListActivity list = openList();
        assertTrue(visibleTexts(page(list, 0)).containsAll(List.of("phone", "laptop", "2.4 GHz")));
        click(list, R.id.layout_guest);
        waitFor(() -> rows(list, 1).getCount() > 1);
        assertEquals("tablet", visibleTexts(page(list, 1)).get(0));
        click(list, R.id.layout_offline);
        waitFor(() -> rows(list, 2).getCount() > 1);
        // The offline row shows the tv with a MAC ending in 04, the fourth seed device.
        Activity info = openRow(list, 2, 0);
        assertTrue(visibleTexts(info.getWindow().getDecorView()).containsAll(List.of("tv", "02:DE:00:00:00:04")));

        // The main page is used again from the same list activity, and LAPTOP indexes both the row
        // and the seed list.
        Activity detail = openRow(list, 0, LAPTOP);
        assertTrue(visibleTexts(detail.getWindow().getDecorView()).containsAll(List.of("laptop", "9.0", "KB/s")));
        click(detail, R.id.layout_device_info);
        assertTrue(visibleTexts(next(detail).getWindow().getDecorView()).containsAll(List.of("Satellite", "192.168.8.102")));
    }

    @Test
    public void aFailedLoadOffersReloadAndLaterShowsTheStoredList() {
        signIn();
        // The first load fails, so the main page shows its reload layout instead of rows.
        standIn.failNext("mesh.device.get", 500, 500);
        DeviceListActivity first = startList();
        View reload = page(first, 0).findViewById(R.id.layout_reload);
        waitFor(() -> reload.getVisibility() == View.VISIBLE);
        reload.findViewById(R.id.text_reload).performClick();
        // The reload's request is not made to fail, so rows arrive.
        waitFor(() -> rows(first, 0).getCount() > 1);

        // This second load also fails, yet phone and laptop are read at once with no wait, so the
        // list kept from the earlier successful load must be what is shown.
        standIn.failNext("mesh.device.get", 500, 500);
        DeviceListActivity again = startList();
        assertTrue(visibleTexts(page(again, 0)).containsAll(List.of("phone", "laptop")));
    }

    @Test
    public void ownerClearsTheOfflineList() {
        Activity clear = clearScreenWithTheOfflineDevicePicked();
        click(clear, R.id.text_done);
        waitFor(clear::isFinishing);
        // The whole devices state is checked as text, so the tv must be gone from every part of
        // it.
        assertFalse(standIn.state("devices").toString().contains("\"tv\""));
    }

    @Test
    public void aFailedClearKeepsTheDevice() {
        Activity clear = clearScreenWithTheOfflineDevicePicked();
        standIn.failNext("mesh.device.offline.delete", 500, 500);
        click(clear, R.id.text_done);
        waitFor(() -> !((BaseActivity) clear).isPopupShowing());
        assertFalse(clear.isFinishing());
        assertTrue(standIn.state("devices").toString().contains("\"tv\""));
    }

    private Activity clearScreenWithTheOfflineDevicePicked() {
        DeviceListActivity list = openList();
        click(list, R.id.layout_offline);
        waitFor(() -> rows(list, 2).getCount() > 1);
        click(list, R.id.text_ab_right);
        Activity clear = next(list);
        ListView offline = clear.findViewById(R.id.list_devices);
        // Picks the first offline row, which the tests then expect to be the tv.
        offline.performItemClick(offline.getChildAt(0), 0, 0);
        return clear;
    }
}
