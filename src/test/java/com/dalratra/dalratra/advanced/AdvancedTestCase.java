/*
 * Shared helpers for the advanced-settings tests: open a screen and wait for its loading popup to
 * close, set text fields and switches, tap the latest dialog's positive button, find a list row by
 * its text, and pass a started screen's result back. Helpers that trigger UI work call idle()
 * before they return.
 */
package com.dalratra.dalratra.advanced;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalratra.dalratra.AppTestCase;
import com.dalratra.dalratra.activity.BaseActivity;
import com.dalratra.dalratra.view.SlideSwitch;
import com.laki.wifi.R;

import org.robolectric.shadows.ShadowDialog;

/** Screen actions the tests of the advanced settings and firmware jobs share. */
public abstract class AdvancedTestCase extends AppTestCase {

    /** Starts the screen and waits until its first load has come back. */
    protected <T extends BaseActivity> T open(Class<T> type) {
        T activity = start(type);
        settle(activity);
        return activity;
    }

    protected static void settle(Activity activity) {
        // A screen counts as settled once its popup is gone. The cast means only BaseActivity
        // screens may be passed; any other activity throws ClassCastException.
        waitFor(() -> !((BaseActivity) activity).isPopupShowing());
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void slide(Activity activity, int id, boolean on) {
        ((SlideSwitch) activity.findViewById(id)).setChecked(on);
        // slide calls idle() after the change, but type does not.
        idle();
    }

    protected static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // An id missing from the layout gives false instead of a NullPointerException. isShown
        // also needs every ancestor to be visible.
        return view != null && view.isShown();
    }

    /** Taps the positive button of the dialog shown last. */
    protected static void confirm() {
        // Throws NullPointerException if no dialog has been shown yet.
        ShadowDialog.getLatestDialog().findViewById(R.id.text_positive).performClick();
        idle();
    }

    /** The row of the list that shows the text. */
    protected static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches any visible text inside the row, so when several rows contain the text, the
            // first one wins.
            if (visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The message lists every visible text in the list, which shows what rows were there.
        throw new AssertionError("no row " + text + " in " + visibleTexts(list));
    }

    /** Returns what the started screen set as its result to the screen that started it. */
    protected static void returnResult(Activity from, Activity started) {
        // The started screen's own intent serves as the request to match. Its result code and data
        // are fed into the onActivityResult of from.
        shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle();
    }
}
