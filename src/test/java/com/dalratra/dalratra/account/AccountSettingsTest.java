/*
 * Each test signs the owner in, walks one account screen with the shared click, type and next
 * helpers, and checks both the screen and the state standIn stored. Screens that answer with a
 * result are entered through nextForResult and left through back, so the caller handles the result
 * as it would on a phone. Steps that need a reply from standIn poll with waitFor before asserting.
 * Failures are set up with failNext just before the action they should hit.
 */
package com.dalratra.dalratra.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dalratra.dalratra.activity.DeleteUserAccountActivity;
import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.activity.LoginRegisterActivity;
import com.dalratra.dalratra.activity.SetNewLoginPasswordActivity;
import com.dalratra.dalratra.activity.UpdateUserAccountActivity;
import com.dalratra.dalratra.activity.UserAccountManagerActivity;
import com.dalratra.dalratra.activity.VerifyCurrentLoginPasswordActivity;
import com.dalratra.dalratra.store.AccountManager;
import com.google.gson.JsonObject;
import com.laki.wifi.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Change the login password, change the bound email, delete the account, log out. */
public class AccountSettingsTest extends AccountTestCase {

    /**
     * The owner is the first entry in standIn's user list; the tests read its fields to see what
     * the cloud stored.
     */
    private JsonObject owner() {
        return standIn.state("users").getAsJsonArray("list").get(0).getAsJsonObject();
    }

    private static boolean loggedIn() {
        return AccountManager.Companion.getAccountSession().isLoggedIn();
    }

    /**
     * Clicks the positive button of the dialog shown last, so the step before this must have shown
     * one.
     */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.text_positive).performClick();
    }

    @Test
    public void ownerChangesTheLoginPassword() {
        signIn();
        Activity home = start(HomeActivity.class);
        click(home, R.id.layout_modify_password);
        Activity verify = next(home);
        type(verify, R.id.edit_text_password, OWNER_PASSWORD);
        click(verify, R.id.button_done);
        // The verify screen starts the next one only once its check is answered, so the test waits
        // for that start before taking it.
        waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null);
        Activity update = nextForResult(verify);
        type(update, R.id.edit_text_password, "newpass99");
        click(update, R.id.button_done);
        // The update screen finishes once the new password is stored; back later passes its result
        // on to verify.
        waitFor(update::isFinishing);

        assertEquals("newpass99", owner().get("_password").getAsString());
        // Handing the result back is what makes the verify screen finish as well.
        back(update);
        assertTrue(verify.isFinishing());
    }

    @Test
    public void aWrongCurrentPasswordAndAShortNewOneAreRefused() {
        signIn();
        Activity verify = start(VerifyCurrentLoginPasswordActivity.class);
        type(verify, R.id.edit_text_password, "not-the-password");
        click(verify, R.id.button_done);
        // One toast: the refusal of the wrong current password.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(verify.getString(R.string.trans0224), ShadowToast.getTextOfLatestToast());

        // Started directly with the extra that verify would pass, so the length check runs without
        // verifying first.
        Activity update = start(SetNewLoginPasswordActivity.class,
                new Intent(verify, SetNewLoginPasswordActivity.class).putExtra("extraPassword", OWNER_PASSWORD));
        type(update, R.id.edit_text_password, "short");
        click(update, R.id.button_done);
        // No wait here: the short password is refused before anything reaches standIn, and the
        // unchanged password below confirms it.
        assertEquals(update.getString(R.string.trans0118), ShadowToast.getTextOfLatestToast());
        assertEquals(OWNER_PASSWORD, owner().get("_password").getAsString());
    }

    @Test
    public void ownerChangesTheBoundEmail() {
        signIn();
        Activity home = start(HomeActivity.class);
        click(home, R.id.layout_self_center);
        Activity account = next(home);
        assertTrue(visibleTexts(account.getWindow().getDecorView()).containsAll(
                List.of(OWNER, account.getString(R.string.trans0820))));
        click(account, R.id.text_update_phone_number);
        Activity update = nextForResult(account);
        type(update, R.id.edit_email, "moved@example.com");
        click(update, R.id.btn_next);
        // standIn keeps the code it sent, and the test types it back as the user would from the
        // mail.
        waitFor(() -> standIn.lastCaptcha() != null);
        type(update, R.id.edit_text, standIn.lastCaptcha());
        // The account info view exists only after the code is accepted, so its appearance marks
        // the change as done.
        waitFor(() -> update.findViewById(R.id.text_account_info) != null);

        assertEquals("moved@example.com", owner().get("email").getAsString());
        assertEquals(update.getString(R.string.trans0852, "moved@example.com"),
                ((TextView) update.findViewById(R.id.text_account_info)).getText().toString());
        click(update, R.id.btn_complete);
        back(update);
        assertTrue(account.isFinishing());
    }

    @Test
    public void anEmailInUseIsRefused() {
        signIn();
        Activity update = start(UpdateUserAccountActivity.class);
        type(update, R.id.edit_email, OWNER);
        click(update, R.id.btn_next);
        // The error text is filled in only after standIn answers, so the test waits for a
        // non-empty text.
        waitFor(() -> ((TextView) update.findViewById(R.id.text_error)).length() > 0);
        assertEquals(update.getString(R.string.trans0856),
                ((TextView) update.findViewById(R.id.text_error)).getText().toString());
    }

    @Test
    public void ownerDeletesTheAccount() {
        signIn();
        Activity account = start(UserAccountManagerActivity.class);
        click(account, R.id.text_ab_right);
        Activity delete = next(account);
        click(delete, R.id.text_delete_account);
        confirm();
        waitFor(delete::isFinishing);

        // The owner was the only user, so the list is empty afterwards.
        assertEquals(0, standIn.state("users").getAsJsonArray("list").size());
        assertFalse(loggedIn());
        assertEquals(LoginRegisterActivity.class, next(delete).getClass());
    }

    @Test
    public void aFailedDeleteKeepsTheAccount() {
        signIn();
        // Makes the delete request fail at standIn, so the confirm below meets an error.
        standIn.failNext("user.delete", 500, 500);
        Activity delete = start(DeleteUserAccountActivity.class);
        click(delete, R.id.text_delete_account);
        confirm();
        waitFor(() -> ShadowToast.shownToastCount() == 1);

        // After the failure toast, the screen stays open and the session is kept.
        assertFalse(delete.isFinishing());
        assertTrue(loggedIn());
    }

    @Test
    public void ownerLogsOut() {
        signIn();
        Activity home = start(HomeActivity.class);
        click(home, R.id.text_logout);
        confirm();
        waitFor(home::isFinishing);

        assertFalse(loggedIn());
        assertEquals(LoginRegisterActivity.class, next(home).getClass());
    }
}
