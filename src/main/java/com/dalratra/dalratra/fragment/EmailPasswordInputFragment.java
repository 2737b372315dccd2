/*
 * Each text change in either field calls handleInputChanged, which sends both current values to
 * the host's ActionCallback.onEdit. The password's complete action hides the keyboard and calls
 * onAdd. The fields are assigned in initView, which onCreateView runs right after inflating, and
 * the LabelSource getters read them.
 */
package com.dalratra.dalratra.fragment;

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
import com.dalratra.dalratra.view.EmailInputLayout;
import com.dalratra.dalratra.view.PasswordInputLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Email twin of MobilePasswordFragment: collects an email address and a password. Every edit and
 * the final submit go to the host activity, tagged "email_password", when it implements
 * ActionCallback.
 */
public final class EmailPasswordInputFragment extends BaseFragment implements LabelSource {

    /**
     * Both layouts are null until onCreateView has run, so the LabelSource getters need the view
     * to exist first.
     */
    private EmailInputLayout emailLayout;
    private PasswordInputLayout passwordLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_pwd_input, container, false);

        initView(view);
        return view;
    }

    private void initView(View view) {
        emailLayout = view.findViewById(R.id.layout_email);
        emailLayout.setAfterTextChangedListener(new Function1<Editable, Unit>() {
            @Override
            public Unit invoke(Editable editable) {
                handleInputChanged();
                return Unit.INSTANCE;
            }
        });

        // Finishing the address moves focus to the password field.
        emailLayout.setMOnInputCompleteListener(new EditTextGroupAction() {
            @Override
            public void applyToEditTexts(EditText... editTexts) {
                // This reads passwordLayout, which is assigned further down. The listener only
                // runs on a user action, after initView has finished.
                emailLayout.clearFocus();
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

        // The keyboard action on the password field is the submit: it closes the keyboard and
        // reports both values through onAdd.
        passwordLayout.setMOnInputCompleteListener(new EditTextGroupAction() {
            @Override
            public void applyToEditTexts(EditText... editTexts) {
                NetworkUtils2.INSTANCE.hideKeyboard(requireContext(), editTexts[0]);

                FragmentActivity activity = getActivity();

                // A host that is not an ActionCallback gets no submit, and completing then only
                // hides the keyboard.
                if (activity instanceof ActionCallback) {
                    ((ActionCallback) activity).onAdd("email_password", emailLayout.getText(), passwordLayout.getText());
                }
            }
        });

        Bundle arguments = getArguments();
        // No arguments and no key both give null, which TextUtils.isEmpty treats like an empty
        // name.
        String accountName = (arguments == null) ? null : arguments.getString("extraAccountName");

        // A prefilled address replaces the initial focus, as in MobilePasswordFragment.
        if (TextUtils.isEmpty(accountName)) {
            emailLayout.activate();
        } else {
            // The watcher is already installed, so setting the text sends the host an onEdit with
            // the prefilled address and an empty password.
            emailLayout.setText(accountName);
        }
    }

    // Reports every edit of either field to the host activity.
    private void handleInputChanged() {
        FragmentActivity activity = getActivity();

        if (activity instanceof ActionCallback) {
            ((ActionCallback) activity).onEdit("email_password", emailLayout.getText(), passwordLayout.getText());
        }
    }

    /**
     * The form is read as a label: the title is the address, the subtitle the password, and the
     * hint the fixed tag used in the callbacks.
     */
    @Override
    public String getTitle() {
        return emailLayout.getText();
    }

    @Override
    public String getSubtitle() {
        return passwordLayout.getText();
    }

    @Override
    public String getHint() {
        return "email_password";
    }
}
