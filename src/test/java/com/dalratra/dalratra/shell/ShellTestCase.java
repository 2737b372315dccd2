/*
 * Base for the shell tests: it signs the owner in, binds a router session the way the app does,
 * and opens the home screen either on the gateway's LAN or away from it. The remaining helpers
 * wait on the main looper and Robolectric's shadows. later() advances time, texts() and
 * dialogShowing() read visible text, and started() takes the next started activity. Tests call
 * routerSignIn() after signIn() and before starting a screen that needs the router.
 */
package com.dalratra.dalratra.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.android.volley.Request;
import com.dalratra.dalratra.AppTestCase;
import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.GsonObjectRequest;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.net.VolleyListener;

import java.time.Duration;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app shell's tests: the home screen after a sign-in, a router session as binding stores it. */
public abstract class ShellTestCase extends AppTestCase {

    /** Logs into the router with its admin password and stores the session, as binding the router does. */
    protected void routerSignIn() {
        Object[] done = {null};
        // The listener needs the request it belongs to, but routerLogin hands that back only after
        // the call. The one-slot array lets the callback read the request once the assignment has
        // happened.
        Request<?>[] request = {null};
        request[0] = Server.Companion.getInstance().routerLogin(true, "admin1234", new VolleyListener<String>() {
            public void onSuccess(String response) {
                ((GsonObjectRequest<?>) request[0]).setSession(RuntimeEnvironment.getApplication());
                done[0] = "ok";
            }
            public void onFailure(String errorMessage) { done[0] = errorMessage; }
            public void onFailure(ErrorPrompt message) { done[0] = message; }
            public void onCancel() { }
            public void cleanup() { }
        });
        // Any outcome ends the wait, with done holding "ok", a message or an ErrorPrompt. A failed
        // login therefore shows up only in later steps.
        waitFor(() -> done[0] != null);
    }

    /** The home screen, the phone away from the router's LAN: the app reads the mesh through the cloud. */
    protected HomeActivity home() {
        return home(false);
    }

    /**
     * The home screen of the signed-in owner, started as a login starts it, once it shows the mesh.
     * On the gateway's LAN (its Wi-Fi joined) the phone holds a router session (as binding from it
     * stores one); away from it, the router does not answer.
     */
    protected HomeActivity home(boolean onLan) {
        signIn();
        if (onLan) {
            wifi(true);
            routerSignIn();
        } else {
            // A 503 on router.meta.get is how the router fails to answer when the phone is off its
            // LAN.
            standIn.failNext("router.meta.get", 503, 0);
        }
        HomeActivity home = start(HomeActivity.class);
        // This lets the start-up delay pass before waiting for the two-node view.
        later(200);
        waitFor(() -> texts(home).contains("Nodes (2)"));
        return home;
    }

    /** Lets the given time pass on the main looper. */
    protected static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static List<String> texts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The dialog that comes up showing this text. */
    protected static Dialog dialogShowing(String text) {
        // Only the latest dialog is searched, so an older dialog showing the same text does not
        // count.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    /** The class name of what the activity started last. */
    protected static String started(Activity activity) {
        // Robolectric's getNextStartedActivity removes the intent from its queue, so a second call
        // sees the next one. When nothing was started it returns null and this line throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
