/*
 * Helpers shared by the Wi-Fi screen tests on top of ShellTestCase. They reach a screen from the
 * home screen's settings tab, type into fields, drive a picker screen and hand its answer back,
 * and confirm the latest dialog. pick is the core: it keeps the request the caller started, runs
 * the choice on the opened screen, then feeds that screen's result to the caller through
 * Robolectric. clickText finds a view by its text for choices given as strings.
 */
package com.dalratra.dalratra.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.shell.ShellTestCase;
import com.laki.wifi.R;

import java.time.Duration;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowDialog;

/**
 * The Wi-Fi screens' tests: the settings tab of the home screen, typing, picker screens that answer
 * their caller, the confirm dialog.
 */
public abstract class WifiTestCase extends ShellTestCase {

    /** The signed-in owner's home screen on its settings tab, the phone on the gateway's LAN or away. */
    protected HomeActivity settingsTab(boolean onLan) {
        HomeActivity home = home(onLan);
        click(home, R.id.layout_setting);
        return home;
    }

    /** The screen that a row of the settings tab opens, the phone away from the gateway's LAN. */
    protected Activity fromSettings(int row) {
        HomeActivity home = settingsTab(false);
        click(home, row);
        return next(home);
    }

    /**
     * Sets the whole text in one step, so the field's listeners see the final value and no key
     * events are sent.
     */
    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicks row on from, then choice on the screen it opens (a view id, the text of a row once it is
     * loaded, or what a Consumer does); hands the answer back.
     */
    @SuppressWarnings("unchecked")
    protected Activity pick(Activity from, int row, Object choice) {
        click(from, row);
        // Kept before next opens the picker: receiveResult needs the very intent the caller
        // started, to match it with its request code.
        Intent request = shadowOf(from).peekNextStartedActivity();
        Activity picker = next(from);
        // An Integer choice is always a view id. A label that is a number must be passed as a
        // String, as in pick(wifi, R.id.layout_channel_2g, "3").
        if (choice instanceof Integer) {
            click(picker, (Integer) choice);
        } else if (choice instanceof Consumer) {
            ((Consumer<Activity>) choice).accept(picker);
        } else {
            // a list laid out anew waits for the next frame
            waitFor(() -> {
                // Each try moves the main looper on by 20 ms, so a list laid out on a later frame
                // gets its rows before the text is searched again.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return clickText(picker.getWindow().getDecorView(), choice.toString());
            });
            idle();
        }
        // Delivers the picker's result code and data to the caller's onActivityResult, as if the
        // picker had returned.
        shadowOf(from).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        return picker;
    }

    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View target = view;
            // Climbs to the nearest ancestor with a click listener, since the matching text is
            // often a label inside the clickable row.
            while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
                // A row in a list has no listener of its own at this point, so the list's item
                // click at the row's adapter position is what the screen hears.
                if (target.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) target.getParent();
                    return list.performItemClick(target, list.getPositionForView(target), 0);
                }
                target = (View) target.getParent();
            }
            // If no ancestor has a listener, this reaches the root and performClick returns false,
            // so the waitFor in pick keeps trying.
            return target.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first, so the first matching view in layout order is the one clicked.
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Confirms the dialog shown last. */
    protected static void confirm() {
        // A dialog must have been shown; with none, getLatestDialog gives null and this call
        // fails.
        ShadowDialog.getLatestDialog().findViewById(R.id.text_positive).performClick();
        idle();
    }
}
