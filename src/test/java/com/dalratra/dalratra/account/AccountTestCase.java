/*
 * Gives the account tests the Facebook SDK's init provider before each test, a typing helper, and
 * delivery of results between screens. nextForResult must be called for a screen before back is
 * called for it, because back looks up the caller that nextForResult recorded.
 */
package com.dalratra.dalratra.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dalratra.dalratra.AppTestCase;
import com.facebook.internal.FacebookInitProvider;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * The account screens' tests: the Facebook SDK's provider created as the system creates it at app
 * start, and results handed back to the screen that asked for them.
 */
public abstract class AccountTestCase extends AppTestCase {
    /**
     * Maps each started activity to its caller and its start intent; the entries stay for the
     * whole test.
     */
    private final Map<Activity, Object[]> callers = new HashMap<>();

    @Before
    public final void installProviders() {
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.laki.wifi.FacebookInitProvider");
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Starts what from started last, remembering who waits for its result. */
    protected Activity nextForResult(Activity from) {
        // The intent is peeked before next takes the start, because it is needed later to deliver
        // the result.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        Activity started = next(from);
        callers.put(started, new Object[] {from, intent});
        return started;
    }

    /** Hands the finished activity's result to the one that started it; returns that one. */
    protected Activity back(Activity finished) {
        // An activity that was not taken through nextForResult has no entry here, so this throws.
        Object[] caller = callers.get(finished);
        shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1],
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Runs the caller's queued work, so its handling of the result is done by the time this
        // returns.
        idle();
        return (Activity) caller[0];
    }
}
