/*
 * Walks the user through changing the account's mobile number or email in three steps, account
 * input, PIN and success, each a fragment stacked on the one before. The SettingsCallback methods
 * move the flow on: onSelect opens the PIN step and onUpdate sends the update request. On a
 * confirmed update the new value is written to AccountStorage, and to the account session when the
 * user is logged in. Back navigation returns to the first step or ends the activity, and onStop
 * cancels a pending request.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.laki.wifi.R;
import com.dalratra.dalratra.fragment.AccountInputFragment;
import com.dalratra.dalratra.fragment.BaseFragment;
import com.dalratra.dalratra.fragment.PinInputFragment;
import com.dalratra.dalratra.fragment.UpdateAccountSuccessFragment;
import com.dalratra.dalratra.listener.SettingsCallback;
import com.dalratra.dalratra.model.response.BoolStatusResponse;
import com.dalratra.dalratra.model.response.BooleanResponse;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.GsonObjectRequest;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.AccountStorage;
import com.dalratra.dalratra.store.AccountManager;
import com.dalratra.dalratra.store.AccountStore;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.List;

public final class UpdateUserAccountActivity extends TitleBarActivity implements SettingsCallback {

    /**
     * The fragment last added by replaceFragment, which is hidden when the next one is added.
     */
    private BaseFragment mCurrentFragment;
    /**
     * Allows at most one update request at a time; cleanup and onStop clear it.
     */
    private GsonObjectRequest<?> mRequest;

    /**
     * The new fragment is added rather than swapped in: the current one is only hidden. Each step
     * goes on the back stack under its class name, the same tag onBackPressed looks up. Every
     * fragment gets extraActivityType "update_account", and commitAllowingStateLoss lets this run
     * from a network callback after state has been saved.
     */
    private final void replaceFragment(BaseFragment fragment, Bundle bundle) {
        bundle.putString("extraActivityType", "update_account");
        fragment.setArguments(bundle);
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        Intrinsics.checkNotNullExpressionValue(transaction,
                "supportFragmentManager.beginTransaction()");
        transaction.add(R.id.layout_fragment, fragment, fragment.getClass().getName());
        if (this.mCurrentFragment != null) {
            transaction.hide(mCurrentFragment);
        }
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commitAllowingStateLoss();
        this.mCurrentFragment = fragment;
    }

    private final void requestAccountUpdate(final String accountType, final String accountInfo, String pin, String sign) {
        // A missing type, value or sign, or a request already pending, makes this call a no-op.
        if (accountType == null || accountInfo == null || sign == null) return;

        if (mRequest != null) return;

        showLoadingPopup(getContentContainer());
        mRequest = (GsonObjectRequest<?>) Server.Companion.getInstance().userAccountUpdate(accountType, accountInfo, pin, sign, new DefaultAuthVolleyListener<BooleanResponse>(this, false) {
                    @Override
                    public void onSuccess(final BooleanResponse response) {
                        Intrinsics.checkNotNullParameter(response, "response");
                        Boolean expected = Boolean.TRUE;
                        BoolStatusResponse statusResponse = response.getStatusResponse();
                        // Only an explicit true status counts. A missing or false status leaves
                        // the current step showing once the popup closes.
                        if (Intrinsics.areEqual(expected, statusResponse == null ? null : statusResponse.getStatus())) {
                            AccountStore accountStore = AccountManager.Companion.getAccountSession();
                            AccountStorage storage = AccountStorage.Companion.getInstance(UpdateUserAccountActivity.this, null);
                            if (Intrinsics.areEqual(accountType, "mobile")) {
                                // A mobile value must be a country code and a number joined by
                                // '-': "1-5550100" stores "+1" and "5550100". The email is cleared
                                // because one kind of account replaces the other.
                                List<String> split = StringsKt.split(accountInfo, new String[]{"-"}, false, 0);
                                storage.put("keyCountryCode", Intrinsics.stringPlus("+", split.get(0)));
                                storage.put("keyPhoneNumber", split.get(1));
                                storage.put("keyEmail", "");
                                if (accountStore.isLoggedIn()) {
                                    accountStore.setMobile(accountInfo);
                                }
                            } else {
                                // Any other type is treated as an email, and the phone fields are
                                // cleared.
                                storage.put("keyCountryCode", "");
                                storage.put("keyPhoneNumber", "");
                                storage.put("keyEmail", accountInfo);
                                if (accountStore.isLoggedIn()) {
                                    accountStore.setEmail(accountInfo);
                                }
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("extraAccountType", accountType);
                            bundle.putString("extraAccountName", accountInfo);
                            // The success step receives the account type and the new value.
                            replaceFragment(new UpdateAccountSuccessFragment(), bundle);
                        }

                    }

                    @Override
                    public void cleanup() {
                        // Releases the request slot so a later update can run, and closes the
                        // loading popup.
                        mRequest = null;
                        UpdateUserAccountActivity.this.dismissPopup();
                    }
                }
        );
    }

    @Override
    protected void onRightClick() {
        super.onRightClick();
        Intent intent = new Intent(this, FeedbackActivity.class);
        // SINGLE_TOP reuses a FeedbackActivity already at the top of the task instead of stacking
        // another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivity(intent);
    }

    @Override
    protected void onHomeClick() {
        // The toolbar home button follows the same step logic as the back key.
        this.onBackPressed();
    }

    @Override
    public void onSubmit(String accountType, String account, String pin, String sign, String password) {
        Intrinsics.checkNotNullParameter(accountType, "accountType");
        Intrinsics.checkNotNullParameter(account, "account");
        Intrinsics.checkNotNullParameter(pin, "pin");
        Intrinsics.checkNotNullParameter(sign, "sign");
        Intrinsics.checkNotNullParameter(password, "password");
    }

    @Override
    public void onSelect(String accountType, String account) {
        Intrinsics.checkNotNullParameter(accountType, "accountType");
        Intrinsics.checkNotNullParameter(account, "account");
        Bundle bundle = new Bundle();
        bundle.putString("extraAccountName", account);
        bundle.putString("extraAccountType", accountType);
        // The PIN step gets the chosen account and type, while the account fragment stays hidden
        // under it on the back stack.
        replaceFragment(new PinInputFragment(), bundle);
    }

    @Override
    public void onUpdate(String accountType, String account, String pin, String sign) {
        Intrinsics.checkNotNullParameter(accountType, "accountType");
        Intrinsics.checkNotNullParameter(account, "account");
        Intrinsics.checkNotNullParameter(pin, "pin");
        Intrinsics.checkNotNullParameter(sign, "sign");
        requestAccountUpdate(accountType, account, pin, sign);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the last fragment in the manager's list, taken as the current step because
        // steps are only ever added.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        Intrinsics.checkNotNullExpressionValue(fragments, "supportFragmentManager.fragments");
        if (!fragments.isEmpty()) {
            Fragment fragment = fragments.get(fragments.size() - 1);
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Pressing back on the success step lets that fragment finish the flow.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(UpdateAccountSuccessFragment.class.getName());
        UpdateAccountSuccessFragment successFragment = fragment instanceof UpdateAccountSuccessFragment ? (UpdateAccountSuccessFragment) fragment : null;
        if (successFragment != null) {
            successFragment.finishWithSuccess();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            // Every step after the first is popped, which also shows the hidden first fragment
            // again. mCurrentFragment is reset to it so that the next added step hides it.
            while (this.getSupportFragmentManager().getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStackImmediate();
            }

            Fragment firstFragment = getSupportFragmentManager().getFragments().get(0);
            mCurrentFragment = firstFragment instanceof BaseFragment ? (BaseFragment) firstFragment : null;
        } else {
            // With only the first step on the stack, back leaves the activity.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_user_mobile);
        this.setRightTextWithIcon(null, R.drawable.ic_help);
        String accountType;
        // A stored phone number starts the mobile flow; otherwise the email flow starts.
        String phoneNumber = AccountStorage.Companion.getInstance(this, null).get("keyPhoneNumber");
        if (!TextUtils.isEmpty(phoneNumber)) {
            accountType = "mobile";
        } else {
            accountType = "email";
        }

        Bundle args = new Bundle();
        args.putString("extraAccountType", accountType);
        this.replaceFragment(new AccountInputFragment(), args);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The reference is cleared after cancelling so that a later submit can start a new
        // request.
        if (this.mRequest != null) {
            BaseRequest<?> request = this.mRequest;
            Intrinsics.checkNotNull(request);
            request.cancel();
            this.mRequest = null;
        }

    }

    @Override
    public void onRemove(String accountType) {
        Intrinsics.checkNotNullParameter(accountType, "accountType");
        // The title uses trans0820 when the type is "email" and trans0819 for any other type.
        if (Intrinsics.areEqual(accountType, "email")) {
            this.setTitleText(this.getString(R.string.trans0820));
        } else {
            this.setTitleText(this.getString(R.string.trans0819));
        }

    }
}
