/*
 * Runs sign-up as a chain of fragments in one container: account entry, then PIN, then password.
 * The fragments report back through SettingsCallback: onSelect shows the PIN fragment, onUpdate
 * shows the password fragment with the PIN and its signature, and onSubmit sends the register
 * request. On success it stores the account's contact fields, resets mesh state and restarts at
 * InitialActivity. Back jumps straight to the first fragment rather than stepping back one at a
 * time.
 */
package com.dalratra.dalratra.activity;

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
import com.dalratra.dalratra.net.DefaultVolleyListener;
import com.dalratra.dalratra.net.GsonObjectRequest;
import com.dalratra.dalratra.prefs.AccountStorage;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.store.AccountManager;
import com.dalratra.dalratra.util.NetworkUtils2;

import java.util.Arrays;
import java.util.List;

public final class RegisterActivity extends TitleBarActivity implements SettingsCallback {
    /**
     * Fragment shown last; it is hidden when the next one is added, so only one is visible at a
     * time.
     */
    private BaseFragment currentFragment;
    /**
     * Non-null while a register call is in flight; it blocks duplicate submits, cleanup clears it
     * and onDestroy cancels it.
     */
    private GsonObjectRequest<?> pendingRequest;

    /**
     * RESULT_OK is set before finishing so the caller sees success, and the flags from
     * setNewTaskFlags are applied before InitialActivity is launched.
     */
    private void goToInitial() {
        setResult(RESULT_OK);

        Intent intent = new Intent(RegisterActivity.this, InitialActivity.class);
        NetworkUtils2.INSTANCE.setNewTaskFlags(intent);
        startActivity(intent);

        finish();
    }

    /**
     * Every fragment gets "extraActivityType" set to "register" in its arguments. Fragments are
     * added rather than replaced and each goes on the back stack under its class name, which
     * onBackPressed relies on. commitAllowingStateLoss lets the commit run even after state has
     * been saved.
     */
    private void showFragment(BaseFragment fragment, Bundle bundle) {
        bundle.putString("extraActivityType", "register");
        fragment.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }

        transaction.add(R.id.layout_fragment, fragment);
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commitAllowingStateLoss();
        currentFragment = fragment;
    }

    private void registerAccount(String accountType, String account, String newPassword, String authCode, String authSignature) {
        // A second submit while a request is pending is ignored, with no feedback.
        if (pendingRequest != null) return;

        showLoadingPopup(getContentContainer());
        pendingRequest = AccountManager.Companion.getInstance()
                .register(accountType, account, newPassword, authCode, authSignature,
                        new DefaultVolleyListener<String>(this) {
                            @Override
                            public void onSuccess(String response) {
                                if (pendingRequest != null) {
                                    pendingRequest.setSession(RegisterActivity.this);
                                }
                                UtilsManager.Companion.getInstance(RegisterActivity.this).resetMeshState();
                                AccountStorage storage = AccountStorage.Companion.getInstance(RegisterActivity.this, null);
                                // A mobile account must look like "code-number"; for example,
                                // "44-7000" stores "+44" and "7000". The account must contain a
                                // '-', because list.get(1) needs a second part. Any other account
                                // type is stored as the email, with the phone fields blanked.
                                if ("mobile".equals(accountType)) {
                                    List<String> list = Arrays.asList(account.split("-", -1));
                                    storage.putString("keyCountryCode", "+" + list.get(0));
                                    storage.putString("keyPhoneNumber", list.get(1));
                                    storage.putString("keyEmail", "");
                                } else {
                                    storage.putString("keyEmail", account);
                                    storage.putString("keyCountryCode", "");
                                    storage.putString("keyPhoneNumber", "");
                                }
                                goToInitial();
                            }

                            @Override
                            public void cleanup() {
                                // Runs after the request ends; it clears the guard and dismisses
                                // the loading popup shown before the request.
                                pendingRequest = null;
                                RegisterActivity.this.dismissPopup();
                            }
                        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // The help icon on the right of the title bar goes to onRightClick, which opens
        // FeedbackActivity.
        setRightTextWithIcon(null, R.drawable.ic_help);

        showFragment(new AccountInputFragment(), new Bundle());
    }

    @Override
    protected void onRightClick() {
        super.onRightClick();

        Intent intent = new Intent(this, FeedbackActivity.class);
        // SINGLE_TOP reuses the feedback screen if it is already on top instead of stacking
        // another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    protected void onHomeClick() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // With more than one back stack entry, all but the first are popped at once, returning to
        // the account fragment, and the remaining fragment becomes currentFragment. With one entry
        // or none, the activity finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            while (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStackImmediate();
            }
            Fragment fragment = getSupportFragmentManager().getFragments().get(0);
            currentFragment = fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        pendingRequest = null;
    }

    @Override
    public void onSubmit(String accountType, String account, String pin, String sign, String password) {
        registerAccount(accountType, account, password, pin, sign);
    }

    @Override
    public void onSelect(String  accountType, String account) {
        Bundle bundle = new Bundle();
        bundle.putString("extraAccountName", account);
        bundle.putString("extraAccountType", accountType);
        showFragment(new PinInputFragment(), bundle);
    }

    @Override
    public void onRemove(String accountType) {

    }

    @Override
    public void onUpdate(String accountType, String account, String authCode, String authSignature) {
        Bundle bundle = new Bundle();
        bundle.putString("extraAccountName", account);
        bundle.putString("extraAccountType", accountType);
        bundle.putString("extraPin", authCode);
        bundle.putString("extraPinSign", authSignature);
        showFragment(new PasswordInputFragment(), bundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes only to the last fragment in the manager's list, which is the one added
        // most recently.
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (!list.isEmpty()) {
            list.get(list.size() - 1).onActivityResult(requestCode, resultCode, data);
        }
    }
}
