/*
 * Holds steps shared by the setup and node tests on top of AppTestCase: typing into fields,
 * clicking views found by their label, advancing the main looper by seconds, awaiting the next
 * started screen, shaping standIn's router as factory fresh, and logging into the router. await
 * and routerLogin both take the screens they cause from the started list, so the next lookup in a
 * test sees only later ones.
 */
package com.dalratra.dalratra.setup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalratra.dalratra.AppTestCase;
import com.dalratra.dalratra.activity.RecheckRouterAdministratorPasswordActivity;
import com.laki.wifi.R;

import java.time.Duration;
import java.util.ArrayList;

/** Shared steps of the router setup and node tests. */
abstract class SetupTestCase extends AppTestCase {

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view that shows the given text (views bound by android:onClick have no id). */
    static void clickText(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        String label = activity.getString(text);
        // FIND_VIEWS_WITH_TEXT matches every view whose text contains the label, ignoring case, so
        // it can also match longer texts.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Partial matches are dropped so that only views whose whole text equals the label remain;
        // the first one is clicked, and an empty list throws IndexOutOfBoundsException.
        found.removeIf(view -> !label.contentEquals(((TextView) view).getText()));
        found.get(0).performClick();
        idle();
    }

    /** Lets the app's timers run as if the given time had passed. */
    static void idleFor(long seconds) {
        // Moves the main looper's clock forward and runs every task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The screen the given one opens once a reply (and up to the given delay per round) came.
     * Robolectric keeps started screens app-wide, so each earlier one must have been taken.
     */
    Activity await(Activity from, long seconds) {
        // Each round advances seconds of timers and then only peeks, leaving the screen for next
        // to take; with zero seconds, only tasks already due run.
        waitFor(() -> {
            idleFor(seconds);
            return shadowOf(from).peekNextStartedActivity() != null;
        });
        return next(from);
    }

    /** A box fresh from the factory: initial, no admin password, bound to no account. */
    void factoryFreshRouter() {
        // initial set to true and an empty admin password mark the router as unconfigured, and
        // removing owner leaves it unbound.
        standIn.state("router").addProperty("initial", true);
        standIn.state("router").addProperty("admin_password", "");
        standIn.state("mesh").remove("owner");
    }

    /** Logs into the router with its admin password on the app's login screen. */
    void routerLogin() {
        Activity login = start(RecheckRouterAdministratorPasswordActivity.class);
        type(login, R.id.edit_text_admin_password, "admin1234");
        click(login, R.id.text_login);
        // isFinishing turns true once the login reply has been handled.
        waitFor(login::isFinishing);
        shadowOf(login).getNextStartedActivity(); // the home screen it opens
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
