/*
 * One TextWatcher passes each change first to the single Editable listener, then to the string
 * listeners, then to showHints. The active flag controls the popup: setup and activate turn it on,
 * while deactivate turns it off and drops focus. The editor action returns false when no complete
 * listener is set.
 */
package com.dalratra.dalratra.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.laki.wifi.R;
import com.dalratra.dalratra.fragment.EmailHintPopup;
import com.dalratra.dalratra.listener.EditTextGroupAction;
import com.dalratra.dalratra.util.NetworkUtils2;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * E-mail field. While it is active and focused, typing offers the address completed with common
 * mail domains in an EmailHintPopup below it; picking one fills the field. The keyboard's action
 * key hands the field to the input-complete listener.
 */
public final class EmailInputLayout extends FrameLayout {

    private final EditText editText;
    private final EmailHintPopup hintPopup;
    /**
     * Only one Editable listener is kept, and setting a new one replaces it; string listeners
     * accumulate instead.
     */
    private Function1<? super Editable, Unit> afterTextChangedListener;
    private final List<Function1<? super String, Unit>> inputChangedListeners = new ArrayList<>();
    private EditTextGroupAction mOnInputCompleteListener;
    /**
     * Starts true, so hints show even before setup or activate is called.
     */
    private boolean active = true;

    public EmailInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_email_input, this, true);
        editText = findViewById(R.id.edit_email);
        hintPopup = new EmailHintPopup(context);
        // The popup is dismissed before setText, and the text change then runs showHints again for
        // the picked address.
        hintPopup.setOnItemClickListener(item -> {
            hintPopup.dismiss();
            if (item != null) {
                setText(item);
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (afterTextChangedListener != null) {
                    afterTextChangedListener.invoke(s);
                }
                for (Function1<? super String, Unit> listener : inputChangedListeners) {
                    listener.invoke(s.toString());
                }
                showHints(s.toString());
            }
        });
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            // Losing focus closes the popup; gaining focus does not open one until the next edit.
            if (!hasFocus) {
                hintPopup.dismiss();
            }
        });
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (mOnInputCompleteListener == null) {
                return false;
            }
            mOnInputCompleteListener.applyToEditTexts(editText);
            return true;
        });
    }

    private void showHints(String text) {
        // An empty text gives no hints, so clearing the field closes the popup.
        List<String> hints = TextUtils.isEmpty(text) ? null : EmailHintPopup.Companion.buildEmailSuggestions(getContext(), text);
        // A null window token means the view is not attached, and a popup cannot be anchored to
        // it.
        if (!active || !editText.hasFocus() || getWindowToken() == null || hints == null || hints.isEmpty()) {
            hintPopup.dismiss();
            return;
        }
        hintPopup.setItems(hints);
        // An open popup only gets new items. Its width and position are set when it first opens,
        // from this layout's width at that time.
        if (!hintPopup.isShowing()) {
            hintPopup.setWidth(getWidth());
            hintPopup.showAsDropDown(this);
        }
    }

    public void setAfterTextChangedListener(Function1<? super Editable, Unit> listener) {
        afterTextChangedListener = listener;
    }

    public void addInputChangedListener(Function1<? super String, Unit> listener) {
        inputChangedListeners.add(listener);
    }

    public void setMOnInputCompleteListener(EditTextGroupAction listener) {
        mOnInputCompleteListener = listener;
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
        // Moves the cursor to the end so typing continues after the set text.
        editText.setSelection(editText.length());
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public boolean isInputValid() {
        // Whitespace alone counts as empty; the address format is not checked.
        return !TextUtils.isEmpty(getText().trim());
    }

    /**
     * Makes the field the one being typed in, with the domain hints on.
     */
    public void setup() {
        active = true;
        editText.requestFocus();
    }

    public void initEmptyInput() {
        setText("");
    }

    public void activate() {
        setup();
        // Focus is taken now, and the keyboard opens a moment later through a timer task.
        NetworkUtils2.INSTANCE.showKeyboardDelayed(editText);
    }

    public void deactivate() {
        active = false;
        hintPopup.dismiss();
        editText.clearFocus();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The popup is closed before detaching so it is not left open without its anchor.
        hintPopup.dismiss();
        super.onDetachedFromWindow();
    }
}
