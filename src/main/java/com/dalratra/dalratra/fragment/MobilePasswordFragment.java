/*
 * Provides an input screen for a mobile account and a password, and reports to the host activity
 * through ActionCallback with the key "mobile_password" on every call. Each text change in either
 * field sends onEdit with both current values. Completing the mobile field moves focus to the
 * password field. Completing the password field hides the keyboard and sends onAdd. The
 * LabelSource getters read the layouts directly, so they need onCreateView to have run first.
 */
package com.dalratra.dalratra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.laki.wifi.R;
import com.dalratra.dalratra.listener.ActionCallback;
import com.dalratra.dalratra.listener.EditTextGroupAction;
import com.dalratra.dalratra.listener.LabelSource;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.view.MobileInputLayout;
import com.dalratra.dalratra.view.PasswordInputLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MobilePasswordFragment extends BaseFragment implements LabelSource {

    private MobileInputLayout mobileLayout;
    private PasswordInputLayout passwordLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mobile_pwd_input, container, false);

        initView(view);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on unfiltered, because this fragment checks no request code
        // itself.
        mobileLayout.handleActivityResult(requestCode, resultCode, data);
    }

    private void initView(View view) {
        mobileLayout = view.findViewById(R.id.layout_mobile);
        // Any edit to the mobile field re-reports both fields, not just the one that changed.
        mobileLayout.addAfterTextChangedListener(new Function1<Editable, Unit>() {
            @Override
            public Unit invoke(Editable editable) {
                handleInputChanged();
                return Unit.INSTANCE;
            }
        });

        // passwordLayout is assigned further down in initView, but this action only reads it when
        // it fires, after initView has finished.
        mobileLayout.setMOnInputCompleteListener(new EditTextGroupAction() {
            @Override
            public void applyToEditTexts(EditText... editTexts) {
                mobileLayout.clearFocus();
                passwordLayout.requestFocus();
            }
        });

        passwordLayout = view.findViewById(R.id.layout_password);
        passwordLayout.addAfterTextChangedListener(new Function1<Editable, Unit>() {
            @Override
            public Unit invoke(Editable editable) {
                handleInputChanged();
                return Unit.INSTANCE;
            }
        });

        passwordLayout.setMOnInputCompleteListener(new EditTextGroupAction() {
            @Override
            public void applyToEditTexts(EditText... editTexts) {
                String account = mobileLayout.getText();
                String password = passwordLayout.getText();

                // Indexing editTexts[0] requires the layout to pass at least one EditText to this
                // action.
                NetworkUtils2.INSTANCE.hideKeyboard(requireContext(), editTexts[0]);

                FragmentActivity activity = getActivity();

                // A host that does not implement ActionCallback is skipped silently, so no entry
                // is added there.
                if (activity instanceof ActionCallback) {
                    ((ActionCallback) activity).onAdd("mobile_password", account, password);
                }
            }
        });

        // An account name from the arguments is shown as given. With no bundle, or a missing or
        // empty name, the mobile field takes input focus instead.
        Bundle intent = getArguments();
        String accountName = (intent == null) ? null : intent.getString("extraAccountName");

        if (TextUtils.isEmpty(accountName)) {
            mobileLayout.requestInputFocus();
        } else {
            mobileLayout.setText(accountName);
        }
    }

    // Reports every edit of either field to the host activity.
    private void handleInputChanged() {
        String account = mobileLayout.getText();
        String password = passwordLayout.getText();

        FragmentActivity activity = getActivity();

        if (activity instanceof ActionCallback) {
            ((ActionCallback) activity).onEdit("mobile_password", account, password);
        }
    }

    /**
     * The title and subtitle are the mobile and password field texts, read fresh on each call
     * rather than cached.
     */
    @Override
    public String getTitle() {
        return mobileLayout.getText();
    }

    @Override
    public String getSubtitle() {
        return passwordLayout.getText();
    }

    @Override
    public String getHint() {
        // Returns the same key that onEdit and onAdd carry, so the host can tell which input kind
        // is reporting.
        return "mobile_password";
    }
}
