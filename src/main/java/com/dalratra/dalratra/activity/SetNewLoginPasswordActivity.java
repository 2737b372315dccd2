/*
 * Lets the user set a new login password and send it to the server together with the previous one.
 * onCreate binds the views, wires the eye toggle, the done button and the text watchers, and reads
 * the previous password from the launching intent. Typing re-evaluates whether done is enabled.
 * Pressing done checks the text locally, shows a loading popup and calls
 * Server.userPasswordUpdate. On success the activity returns RESULT_OK, shows a toast and
 * finishes, and the listener's cleanup dismisses the popup. Each view field is null until onCreate
 * assigns it, so reading one earlier throws through Intrinsics.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.listener.FocusHighlighter;
import com.dalratra.dalratra.listener.RegexTextWatcher;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.Server;

import kotlin.jvm.internal.Intrinsics;

import org.apache.commons.lang3.StringUtils;

public final class SetNewLoginPasswordActivity extends TitleBarActivity {
    /**
     * Its selected state also records whether the password is currently shown in plain text;
     * togglePasswordVisibility reads it and flips it.
     */
    private ImageView eyeImageView;
    private EditText passwordEditText;
    /**
     * Enabled only while the password field holds at least one character; onCreate starts it
     * disabled.
     */
    private TextView doneButton;
    /**
     * Previous password from the "extraPassword" extra. It stays null when the intent or the extra
     * is absent, and submitNewPassword then sends an empty string in its place.
     */
    private String originalPassword;

    /**
     * Static bridge that lets the anonymous TextWatcher in onCreate reach the private
     * updateDoneButtonState on every text change.
     */
    public static final void refreshDoneButton(SetNewLoginPasswordActivity activity) {
        activity.updateDoneButtonState();
    }

    /**
     * Switches between hidden and plain-text display based on the eye's selected state. Selected
     * means the password is shown, so it deselects and sets the field back to a text password
     * type. Unselected means hidden, so it selects and switches to a visible-password type.
     */
    private final void togglePasswordVisibility() {
        ImageView eye = eyeImageView;
        if (eye == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mEyeImageView");
            throw null;
        }
        if (eye.isSelected()) {
            ImageView eyeSelected = eyeImageView;
            if (eyeSelected == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mEyeImageView");
                throw null;
            }
            eyeSelected.setSelected(false);
            EditText passwordField = passwordEditText;
            if (passwordField == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
                throw null;
            }
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            ImageView eyeSelected = eyeImageView;
            if (eyeSelected == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mEyeImageView");
                throw null;
            }
            eyeSelected.setSelected(true);
            EditText passwordField = passwordEditText;
            if (passwordField == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
                throw null;
            }
            passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        // Changing the input type can move the cursor, so the selection is put back at the end of
        // the text. A failure here is only logged, and the toggle still takes effect.
        try {
            EditText passwordField = passwordEditText;
            if (passwordField == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
                throw null;
            }
            passwordField.setSelection(passwordField.getText().toString().length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Click target for the eye image; the view argument is ignored.
     */
    private static final void handleEyeClick(SetNewLoginPasswordActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.togglePasswordVisibility();
    }

    private static final void handleDoneClick(SetNewLoginPasswordActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.submitNewPassword();
    }

    /**
     * Only emptiness is checked, so a field holding just spaces still enables done; real
     * validation waits for submitNewPassword.
     */
    private final void updateDoneButtonState() {
        TextView textView = doneButton;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDoneBtn");
            throw null;
        }
        EditText editText = passwordEditText;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
            throw null;
        }
        textView.setEnabled(!StringUtils.isEmpty(editText.getText().toString()));
    }

    /**
     * Validates before any network work. A non-empty message from getAdminPasswordError is shown
     * as a toast and nothing is sent, so the loading popup appears only for text that passed.
     */
    public final void submitNewPassword() {
        NetworkUtils2 networkUtils = NetworkUtils2.INSTANCE;
        EditText editText = passwordEditText;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
            throw null;
        }
        String error = networkUtils.getAdminPasswordError(this, editText.getText().toString(), false);
        if (!StringUtils.isEmpty(error)) {
            showToast(error);
            return;
        }
        ImageView imageView = eyeImageView;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mEyeImageView");
            throw null;
        }
        // The popup is anchored to the eye view; the listener's cleanup below dismisses it.
        showLoadingPopup(imageView);
        Server instance = Server.Companion.getInstance();
        String oldPassword = originalPassword;
        if (oldPassword == null) {
            oldPassword = "";
        }
        EditText editText2 = passwordEditText;
        if (editText2 != null) {
            // Sends the previous password first and the new field text second.
            instance.userPasswordUpdate(oldPassword, editText2.getText().toString(), new DefaultAuthVolleyListener<String>(this, false) {
                @Override
                public void onSuccess(String t) {
                    Intrinsics.checkNotNullParameter(t, "response");
                    // The result is set before finish so the caller receives RESULT_OK.
                    SetNewLoginPasswordActivity.this.setResult(Activity.RESULT_OK);
                    SetNewLoginPasswordActivity setNewLoginPasswordActivity = SetNewLoginPasswordActivity.this;
                    String string = setNewLoginPasswordActivity.getString(R.string.trans0040);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.trans0040)");
                    setNewLoginPasswordActivity.showToast(string);
                    SetNewLoginPasswordActivity.this.finish();
                }

                @Override
                public void cleanup() {
                    super.cleanup();
                    SetNewLoginPasswordActivity.this.dismissPopup();
                }
            });
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
            throw null;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.dalratra_activity_set_new_login_password);
        View findViewById = findViewById(R.id.image_eye);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.image_eye)");
        eyeImageView = (ImageView) findViewById;
        View findViewById2 = findViewById(R.id.edit_text_password);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.edit_text_password)");
        passwordEditText = (EditText) findViewById2;
        View findViewById3 = findViewById(R.id.button_done);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.button_done)");
        doneButton = (TextView) findViewById3;
        View passwordDivider = findViewById(R.id.divider_password);
        EditText editText = passwordEditText;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
            throw null;
        }
        // FocusHighlighter receives the divider and handles the focus changes of the password
        // field.
        Intrinsics.checkNotNullExpressionValue(passwordDivider, "line");
        editText.setOnFocusChangeListener(new FocusHighlighter(passwordDivider));

        ImageView imageView = eyeImageView;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mEyeImageView");
            throw null;
        }
        imageView.setOnClickListener(view -> handleEyeClick(SetNewLoginPasswordActivity.this, view));

        TextView textView = doneButton;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDoneBtn");
            throw null;
        }
        textView.setOnClickListener(view -> handleDoneClick(SetNewLoginPasswordActivity.this, view));

        EditText editText2 = passwordEditText;
        if (editText2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
            throw null;
        }
        // Every text change recomputes the done button's enabled state.
        editText2.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SetNewLoginPasswordActivity.refreshDoneButton(SetNewLoginPasswordActivity.this);
            }
        });
        if (getIntent() != null) {
            originalPassword = getIntent().getStringExtra("extraPassword");
        }
        TextView textView2 = doneButton;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDoneBtn");
            throw null;
        }
        // Done starts disabled because the field is still empty here; the watcher above enables it
        // once text arrives.
        textView2.setEnabled(false);
        EditText editText3 = passwordEditText;
        if (editText3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
            throw null;
        }
        EditText editText4 = passwordEditText;
        if (editText4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
            throw null;
        }
        // A second watcher on the same field, constructed with that field; it is registered after
        // the enable watcher.
        editText3.addTextChangedListener(new RegexTextWatcher(editText4));
        EditText editText5 = passwordEditText;
        if (editText5 != null) {
            // Resets the field to the default typeface.
            editText5.setTypeface(Typeface.DEFAULT);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
            throw null;
        }
    }
}
