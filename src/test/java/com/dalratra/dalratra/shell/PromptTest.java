/*
 * Drives the app's screens under Robolectric and checks which prompt appears when the server
 * answers with a given error code, or when the router reports a given API version, and what that
 * prompt's button does next. checkAnswering signs in, brings the about screen to the front and
 * makes its version check fail with one code. Each error-code test therefore only names the code,
 * the dialog text and the expected outcome. homeOnRouterApi instead writes standIn's node and
 * router state before sign-in and the start of the home screen, so that state must be in place
 * first.
 */
package com.dalratra.dalratra.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalratra.dalratra.activity.AboutActivity;
import com.dalratra.dalratra.activity.FirmwareUpgradeActivity;
import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.activity.InitialActivity;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.store.AccountManager;
import com.laki.wifi.R;

import org.junit.Test;

/** Prompts the servers drive: error codes on any call, and the router's X-Dalratra-API-Version header. */
public class PromptTest extends ShellTestCase {

    /** The about screen of the signed-in owner whose update check the cloud answers with this error code. */
    private AboutActivity checkAnswering(int code) {
        signIn();
        AboutActivity about = start(AboutActivity.class);
        focus(about);
        // The failure is armed only after the screen has started and has focus, so the click below
        // is what triggers the refused check.
        standIn.failNext("apk.latest_version.get", 400, code);
        click(about, R.id.layout_version_update);
        return about;
    }

    @Test
    public void aMeshNoLongerBoundBlocksUntilTheUserReturnsToTheEntryScreen() {
        AboutActivity about = checkAnswering(300501);
        // dialogShowing returns the dialog that carries this text, and this one is confirmed
        // through its text_positive view.
        dialogShowing(about.getString(R.string.trans0268)).findViewById(R.id.text_positive).performClick();
        // Confirming leads back to InitialActivity, finishes the about screen and removes the
        // router account from the local store.
        assertEquals(InitialActivity.class.getName(), started(about));
        assertTrue(about.isFinishing());
        assertTrue(!AccountManager.Companion.getLocalStore().hasRouterAccount(about));
    }

    @Test
    public void anOutdatedAppIsSentToTheStore() {
        AboutActivity about = checkAnswering(300602);
        dialogShowing(about.getString(R.string.trans0380)).findViewById(R.id.text_positive).performClick();
        // The button press starts an intent whose data string must be the store page for the app's
        // package.
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.laki.wifi", store.getDataString());
    }

    @Test
    public void outdatedFirmwareLeadsToTheUpgradeScreen() {
        AboutActivity about = checkAnswering(300603);
        // Unlike the two prompts above, this dialog confirms through btn_confirm rather than
        // text_positive.
        dialogShowing(about.getString(R.string.trans0124)).findViewById(R.id.btn_confirm).performClick();
        assertEquals(FirmwareUpgradeActivity.class.getName(), started(about));
        assertTrue(about.isFinishing());
    }

    @Test
    public void aCallRefusedInBridgeModeWarnsAndStoresTheMode() {
        AboutActivity about = checkAnswering(200202);
        // No button is pressed here, so the work mode is expected to be stored as bridge from the
        // refused call alone.
        dialogShowing(about.getString(R.string.trans0583));
        assertEquals("bridge", UtilsManager.Companion.getInstance(about).getWorkMode());
    }

    @Test
    public void anUpgradingRouterSendsTheUserHome() {
        AboutActivity about = checkAnswering(600402);
        // No dialog is answered for this code; the test waits until the screen finishes by itself
        // and then expects HomeActivity to have been started.
        waitFor(about::isFinishing);
        assertEquals(HomeActivity.class.getName(), started(about));
    }

    /**
     * The home screen on the gateway's LAN, in front or still covered, with the router speaking this
     * API version (its firmware current).
     */
    private HomeActivity homeOnRouterApi(int version, boolean inFront) {
        // The first node's current firmware version is set before sign-in, so the only thing that
        // varies between callers is the router's api_version.
        standIn.state("nodes").getAsJsonArray("list").get(0).getAsJsonObject().getAsJsonObject("version").addProperty("current", "1.1.0");
        standIn.state("router").addProperty("api_version", version);
        signIn();
        wifi(true);
        routerSignIn();
        HomeActivity home = start(HomeActivity.class);
        if (inFront) {
            focus(home);
        }
        // later(200) runs before returning, so every caller gets a home screen that has had that
        // interval to load.
        later(200);
        return home;
    }

    @Test
    public void aRouterOnANewerApiAsksForAnAppUpdate() {
        // Version 5 brings up the trans0380 prompt, the same one that error 300602 uses to send
        // the user to the store; version 3 brings up trans0124, which leads to the upgrade screen.
        HomeActivity home = homeOnRouterApi(5, true);
        dialogShowing(home.getString(R.string.trans0380));
    }

    @Test
    public void anUpdateAskedForWhileHomeIsCoveredIsShownWhenItComesToTheFront() {
        HomeActivity home = homeOnRouterApi(5, false);
        // Waiting for the "Nodes (2)" text shows that the router data loaded while home was
        // covered; the prompt is checked only after focus.
        waitFor(() -> texts(home).contains("Nodes (2)"));
        focus(home);
        dialogShowing(home.getString(R.string.trans0380));
    }

    @Test
    public void aRouterOnAnOlderApiAsksForAFirmwareUpgrade() {
        HomeActivity home = homeOnRouterApi(3, true);
        dialogShowing(home.getString(R.string.trans0124)).findViewById(R.id.btn_confirm).performClick();
        assertEquals(FirmwareUpgradeActivity.class.getName(), started(home));
    }
}
