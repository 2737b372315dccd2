/*
 * Provides a password entry screen whose submission goes to the host activity through
 * SettingsCallback.onSubmit, together with the account details from the fragment arguments.
 * Account type, account name, pin, pin sign and activity type are read once when the view is
 * built, and submit does nothing if any of them is null. A text listener enables the complete
 * button while the field is non-empty. The button and the keyboard completion action share one
 * submit path. A validation failure is shown as a toast when the host is a TitleBarActivity.
 */
package com.dalratra.dalratra.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.laki.wifi.R;
import com.dalratra.dalratra.activity.TitleBarActivity;
import com.dalratra.dalratra.listener.EditTextGroupAction;
import com.dalratra.dalratra.listener.SettingsCallback;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.view.PasswordInputLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PasswordInputFragment extends BaseFragment {

    private PasswordInputLayout mPasswordLayout;
    private String activityType;
    private String pin;
    private String pinSign;
    private String accountType, accountName;
    private Button mCompleteBtn;
    private ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_input, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // A missing bundle leaves all five values null, which later makes submit return early
        // every time.
        Bundle bundle = getArguments();
        activityType = bundle == null ? null : bundle.getString("extraActivityType");
        accountType = bundle == null ? null : bundle.getString("extraAccountType");
        accountName = bundle == null ? null : bundle.getString("extraAccountName");
        pin = bundle == null ? null : bundle.getString("extraPin");
        pinSign = bundle == null ? null : bundle.getString("extraPinSign");
        imageView = view.findViewById(R.id.image);
        mPasswordLayout = view.findViewById(R.id.layout_password);
        mPasswordLayout.addAfterTextChangedListener(new Function1<Editable, Unit>() {
            @Override
            public Unit invoke(Editable editable) {
                // This is re-evaluated on every edit. For example, deleting the only character
                // disables the button, and typing one character enables it again.
                mCompleteBtn.setEnabled(!TextUtils.isEmpty(mPasswordLayout.getText()));
                return Unit.INSTANCE;
            }
        });

        mPasswordLayout.setMOnInputCompleteListener(new EditTextGroupAction() {
            @Override
            public void applyToEditTexts(EditText... editTexts) {
                // The keyboard is hidden before submitting. Indexing editTexts[0] requires at
                // least one EditText to be passed.
                NetworkUtils2.INSTANCE.hideKeyboard(mPasswordLayout.getContext(), editTexts[0]);
                submit();
            }
        });

        mCompleteBtn = view.findViewById(R.id.btn_complete);
        mCompleteBtn.setOnClickListener(this::onCompleteClick);

        // The field takes focus as soon as the view is built, so typing can start straight away.
        mPasswordLayout.requestInputFocus();
    }

    private void onCompleteClick(View v) {
        submit();
    }

    private void submit() {
        // If any argument was absent, submit returns silently with no toast and no callback.
        if(accountType == null || activityType == null || accountName == null || pin == null || pinSign == null) {
           return;
        }

        // The validator's result is read as an error message. TextUtils.isEmpty treats both null
        // and "" as acceptance, and any other text blocks submission.
        String err = NetworkUtils2.INSTANCE.getAdminPasswordError(mPasswordLayout.getContext(), mPasswordLayout.getText(), false);

        if (TextUtils.isEmpty(err)) {
            FragmentActivity activity = getActivity();
            SettingsCallback settingsCallback;
            if (activity instanceof SettingsCallback) {
                settingsCallback = (SettingsCallback) activity;
            } else {
                settingsCallback = null;
            }
            // If the host is not a SettingsCallback, a valid password is dropped without notice.
            // Otherwise the current field text is sent along with the stored arguments.
            if (settingsCallback != null) {
                settingsCallback.onSubmit(accountType, accountName, pin, pinSign, mPasswordLayout.getText());
            }
        } else {
            FragmentActivity activity = getActivity();
            TitleBarActivity titleBarActivity;

            if (activity instanceof TitleBarActivity) {
                titleBarActivity = (TitleBarActivity) activity;
            } else {
                titleBarActivity = null;
            }

            // The error is shown only if the host is a TitleBarActivity. Any other host gives the
            // user no feedback on a rejected password.
            if(titleBarActivity != null) {
                titleBarActivity.showToast(err);
            }
        }
    }
}
