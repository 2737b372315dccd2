/*
 * Each login path starts at the login screen and ends with a logged-in session and, for a new
 * user, a record in standIn. Choosing another login type goes through a type screen, and its
 * result is delivered with back after settle lets the tap finish. The Facebook and Google SDK
 * screens are never run: the test reads the intent the app started and answers it with
 * receiveResult, building the result the app expects. Choosing a calling code follows the same
 * result round trip through the country list.
 */
package com.dalratra.dalratra.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.activity.LoginActivity;
import com.dalratra.dalratra.activity.LoginRegisterActivity;
import com.dalratra.dalratra.adapter.TextListAdapter;
import com.dalratra.dalratra.store.AccountManager;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonObject;
import com.laki.wifi.R;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Log in with email or mobile, with Facebook or Google, pick a calling code. */
public class LoginTest extends AccountTestCase {

    /** Lets the tapped choice's click animation run to its end. */
    private static void settle() {
        // Moves the main looper clock on by one second; the tests call this between the tap and
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static boolean loggedIn() {
        return AccountManager.Companion.getAccountSession().isLoggedIn();
    }

    @Test
    public void ownerLogsInWithEmailAndPassword() {
        Activity entry = start(LoginRegisterActivity.class);
        click(entry, R.id.text_login);
        Activity login = nextForResult(entry);
        type(login, R.id.edit_email, OWNER);
        type(login, R.id.edit_password, OWNER_PASSWORD);
        click(login, R.id.text_login);
        // The login screen finishes once standIn accepts the credentials.
        waitFor(login::isFinishing);

        assertTrue(loggedIn());
        // back delivers the login result to the entry screen, which then starts Home.
        assertEquals(HomeActivity.class, next(back(login)).getClass());
    }

    @Test
    public void loginRefusesABadEmailAndAnEmptyPassword() {
        Activity login = start(LoginActivity.class);
        // An address without @ is refused with a toast before any request is made, so no wait is
        // needed.
        type(login, R.id.edit_email, "owner.example.com");
        type(login, R.id.edit_password, OWNER_PASSWORD);
        click(login, R.id.text_login);
        assertEquals(login.getString(R.string.trans0805), ShadowToast.getTextOfLatestToast());

        type(login, R.id.edit_email, OWNER);
        type(login, R.id.edit_password, "");
        // With an empty password the button is disabled, so the keyboard's Done action is used to
        // try anyway.
        assertFalse(login.findViewById(R.id.text_login).isEnabled());
        ((EditText) login.findViewById(R.id.edit_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(login.getString(R.string.trans0224), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aTypedEmailIsCompletedWithAMailDomain() {
        Activity login = start(LoginActivity.class);
        login.findViewById(R.id.edit_email).requestFocus();
        type(login, R.id.edit_email, "owner@g");
        PopupWindow hints = shadowOf(login.getApplication()).getLatestPopupWindow();
        assertTrue(hints.isShowing());
        RecyclerView domains = hints.getContentView().findViewById(R.id.recycler_view);
        // The list follows the part typed after the @: with only "g" typed, a single completion is
        // left.
        assertEquals(List.of("owner@gmail.com"), ((TextListAdapter) domains.getAdapter()).getCurrentList());
    }

    @Test
    public void aWrongPasswordIsRefusedByTheCloud() {
        Activity login = start(LoginActivity.class);
        type(login, R.id.edit_email, OWNER);
        type(login, R.id.edit_password, "not-the-password");
        click(login, R.id.text_login);
        // The refusal comes from standIn, so the test waits for the toast.
        waitFor(() -> ShadowToast.shownToastCount() == 1);

        assertEquals(login.getString(R.string.trans0224), ShadowToast.getTextOfLatestToast());
        // Neither logged in nor finished: the screen stays open for another try.
        assertFalse(loggedIn() || login.isFinishing());
    }

    /** The Facebook SDK's login screen is not run; its result is handed back as it would. */
    @Test
    public void userLogsInWithFacebook() throws Exception {
        Activity login = start(LoginActivity.class);
        click(login, R.id.text_other_account);
        Activity types = nextForResult(login);
        click(types, R.id.image_facebook);
        settle();
        back(types);

        // The intent the app started for the SDK's login screen; its extras carry the SDK's own
        // request object.
        Intent sdk = shadowOf(login).peekNextStartedActivity();
        Parcelable request = sdk.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // A token valid for one hour for the user fb-user, as the SDK would return it after a web
        // login.
        AccessToken token = new AccessToken("fb-token", login.getString(R.string.facebook_app_id), "fb-user",
                Collections.singleton("public_profile"), null, null, AccessTokenSource.WEB_VIEW,
                new Date(System.currentTimeMillis() + 3600_000), null, null);
        // The SDK's result factory is not public, so it is looked up by name, keyed by the
        // request's own class, and made accessible.
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        // Answers the SDK start with RESULT_OK and puts the result under the key the SDK reads
        // back.
        shadowOf(login).receiveResult(sdk, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token)));
        waitFor(login::isFinishing);

        assertTrue(loggedIn());
        // Index 1 is the user the Facebook login created, after the owner at index 0.
        assertEquals("fb-user", standIn.state("users").getAsJsonArray("list").get(1).getAsJsonObject()
                .get("_facebook").getAsString());
    }

    /** The phone has Play services; the SDK's sign-in screen is not run, its signed-in account is handed back. */
    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void userLogsInWithGoogle() {
        Activity login = start(LoginActivity.class);
        click(login, R.id.text_other_account);
        Activity types = nextForResult(login);
        click(types, R.id.image_google);
        settle();
        back(types);

        Intent sdk = shadowOf(login).peekNextStartedActivity();
        // The start of the sign-in hub shows that the app took the Play services route the shadow
        // allows.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", sdk.getComponent().getClassName());
        // The expiry is given in seconds, one hour from now; g-user is the value later found in
        // standIn's _google field.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("g-user", "g-id-token", "owner@gmail.com", null, null, null,
                null, System.currentTimeMillis() / 1000 + 3600, "g-user", Collections.emptySet());
        // The account is handed back under the extra name the sign-in client reads.
        shadowOf(login).receiveResult(sdk, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        waitFor(login::isFinishing);

        assertTrue(loggedIn());
        assertEquals("g-user", standIn.state("users").getAsJsonArray("list").get(1).getAsJsonObject()
                .get("_google").getAsString());
    }

    /** On the mobile login, the picked calling code is read back into the phone field. */
    @Test
    public void userPicksACallingCodeAndLogsInWithMobile() {
        JsonObject owner = standIn.state("users").getAsJsonArray("list").get(0).getAsJsonObject();
        // The stored mobile joins the calling code and the number with a dash, so the login below
        // must send both to match it.
        owner.addProperty("mobile", "61-400900123");
        Activity login = start(LoginActivity.class);
        click(login, R.id.text_other_account);
        Activity types = nextForResult(login);
        click(types, R.id.text_mobile);
        settle();
        back(types);

        click(login, R.id.text_country_code);
        Activity countries = nextForResult(login);
        // The second row is picked; the assertion after back shows that it carries +61.
        shadowOf((ListView) countries.findViewById(R.id.list_countries)).performItemClick(1);
        back(countries);
        assertEquals("+61", ((TextView) login.findViewById(R.id.text_country_code)).getText().toString());

        // Only the national number is typed; the calling code comes from the pick.
        type(login, R.id.edit_mobile, "400900123");
        type(login, R.id.edit_password, OWNER_PASSWORD);
        click(login, R.id.text_login);
        waitFor(login::isFinishing);
        assertTrue(loggedIn());
    }
}
