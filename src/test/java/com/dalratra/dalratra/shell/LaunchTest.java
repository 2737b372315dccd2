/*
 * Covers what happens before the home screen: refusing the privacy terms, the first-run guide
 * pager and where the guide routes afterwards. guide() signs in and clears the shown mesh id, so
 * both the route and the id must come from the account. The "IsFirst" flag in "FirstTimeUsed"
 * decides whether the guide pages show, and the location permission is granted or denied before or
 * during the guide. Each test reads the activity the guide started from Robolectric's
 * started-activity queue.
 */
package com.dalratra.dalratra.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.dalratra.dalratra.activity.GuideActivity;
import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.activity.InitialActivity;
import com.dalratra.dalratra.activity.LoginRegisterActivity;
import com.dalratra.dalratra.activity.PrivacyPolicyHintActivity;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.PrefsStore;
import com.laki.wifi.R;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The privacy terms (agreeing: com.dalratra.dalratra.StartTest), the first-run guide and start routing. */
public class LaunchTest extends ShellTestCase {

    @Test
    @SuppressWarnings("removal")
    public void cancellingThePrivacyTermsStoresTheRefusalAndExits() {
        Activity privacy = start(PrivacyPolicyHintActivity.class);
        // It starts at -1 so that reading 0 afterwards proves checkExit saw an exit with status 0.
        int[] exit = {-1};
        // The security manager turns System.exit into an exception, keeping the test JVM alive.
        // checkPermission is left empty so every other check passes, including removing the
        // manager again.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit");
            }
            @Override public void checkPermission(Permission permission) { }
        });
        try {
            click(privacy, R.id.btn_cancel);
        } catch (SecurityException expected) {
            // System.exit stopped here rather than ending the test run
        } finally {
            // Removing it in finally keeps later tests free of the exit trap, even when the click
            // throws something else.
            System.setSecurityManager(null);
        }
        assertEquals(0, exit[0]);
        assertTrue(privacy.isFinishing());
        assertFalse(PrefsStore.INSTANCE.getBoolean("agree privacy"));
    }

    /** The guide after the privacy terms: the signed-in owner with no mesh stored yet. */
    private GuideActivity guide() {
        signIn();
        // An empty shown mesh id means the routing must find the mesh from the account, which the
        // last assert checks against MESH.
        UtilsManager.Companion.getInstance(appContext()).setShownMeshId("");
        return start(GuideActivity.class);
    }

    private static Application appContext() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void theFirstRunShowsTheGuideThenRoutesToTheAccountsMesh() {
        // Location is granted up front, so the guide is not held at a permission request.
        shadowOf(appContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GuideActivity guide = guide();
        ViewPager pages = guide.findViewById(R.id.pager_guide);
        assertEquals(4, pages.getAdapter().getCount());
        pages.setCurrentItem(3);
        idle();
        // The pager holds only some pages as children, and not by page index, so the finish button
        // is taken from whichever child shows it.
        for (int i = 0; i < pages.getChildCount(); i++) {
            View finish = pages.getChildAt(i).findViewById(R.id.text_guide_finish);
            if (finish.getVisibility() == View.VISIBLE) {
                finish.performClick();
            }
        }

        waitFor(guide::isFinishing);
        Intent home = shadowOf(guide).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // This is the same launcher-start extra that ProcessTest passes to get the silent update
        // check.
        assertTrue(home.getBooleanExtra("extraStartFromLauncher", false));
        assertEquals(MESH, UtilsManager.Companion.getInstance(guide).getShownMeshId());
    }

    @Test
    public void laterRunsSkipTheGuideAndADeniedLocationOnlyWarns() {
        // IsFirst set to false marks a later run, so the guide pages are skipped.
        appContext().getSharedPreferences("FirstTimeUsed", 0).edit().putBoolean("IsFirst", false).apply();
        GuideActivity guide = start(GuideActivity.class);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(guide).getLastRequestedPermission().requestedPermissions[0]);
        // This answers the screen's location request with a denial, as the system dialog would.
        guide.onRequestPermissionsResult(203, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});

        // The denial only raises a toast, and the guide still moves on: to the login screen, as no
        // one is signed in here.
        assertEquals(guide.getString(R.string.trans0347), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginRegisterActivity.class.getName(), started(guide));
    }

    @Test
    public void anAccountWithoutAMeshStartsTheSetup() {
        // Without an owner the signed-in account has no mesh, so the guide routes to the setup
        // screen.
        standIn.state("mesh").remove("owner");
        shadowOf(appContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        appContext().getSharedPreferences("FirstTimeUsed", 0).edit().putBoolean("IsFirst", false).apply();
        GuideActivity guide = guide();
        waitFor(guide::isFinishing);
        assertEquals(InitialActivity.class.getName(), started(guide));
    }
}
