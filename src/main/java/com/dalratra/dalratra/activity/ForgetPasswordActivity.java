/*
 * Runs a password reset in three stacked fragment steps: account entry, PIN entry, then
 * new-password entry, all in one container. The fragments report back through the SettingsCallback
 * methods. onSelect opens the PIN step, onUpdate opens the password step with the PIN and sign,
 * and onSubmit sends the reset to Server. currentFragment tracks the visible step so showFragment
 * can hide it. pendingRequest holds the in-flight call so a second submit is dropped and onDestroy
 * can cancel it. On success the account is written to AccountStorage and the activity ends with
 * RESULT_OK.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.laki.wifi.R;
import com.dalratra.dalratra.fragment.AccountInputFragment;
import com.dalratra.dalratra.fragment.BaseFragment;
import com.dalratra.dalratra.fragment.PasswordInputFragment;
import com.dalratra.dalratra.fragment.PinInputFragment;
import com.dalratra.dalratra.listener.SettingsCallback;
import com.dalratra.dalratra.prefs.AccountStorage;
import com.dalratra.dalratra.net.DefaultVolleyListener;
import com.dalratra.dalratra.net.GsonObjectRequest;
import com.dalratra.dalratra.net.Server;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.List;

public final class ForgetPasswordActivity extends TitleBarActivity implements SettingsCallback {

    /**
     * Last fragment shown. showFragment hides it before adding the next one, and onBackPressed
     * resets it to the first fragment.
     */
    private BaseFragment currentFragment;

    /**
     * Non-null only while a reset call is outstanding. The listener's cleanup and onDestroy set it
     * back to null.
     */
    private GsonObjectRequest<?> pendingRequest;

    /**
     * RESULT_OK tells the launching screen the reset worked. finish() only schedules closing, so
     * the caller's remaining code still runs.
     */
    private final void finishWithSuccess() {
        setResult(Activity.RESULT_OK);
        String string = getString(R.string.trans0040);
        Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.trans0040)");
        showToast(string);
        finish();
    }

    /**
     * Ignores a submit while a call is pending, so repeated taps send one request. Note the
     * parameter order: password comes before pin.
     */
    private final void resetPassword(final String accountType, final String accountName, String password, String pin, String sign) {
        if (pendingRequest != null) {
            return;
        }
        // The popup stays up until cleanup dismisses it.
        showLoadingPopup(getContentContainer());
        Server.Companion companion = Server.Companion;
        pendingRequest = (GsonObjectRequest<?>) companion.getInstance().userPasswordReset(accountType, accountName, password, pin, sign, new DefaultVolleyListener<String>(this, false) {

            @Override
            public void onSuccess(String str) {
                Intrinsics.checkNotNullParameter(str, "response");
                // Runs before the storage writes below; they still execute because finish() does
                // not return from this method.
                finishWithSuccess();
                AccountStorage accountStorageInstance = AccountStorage.Companion.getInstance(ForgetPasswordActivity.this, null);
                if (Intrinsics.areEqual(accountType, "mobile")) {
                    // Phone accounts are stored as "<country code>-<number>"
                    List<String> split = StringsKt.split(accountName, new String[]{"-"}, false, 0);
                    accountStorageInstance.put("keyCountryCode", "+" + split.get(0));
                    accountStorageInstance.put("keyPhoneNumber", split.get(1));
                    // Clears the email so only the phone login stays stored.
                    accountStorageInstance.put("keyEmail", "");
                    return;
                }
                // The email branch clears both phone fields, the mirror of the mobile branch.
                accountStorageInstance.put("keyEmail", accountName);
                accountStorageInstance.put("keyCountryCode", "");
                accountStorageInstance.put("keyPhoneNumber", "");
            }

            @Override
            public void cleanup() {
                // Clearing the field lets resetPassword accept another submit after this call
                // completes.
                pendingRequest = null;
                ForgetPasswordActivity.this.dismissPopup();
            }
        });
    }

    @Override
    protected void onRightClick() {
        super.onRightClick();
        Intent intent = new Intent(this, FeedbackActivity.class);
        // SINGLE_TOP reuses a FeedbackActivity already on top instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    protected void onHomeClick() {
        // The home button unwinds the same way as back.
        onBackPressed();
    }

    @Override
    public void onSubmit(String accountType, String account, String pin, String sign, String password) {
        Intrinsics.checkNotNullParameter(accountType, "accountType");
        Intrinsics.checkNotNullParameter(account, "account");
        Intrinsics.checkNotNullParameter(pin, "pin");
        Intrinsics.checkNotNullParameter(sign, "sign");
        Intrinsics.checkNotNullParameter(password, "password");
        // Maps the callback's argument order onto resetPassword's (password, pin, sign).
        resetPassword(accountType, account, password, pin, sign);
    }

    @Override
    public void onSelect(String accountType, String account) {
        Intrinsics.checkNotNullParameter(accountType, "accountType");
        Intrinsics.checkNotNullParameter(account, "account");
        Bundle bundle = new Bundle();
        bundle.putString("extraAccountName", account);
        bundle.putString("extraAccountType", accountType);
        // The chosen account carries forward so the PIN step knows where to send the code.
        showFragment(new PinInputFragment(), bundle);
    }

    @Override
    public void onUpdate(String accountType, String account, String pin, String sign) {
        Intrinsics.checkNotNullParameter(accountType, "accountType");
        Intrinsics.checkNotNullParameter(account, "account");
        Intrinsics.checkNotNullParameter(pin, "pin");
        Intrinsics.checkNotNullParameter(sign, "sign");
        Bundle bundle = new Bundle();
        bundle.putString("extraAccountName", account);
        bundle.putString("extraAccountType", accountType);
        bundle.putString("extraPin", pin);
        bundle.putString("extraPinSign", sign);
        // PIN and sign are passed on so the password step can submit them with the new password
        // through onSubmit.
        showFragment(new PasswordInputFragment(), bundle);
    }

    @Override
    public void onRemove(String accountType) {
        // Nothing to remove in this flow; only the null check runs.
        Intrinsics.checkNotNullParameter(accountType, "accountType");
    }

    // Adds the fragment over the current one, hiding the current one, and records it in the back stack
    private final void showFragment(BaseFragment baseFragment, Bundle bundle) {
        // Every step is tagged as part of the reset flow.
        bundle.putString("extraActivityType", "reset_password");
        baseFragment.setArguments(bundle);
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        Intrinsics.checkNotNullExpressionValue(beginTransaction, "supportFragmentManager.beginTransaction()");
        beginTransaction.add(R.id.layout_fragment, baseFragment);
        BaseFragment baseFragment2 = currentFragment;
        if (baseFragment2 != null) {
            beginTransaction.hide(baseFragment2);
        }
        // Back-stack entries are named by fragment class, one entry per step shown.
        beginTransaction.addToBackStack(baseFragment.getClass().getName());
        beginTransaction.commit();
        currentFragment = baseFragment;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_forget_password);
        setRightTextWithIcon(null, R.drawable.ic_help);
        String stringExtra = getIntent().getStringExtra("extraAccountName");
        Bundle bundle2 = new Bundle();
        bundle2.putString("extraAccountType", Intrinsics.areEqual(stringExtra == null ? null : Boolean.valueOf(StringsKt.contains((CharSequence) stringExtra, (CharSequence) "-", false)), Boolean.TRUE) ? "mobile" : "email");
        bundle2.putString("extraAccountName", stringExtra);
        showFragment(new AccountInputFragment(), bundle2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        Intrinsics.checkNotNullExpressionValue(fragments, "supportFragmentManager.fragments");
        if (!fragments.isEmpty()) {
            // Forwards the result to the last fragment in the manager's list, the most recently
            // added step.
            fragments.get(fragments.size() - 1).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns straight to the account step by popping every entry but the first, not just
        // one step. With only the account step left, the activity finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            while (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStackImmediate();
            }
            Fragment fragment = getSupportFragmentManager().getFragments().get(0);
            // The first fragment is the one added in onCreate, so it becomes current again.
            currentFragment = fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
            return;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GsonObjectRequest<?> gsonObjectRequest = pendingRequest;
        if (gsonObjectRequest != null) {
            // Cancels any in-flight reset when the screen is destroyed.
            gsonObjectRequest.cancel();
        }
        pendingRequest = null;
    }
}
