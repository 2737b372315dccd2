/*
 * Tests binding a router to the signed-in account and logging into it. standIn's mesh state holds
 * the owner: removing it makes the router bindable, and keeping it makes the bind refused. A
 * successful bind or login must land on Home and leave the admin password stored encrypted under
 * the GATEWAY preference, which storedAdminPassword reads back. Unbinding removes the owner and
 * leads either to the initial screen or, when a second owned mesh is left, to a Home for that
 * mesh.
 */
package com.dalratra.dalratra.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.dalratra.dalratra.activity.AddRouterStepTwoActivity;
import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.activity.InitialActivity;
import com.dalratra.dalratra.activity.RecheckRouterAdministratorPasswordActivity;
import com.dalratra.dalratra.store.AccountManager;
import com.dalratra.dalratra.util.AesCipher;
import com.dalratra.dalratra.util.PrefsStore;
import com.laki.wifi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Binding a configured router, the router's admin login, unbinding. */
public class BindRouterTest extends SetupTestCase {

    private static String storedAdminPassword() {
        // The preference holds the password encrypted, so it is decrypted with AesCipher, with
        // null as the first argument, before it is compared.
        return AesCipher.INSTANCE.decrypt(null, PrefsStore.INSTANCE.getString(GATEWAY));
    }

    @Test
    public void ownerBindsARouterThatIsAlreadySetUp() {
        // With no owner the mesh can be bound, and after binding standIn must record the signed-in
        // user u1 as its owner.
        standIn.state("mesh").remove("owner");
        signIn();
        Activity stepTwo = start(AddRouterStepTwoActivity.class);
        click(stepTwo, R.id.text_done);
        Activity bind = await(stepTwo, 0);
        assertEquals("ACME-0001", text(bind, R.id.textview_connect_dalratra));
        // The bind button stays disabled until an admin password is typed.
        assertFalse(bind.findViewById(R.id.text_bind).isEnabled());
        type(bind, R.id.edit_text_admin_password, "admin1234");
        click(bind, R.id.text_bind);
        assertEquals(HomeActivity.class, await(bind, 0).getClass());
        assertEquals("u1", standIn.state("mesh").get("owner").getAsString());
        // Reading back the stored password shows that the bind saved the typed one.
        assertEquals("admin1234", storedAdminPassword());
    }

    @Test
    public void aRouterBoundToAnAccountIsRefused() {
        // standIn's mesh keeps its owner here, so the app must show the trans0078 warning dialog
        // and open no screen.
        signIn();
        Activity stepTwo = start(AddRouterStepTwoActivity.class);
        click(stepTwo, R.id.text_done);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(warning.getWindow().getDecorView()).contains(stepTwo.getString(R.string.trans0078)));
        assertNull(shadowOf(stepTwo).getNextStartedActivity());
    }

    @Test
    public void ownerLogsInToTheRouterWithItsAdminPassword() {
        signIn();
        Activity login = start(RecheckRouterAdministratorPasswordActivity.class);
        assertFalse(login.findViewById(R.id.text_login).isEnabled());
        type(login, R.id.edit_text_admin_password, "admin1234");
        click(login, R.id.text_login);
        assertEquals(HomeActivity.class, await(login, 0).getClass());
        // A successful login leaves a non-empty router session in the local store.
        assertFalse(AccountManager.Companion.getLocalStore().getRouterSession(login).isEmpty());
        assertEquals("admin1234", storedAdminPassword());
    }

    @Test
    public void aWrongAdminPasswordIsRefused() {
        signIn();
        Activity login = start(RecheckRouterAdministratorPasswordActivity.class);
        type(login, R.id.edit_text_admin_password, "wrongpass1");
        click(login, R.id.text_login);
        // A wrong password gives the trans0224 toast, opens no screen and leaves the router
        // session empty.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.trans0224), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(AccountManager.Companion.getLocalStore().getRouterSession(login).isEmpty());
    }

    @Test
    public void ownerUnbindsHisOnlyRouterAndStartsOver() {
        signIn();
        // routerLogin consumes the Home screen its own login opened, so only screens started from
        // this Home are seen later.
        routerLogin();
        Activity home = start(HomeActivity.class);
        click(home, R.id.layout_setting);
        click(home, R.id.layout_unbind_router);
        // The confirm dialog's positive button starts the unbind.
        ShadowDialog.getLatestDialog().findViewById(R.id.text_positive).performClick();
        // The unbind clears the owner in standIn; with no mesh left, the app then starts
        // InitialActivity.
        waitFor(() -> !standIn.state("mesh").has("owner"));
        waitFor(() -> {
            // getNextStartedActivity consumes each intent it returns, so every round drops any
            // other screen started before InitialActivity.
            Intent started = shadowOf(home).getNextStartedActivity();
            return started != null && started.getComponent().getClassName().equals(InitialActivity.class.getName());
        });
    }

    /** With a second mesh left, Home shows it through the cloud: its gateway is not on this LAN. */
    @Test
    public void ownerUnbindsOneOfTwoMeshesAndHomeShowsTheOther() {
        // The first entry of standIn's meshes list gets owner u1, so the account still owns a mesh
        // after the unbind.
        standIn.state("meshes").getAsJsonArray("list").get(0).getAsJsonObject().addProperty("owner", "u1");
        signIn();
        routerLogin();
        // The phone is put on the gateway's Wi-Fi, and after one second of timers Home must list
        // its two nodes.
        wifi(true);
        Activity home = start(HomeActivity.class);
        idleFor(1);
        waitFor(() -> visibleTexts(home.getWindow().getDecorView()).contains("Nodes (2)"));
        click(home, R.id.layout_setting);
        click(home, R.id.layout_unbind_router);
        ShadowDialog.getLatestDialog().findViewById(R.id.text_positive).performClick();
        // Unbinding while a mesh is left starts a new Home instead of InitialActivity.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);

        Activity other = next(home);
        assertEquals(HomeActivity.class, other.getClass());
        idleFor(1);
        // The new Home shows the text Cabin, and the account session stays signed in.
        waitFor(() -> visibleTexts(other.getWindow().getDecorView()).contains("Cabin"));
        assertTrue(AccountManager.Companion.getAccountSession().isLoggedIn());
    }
}
