/*
 * startedBy waits for the screen the app opens on its own after a failed call, and takes it. A
 * cloud 401 must end in the invalid-session popup, then a logout and the login screen. On the
 * gateway's LAN without a router session, either the user chooses remote access or the stored
 * admin password renews the session. Both router cases keep the user logged in and reach Home's
 * node list.
 */
package com.dalratra.dalratra.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.activity.LanSessionOutdatedChooseActivity;
import com.dalratra.dalratra.activity.LoginRegisterActivity;
import com.dalratra.dalratra.activity.SessionInvalidPopupActivity;
import com.dalratra.dalratra.activity.UpnpActivity;
import com.dalratra.dalratra.store.AccountManager;
import com.dalratra.dalratra.util.AesCipher;
import com.dalratra.dalratra.util.PrefsStore;
import com.laki.wifi.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * A 401 from the cloud (away from home, here on the UPnP screen's fetch) or from the
 * router (on the gateway's LAN, Home's calls without a router session).
 */
public class SessionTest extends AccountTestCase {

    /**
     * The start follows a reply from standIn, so it is awaited before next takes it.
     */
    private Activity startedBy(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return next(activity);
    }

    private static boolean loggedIn() {
        return AccountManager.Companion.getAccountSession().isLoggedIn();
    }

    /** Home of the signed-in owner, the phone on the gateway's Wi-Fi with no router session. */
    private Activity homeOnTheGatewaysLan() {
        signIn();
        wifi(true);
        Activity home = start(HomeActivity.class);
        // Runs 200 ms of main-looper time, so Home's first delayed work has run before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return home;
    }

    private static boolean shows(Activity activity, String text) {
        return visibleTexts(activity.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void anExpiredCloudSessionEndsInTheLoginScreen() {
        signIn();
        // The UPnP screen's fetch gets status 401 from standIn, so the session ends on that
        // screen.
        standIn.failNext("mesh.upnp.enabled.get", 401, 300103);
        Activity upnp = start(UpnpActivity.class);

        Activity popup = startedBy(upnp);
        assertEquals(SessionInvalidPopupActivity.class, popup.getClass());
        click(popup, R.id.text_positive);
        // Confirming the popup logs out at once, and then the login screen is started.
        assertFalse(loggedIn());
        assertEquals(LoginRegisterActivity.class, next(popup).getClass());
    }

    /** Without a stored admin password the user picks remote access, and Home goes on through the cloud. */
    @Test
    public void onTheGatewaysLanWithoutARouterSessionTheUserChoosesRemoteAccess() {
        Activity home = homeOnTheGatewaysLan();
        Activity choose = startedBy(home);
        assertEquals(LanSessionOutdatedChooseActivity.class, choose.getClass());
        // The screen's own check of the router is answered before the user picks.
        waitFor(() -> ReflectionHelpers.getField(choose, "mRequest") == null);
        click(choose, R.id.text_remote);
        Activity remote = next(choose);
        assertEquals(HomeActivity.class, remote.getClass());
        // The remote Home's delayed work is run before waiting for its node list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Two listed nodes show that Home reached standIn through the cloud.
        waitFor(() -> shows(remote, "Nodes (2)"));
        assertTrue(loggedIn());
    }

    /** The app logs into the router again with the admin password it stored at binding. */
    @Test
    public void anExpiredRouterSessionIsRenewedWithTheStoredPassword() {
        // The password is stored encrypted under the gateway's key, as binding would leave it.
        PrefsStore.INSTANCE.put(GATEWAY, AesCipher.INSTANCE.encrypt(null, "admin1234"));
        Activity home = homeOnTheGatewaysLan();
        // A non-empty router session shows that the renewal login went through.
        waitFor(() -> !AccountManager.Companion.getLocalStore().getRouterSession(home).isEmpty());
        // Home retries every 10 s; a retry queued while another call's renewal was answered lands
        // after any single step of the clock, so the clock moves on until one has gone through.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return shows(home, "Nodes (2)");
        });
        assertTrue(loggedIn());
        // No screen was started: the renewal asked the user nothing.
        assertNull(shadowOf(home).peekNextStartedActivity());
    }
}
