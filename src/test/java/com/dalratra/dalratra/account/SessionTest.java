package com.dalratra.dalratra.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.activity.LanSessionOutdatedChooseActivity;
import com.dalratra.dalratra.activity.LoginRegisterActivity;
import com.dalratra.dalratra.activity.SessionInvalidPopupActivity;
import com.dalratra.dalratra.activity.UpnpActivity;
import com.dalratra.dalratra.prefs.RouterMetaFetcher;
import com.dalratra.dalratra.store.AccountManager;
import com.dalratra.dalratra.util.AesCipher;
import com.dalratra.dalratra.util.PrefsStore;
import com.laki.wifi.R;

import org.junit.Test;

/**
 * J20 and N6: a 401 from the cloud or from the router (here on the UPnP screen's fetch, a call that
 * goes to the router on the gateway's LAN and to the cloud otherwise).
 */
public class SessionTest extends AccountTestCase {

    private Activity startedBy(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return next(activity);
    }

    /** N6: the app logs into the router again with the admin password it stored at binding. */
    @Test
    public void anExpiredCloudSessionEndsInLoggingInAgain() {
        signIn();
        PrefsStore.INSTANCE.put(GATEWAY, AesCipher.INSTANCE.encrypt(null, "admin1234"));
        standIn.failNext("mesh.upnp.enabled.get", 401, 300103);
        Activity upnp = start(UpnpActivity.class);

        Activity popup = startedBy(upnp);
        assertEquals(SessionInvalidPopupActivity.class, popup.getClass());
        click(popup, R.id.text_positive);
        assertFalse(AccountManager.Companion.getAccountSession().isLoggedIn());
        assertEquals(LoginRegisterActivity.class, next(popup).getClass());
    }

    /** Without a stored password the router is asked who it is: on its LAN the user picks remote or local. */
    @Test
    public void onTheGatewaysLanTheUserChoosesRemoteAccess() {
        signIn();
        standIn.failNext("mesh.upnp.enabled.get", 401, 300103);
        Activity upnp = start(UpnpActivity.class);

        Activity choose = startedBy(upnp);
        assertEquals(LanSessionOutdatedChooseActivity.class, choose.getClass());
        click(choose, R.id.text_remote);
        assertEquals(HomeActivity.class, next(choose).getClass());
    }

    /** The router side: on the gateway's LAN the call goes to the router, whose session is gone. */
    @Test
    public void aStaleLanSessionEndsInLoggingInAgain() {
        signIn();
        RouterMetaFetcher.INSTANCE.setSnMatched(true);
        Activity upnp = start(UpnpActivity.class);

        assertEquals(SessionInvalidPopupActivity.class, startedBy(upnp).getClass());
        assertEquals(1, standIn.systemLog().split("mesh.upnp.enabled.get", -1).length - 1);
    }
}
