/*
 * Registration and password reset run inside one activity whose steps are fragments: the account,
 * then the emailed or texted code, then the password. The helpers act on the step shown last and
 * idle after each input, so the next step is in place before the test looks. standIn records the
 * code it sends, and the tests type it back or embed it in an SMS. Records are checked by
 * searching standIn's user list for the account.
 */
package com.dalratra.dalratra.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalratra.dalratra.activity.ForgetPasswordActivity;
import com.dalratra.dalratra.activity.InitialActivity;
import com.dalratra.dalratra.activity.LoginActivity;
import com.dalratra.dalratra.activity.RegisterActivity;
import com.dalratra.dalratra.store.AccountManager;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.laki.wifi.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Register, reset a forgotten password, the SMS code read into the PIN. */
public class RegisterTest extends AccountTestCase {

    /** The view of the step shown last (the earlier steps stay, hidden). */
    private static View step(Activity activity) {
        // Keeps the last fragment that has a view; the result is null if none has one yet.
        View shown = null;
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            shown = fragment.getView() != null ? fragment.getView() : shown;
        }
        return shown;
    }

    private static void enter(Activity activity, int id, String text) {
        ((EditText) step(activity).findViewById(id)).setText(text);
        // Idles after each entry, so the step's reaction, such as enabling a button, has run
        // before the next check.
        idle();
    }

    private static void press(Activity activity, int id) {
        step(activity).findViewById(id).performClick();
        idle();
    }

    /**
     * Returns the first user whose field holds account, or null when none does; the tests use the
     * null to show that no record was made.
     */
    private JsonObject user(String field, String account) {
        for (JsonElement user : standIn.state("users").getAsJsonArray("list")) {
            JsonObject o = user.getAsJsonObject();
            if (o.has(field) && account.equals(o.get(field).getAsString())) {
                return o;
            }
        }
        return null;
    }

    /** Account, then the code the stand-in "sent", then the password. */
    private void passSteps(Activity activity, int accountField, String account, String password) {
        enter(activity, accountField, account);
        press(activity, R.id.btn_next);
        // Each wait stands for a reply from standIn: first the code being sent, then the code
        // being accepted.
        waitFor(() -> standIn.lastCaptcha() != null);
        enter(activity, R.id.edit_text, standIn.lastCaptcha());
        // The password step's complete button exists only after the code is accepted.
        waitFor(() -> step(activity).findViewById(R.id.btn_complete) != null);
        enter(activity, R.id.edit_password, password);
        press(activity, R.id.btn_complete);
    }

    private static void tickPrivacy(Activity activity) {
        ((CheckBox) step(activity).findViewById(R.id.checkbox_privacy_policy)).setChecked(true);
    }

    @Test
    public void newUserRegistersWithEmail() {
        Activity login = start(LoginActivity.class);
        click(login, R.id.text_register);
        Activity register = nextForResult(login);
        tickPrivacy(register);
        passSteps(register, R.id.edit_email, "new@example.com", "newpass1");
        waitFor(register::isFinishing);

        assertEquals("newpass1", user("email", "new@example.com").get("_password").getAsString());
        assertTrue(AccountManager.Companion.getAccountSession().isLoggedIn());
        assertEquals(InitialActivity.class, next(register).getClass());
    }

    @Test
    public void registerNeedsThePrivacyTickAndAValidEmail() {
        Activity register = start(RegisterActivity.class);
        enter(register, R.id.edit_email, "new.example.com");
        // Without the tick the next button stays disabled, even before the email is checked.
        assertFalse(step(register).findViewById(R.id.btn_next).isEnabled());

        tickPrivacy(register);
        // With the tick the button works, and the bad email is refused on the step itself with no
        // code sent.
        press(register, R.id.btn_next);
        assertEquals(register.getString(R.string.trans0617),
                ((TextView) step(register).findViewById(R.id.text_error)).getText().toString());
        assertNull(standIn.lastCaptcha());
    }

    @Test
    public void aWrongCodeBringsANewOneAndAShortPasswordIsRefused() {
        Activity register = start(RegisterActivity.class);
        tickPrivacy(register);
        enter(register, R.id.edit_email, "new@example.com");
        press(register, R.id.btn_next);
        waitFor(() -> standIn.lastCaptcha() != null);
        String first = standIn.lastCaptcha();
        // Any code but the one sent: "1111" when the sent code is "0000", otherwise "0000".
        enter(register, R.id.edit_text, first.equals("0000") ? "1111" : "0000");
        // A wrong code makes standIn send a new one, so waiting for a different code proves the
        // resend.
        waitFor(() -> !first.equals(standIn.lastCaptcha()));
        // The code field is cleared to take the new code.
        assertEquals("", ((TextView) step(register).findViewById(R.id.edit_text)).getText().toString());

        enter(register, R.id.edit_text, standIn.lastCaptcha());
        waitFor(() -> step(register).findViewById(R.id.btn_complete) != null);
        enter(register, R.id.edit_password, "short");
        press(register, R.id.btn_complete);
        // The short password is refused with a toast, and no user is created.
        assertEquals(register.getString(R.string.trans0118), ShadowToast.getTextOfLatestToast());
        assertNull(user("email", "new@example.com"));
    }

    @Test
    public void ownerResetsAForgottenPassword() {
        Activity login = start(LoginActivity.class);
        type(login, R.id.edit_email, OWNER);
        click(login, R.id.text_forget_password);
        Activity reset = nextForResult(login);
        // The reset runs the same steps as registration, using the owner's address.
        passSteps(reset, R.id.edit_email, OWNER, "another1");
        waitFor(reset::isFinishing);

        assertEquals("another1", user("email", OWNER).get("_password").getAsString());
        // Success is reported by a toast after the reset screen finishes.
        assertEquals(reset.getString(R.string.trans0040), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnknownAccountCannotBeReset() {
        Activity reset = start(ForgetPasswordActivity.class);
        enter(reset, R.id.edit_email, "nobody@example.com");
        press(reset, R.id.btn_next);
        waitFor(() -> ((TextView) step(reset).findViewById(R.id.text_error)).length() > 0);

        assertEquals(reset.getString(R.string.trans0836),
                ((TextView) step(reset).findViewById(R.id.text_error)).getText().toString());
        // The unknown account is refused before any code is sent.
        assertNull(standIn.lastCaptcha());
    }

    /** The SMS consent SDK's broadcast and its consent screen's result are supplied by the test. */
    @Test
    public void theSmsCodeIsReadIntoThePin() {
        Activity register = start(RegisterActivity.class);
        // Switches the first step to mobile entry, so the code goes out by SMS.
        press(register, R.id.text_type_change);
        tickPrivacy(register);
        enter(register, R.id.edit_mobile, "400900123");
        press(register, R.id.btn_next);
        waitFor(() -> standIn.lastCaptcha() != null);

        // The consent intent the app must start once the broadcast arrives; its action is checked
        // below.
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.USER_CONSENT");
        // Delivered as the SDK would deliver it, with a status and the consent intent as extras,
        // and with the SDK's send permission.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                        .putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", new Status(0))
                        .putExtra("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT", consent),
                "com.google.android.gms.auth.api.phone.permission.SEND");
        // Idling lets the receiver run and start the consent screen.
        idle();
        // Peeking the for-result start shows the consent screen was started for a result, which
        // receiveResult then answers.
        Intent shown = shadowOf(register).peekNextStartedActivityForResult().intent;
        assertEquals(consent.getAction(), shown.getAction());
        // The code sits inside other words, so the app has to pick it out of the message.
        shadowOf(register).receiveResult(shown, Activity.RESULT_OK, new Intent().putExtra(
                "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", "Your code is " + standIn.lastCaptcha()));
        // The password step appearing shows that the code was accepted without being typed.
        waitFor(() -> step(register).findViewById(R.id.btn_complete) != null);
    }
}
