package com.dalratra.dalratra.devices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.dalratra.dalratra.activity.DeviceListActivity;
import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.shell.ShellTestCase;
import com.laki.wifi.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The client-device screens' tests: the device list's pages and rows, dialogs and toasts. Start
 * intents are parcelled as on a phone (a device handed to its screen is a copy).
 */
public abstract class DevicesTestCase extends ShellTestCase {
    /** The laptop: the second row of the main page (wireless, by online time), the second seed device. */
    protected static final int LAPTOP = 1;

    /** The signed-in owner opens the device list from the home screen; the main page has loaded. */
    protected DeviceListActivity openList() {
        HomeActivity home = home();
        click(home, R.id.image_devices);
        // Lets delayed work after the tap run before the started screen is taken.
        later(500);
        DeviceListActivity list = (DeviceListActivity) next(home);
        // A row count above one is taken to mean the main page has loaded.
        waitFor(() -> rows(list, 0).getCount() > 1);
        return list;
    }

    protected DeviceListActivity startList() {
        // Starts the list directly, without the home screen, passing a router version extra.
        // Callers sign in first.
        return start(DeviceListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceListActivity.class).putExtra("extraRouterCurVer", "1.0.0"));
    }

    /** The laptop's screen, opened from the main list. */
    protected Activity openLaptop() {
        return openRow(openList(), 0, LAPTOP);
    }

    /** The stand-in's device, in seed order (0 phone, 1 laptop, 2 tablet, 3 tv). */
    protected JsonObject device(int index) {
        return standIn.state("devices").getAsJsonArray("list").get(index).getAsJsonObject();
    }

    /** Page 0 main, 1 guest, 2 offline. */
    protected static View page(Activity list, int index) {
        // The tag has the form "android:switcher:" + pager id + ":" + position. If that page's
        // fragment has not been added yet, the lookup returns null and this call throws.
        return ((FragmentActivity) list).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager_main + ":" + index).getView();
    }

    protected static ListView rows(Activity list, int index) {
        return page(list, index).findViewById(R.id.list_devices);
    }

    /** Taps a row of a page and starts the screen it opens. */
    protected Activity openRow(Activity list, int index, int row) {
        ListView rows = rows(list, index);
        // getChildAt counts only the rows that exist on screen, so row must be visible. Both the
        // position and the id are passed as row.
        rows.performItemClick(rows.getChildAt(row), row, row);
        return next(list);
    }

    /** Hands what child set as its result back to from, which started it for a result. */
    protected static void returnResult(Activity from, Activity child) {
        // The child's own start intent identifies the request, so Robolectric can match it to the
        // parent's startActivityForResult call and its request code.
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Runs the parent's result handling before callers assert.
        idle();
    }

    protected static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Types into the input dialog shown last and confirms it. */
    protected static void enter(String text) {
        ((EditText) dialogView(R.id.edit_text)).setText(text);
        // Confirming runs the screen's check. The dialog may stay open when the input is refused
        // or the request fails.
        dialogView(R.id.btn_confirm).performClick();
        idle();
    }

    protected static String toast() {
        // Returns the latest toast of the whole test, so if an action shows none, an earlier toast
        // is returned.
        return ShadowToast.getTextOfLatestToast();
    }
}
