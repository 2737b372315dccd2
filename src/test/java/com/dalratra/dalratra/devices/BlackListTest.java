/*
 * Drives the blacklist screens against the seeded server and checks the server's stored blacklist,
 * not only what the screens show. Each test signs in, either directly or through the inherited
 * device-list helpers, then starts screens and waits on the main looper for replies before reading
 * the list through blocked(). The tests cover adding from the blacklist screen and removing in
 * edit mode, an entry dropped on the server between two resumes, blocking from a device's detail
 * screen and from its offline info screen, refusing to block the phone's own address, and the
 * reload offered after a failed load.
 */
package com.dalratra.dalratra.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalratra.dalratra.activity.BlackListActivity;
import com.dalratra.dalratra.activity.DeviceListActivity;
import com.dalratra.dalratra.prefs.AccountStorage;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.laki.wifi.R;

import java.net.InetAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

/** Blocking devices from the Wi-Fi and unblocking them. */
public class BlackListTest extends DevicesTestCase {

    /**
     * Returns the server's stored array itself, so adding to or removing from it, as the tests
     * below do, changes what the app is served next.
     */
    private JsonArray blocked() {
        return standIn.state("blacklist").getAsJsonArray("list");
    }

    @Test
    public void ownerBlocksADeviceAndUnblocksIt() {
        signIn();
        Activity blackList = start(BlackListActivity.class);
        // The add button becoming visible marks the first load as answered, so the click lands on
        // a shown view.
        waitFor(() -> blackList.findViewById(R.id.text_add).getVisibility() == View.VISIBLE);
        click(blackList, R.id.text_add);
        Activity add = next(blackList);
        ListView online = add.findViewById(R.id.list_devices);
        // More than one online row must be loaded before row 0 is picked; the assertion after the
        // save expects that row to be the laptop.
        waitFor(() -> online.getCount() > 1);
        online.performItemClick(online.getChildAt(0), 0, 0);
        click(add, R.id.text_add_blacklist);
        // The add screen finishing marks the server's reply to the save, and only then is the
        // stored list read.
        waitFor(add::isFinishing);
        assertEquals("laptop", blocked().get(0).getAsJsonObject().get("name").getAsString());

        // A fresh blacklist screen reloads from the server, whose list now holds the laptop.
        Activity again = start(BlackListActivity.class);
        RecyclerView rows = again.findViewById(R.id.recycle_list);
        waitFor(() -> rows.getChildCount() > 0);
        // The right title button is tapped, then a row, then Done, the same sequence the
        // time-limit list uses; the stored list emptying proves the removal was sent.
        click(again, R.id.text_right_title);
        rows.getChildAt(0).performClick();
        click(again, R.id.text_done);
        waitFor(() -> blocked().size() == 0);
    }

    @Test
    public void aDeviceUnblockedElsewhereLeavesTheListWhenItComesBack() {
        // The laptop is seeded as blocked before sign-in, so the screen's first load shows exactly
        // one row.
        blocked().add(JsonParser.parseString("{\"mac\":\"02:DE:00:00:00:02\",\"name\":\"laptop\"}"));
        signIn();
        // The screen is built here rather than through start so the test holds its controller and
        // can pause and resume this same instance.
        ActivityController<BlackListActivity> screen = Robolectric.buildActivity(BlackListActivity.class).setup();
        RecyclerView rows = screen.get().findViewById(R.id.recycle_list);
        waitFor(() -> rows.getChildCount() == 1);
        // Removing the entry on the server models an unblock made from somewhere else while this
        // screen is open.
        blocked().remove(0);
        // Pause then resume must reload: the empty-content layout appearing and the adapter count
        // of 0 show the row left.
        screen.pause().resume();
        waitFor(() -> screen.get().findViewById(R.id.layout_no_content).getVisibility() == View.VISIBLE);
        assertEquals(0, rows.getAdapter().getItemCount());
        // Torn down here because this controller was never added to the list that endProcess
        // walks.
        screen.pause().stop().destroy();
    }

    @Test
    public void aDeviceIsBlockedFromItsOwnScreen() {
        DeviceListActivity list = openList();
        Activity detail = openRow(list, 0, LAPTOP);
        click(detail, R.id.text_black_list);
        // The dialog's positive button sends the block, and the detail screen finishes once the
        // reply comes.
        dialogView(R.id.text_positive).performClick();
        waitFor(detail::isFinishing);
        assertEquals("02:DE:00:00:00:02", blocked().get(0).getAsJsonObject().get("mac").getAsString());
        // Hands the detail screen's result back to the list, whose page 0 must then no longer show
        // the laptop.
        returnResult(list, detail);
        assertFalse(visibleTexts(page(list, 0)).contains("laptop"));
    }

    @Test
    public void anOfflineDeviceIsBlockedFromItsInfoScreen() {
        DeviceListActivity list = openList();
        click(list, R.id.layout_offline);
        // Page 2 is the offline list; more than one row must be loaded before its first row, the
        // tv, is opened.
        waitFor(() -> rows(list, 2).getCount() > 1);
        Activity info = openRow(list, 2, 0);
        click(info, R.id.text_black_list);
        dialogView(R.id.text_positive).performClick();
        waitFor(info::isFinishing);
        assertEquals("tv", blocked().get(0).getAsJsonObject().get("name").getAsString());
        // Blocking from the info screen must also drop the tv from the offline list cached in
        // AccountStorage under that key.
        assertFalse(AccountStorage.Companion.getInstance(info, null).getString("keyOffflineDeviceList").contains("tv"));
    }

    @Test
    public void thePhoneItselfCannotBeBlocked() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.8.102"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);

        Activity detail = openLaptop();
        click(detail, R.id.text_black_list);
        // The refusal is only a toast and no request goes out, so the stored list stays empty.
        assertEquals(detail.getString(R.string.trans0047), toast());
        assertEquals(0, blocked().size());
    }

    @Test
    public void aFailedLoadOffersReload() {
        signIn();
        // Makes the server fail the next blacklist fetch, so the screen shows its network-error
        // layout.
        standIn.failNext("mesh.blacklist.get", 500, 500);
        Activity blackList = start(BlackListActivity.class);
        View error = blackList.findViewById(R.id.layout_network_error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // Reload fetches again; only the next fetch was set to fail, so this one succeeds, the add
        // button shows and the error layout hides.
        click(blackList, R.id.text_reload);
        waitFor(() -> blackList.findViewById(R.id.text_add).getVisibility() == View.VISIBLE);
        assertTrue(error.getVisibility() != View.VISIBLE);
    }
}
