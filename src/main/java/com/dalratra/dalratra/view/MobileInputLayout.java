/*
 * Joins a code TextView and a number EditText into one account string. Number edits go to the
 * Editable listeners and then to notifyInputChanged, which sends getText to the string listeners.
 * A code change from the country list, the network lookup or the stored account also calls
 * notifyInputChanged. The code is shown with "+"; getText strips it and setText adds it back.
 */
package com.dalratra.dalratra.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.activity.VerifySupportedCountriesActivity;
import com.dalratra.dalratra.listener.EditTextGroupAction;
import com.dalratra.dalratra.prefs.AccountStorage;
import com.dalratra.dalratra.util.CountryCodes;
import com.dalratra.dalratra.util.NetworkUtils2;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Mobile number with its country code. Tapping the code opens VerifySupportedCountriesActivity
 * (request 9); the host passes the result on to handleActivityResult. The account reads as the
 * code without "+", a "-" and the number, e.g. "86-13800000000"; with no number typed it is "-".
 */
public final class MobileInputLayout extends LinearLayout {

    /**
     * The host activity routes results by this number, so it must differ from the host's other
     * request codes.
     */
    private static final int REQUEST_COUNTRY_CODE = 9;

    private final TextView codeText;
    private final EditText editText;
    /**
     * Both listener kinds accumulate, and nothing in this class removes them.
     */
    private final List<Function1<? super Editable, Unit>> afterTextChangedListeners = new ArrayList<>();
    private final List<Function1<? super String, Unit>> inputChangedListeners = new ArrayList<>();
    private EditTextGroupAction mOnInputCompleteListener;

    public MobileInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.layout_mobile_input, this, true);
        codeText = findViewById(R.id.text_country_code);
        editText = findViewById(R.id.edit_mobile);
        // The code found from the network earlier in this run, else the default.
        String code = CountryCodes.instance.getCountryCode();
        codeText.setText(TextUtils.isEmpty(code) ? context.getString(R.string.default_country_code) : code);
        codeText.setOnClickListener(v -> openCountryList());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                for (Function1<? super Editable, Unit> listener : afterTextChangedListeners) {
                    listener.invoke(s);
                }
                notifyInputChanged();
            }
        });
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // With no listener the event is left unhandled, so the key keeps its default action.
            if (mOnInputCompleteListener == null) {
                return false;
            }
            mOnInputCompleteListener.applyToEditTexts(editText);
            return true;
        });
    }

    private void openCountryList() {
        Context context = getContext();
        // The view's context can be a wrapper around the activity, so it is unwrapped until an
        // Activity or a context that wraps nothing is reached.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // If no activity is found in the chain, the tap does nothing.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(new Intent(context, VerifySupportedCountriesActivity.class), REQUEST_COUNTRY_CODE);
        }
    }

    private void setCountryCode(String code) {
        // A null or empty code leaves the current code in place and tells no listener.
        if (!TextUtils.isEmpty(code)) {
            codeText.setText(code);
            notifyInputChanged();
        }
    }

    private void notifyInputChanged() {
        String text = getText();
        for (Function1<? super String, Unit> listener : inputChangedListeners) {
            listener.invoke(text);
        }
    }

    /**
     * Takes the picked code ("+86") from a RESULT_OK of request 9; other results are ignored.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_COUNTRY_CODE && resultCode == Activity.RESULT_OK && data != null) {
            setCountryCode(data.getStringExtra("extraCountryCode"));
        }
    }

    public void addAfterTextChangedListener(Function1<? super Editable, Unit> listener) {
        afterTextChangedListeners.add(listener);
    }

    public void addInputChangedListener(Function1<? super String, Unit> listener) {
        inputChangedListeners.add(listener);
    }

    public void setMOnInputCompleteListener(EditTextGroupAction listener) {
        mOnInputCompleteListener = listener;
    }

    public String getText() {
        // An empty number gives "-" whatever the code is, so a code alone never reads as an
        // account.
        if (editText.length() == 0) {
            return "-";
        }
        // Example: code "+86" and number "138" give "86-138"; every "+" in the code text is
        // removed.
        return codeText.getText().toString().replace("+", "") + "-" + editText.getText().toString();
    }

    /**
     * Takes an account in the form getText gives; a text without "-" is the number alone.
     */
    public void setText(String account) {
        // Splits at the first dash only. "86-13800000000" shows "+86" and the number, "-5" keeps
        // the current code and shows "5", and "1-2-3" gives code "+1" and number "2-3".
        int dash = account.indexOf('-');
        if (dash >= 0) {
            String code = account.substring(0, dash).replace("+", "");
            if (!code.isEmpty()) {
                codeText.setText("+" + code);
            }
            account = account.substring(dash + 1);
        }
        // Setting the number fires the watcher, so the listeners receive the new account.
        editText.setText(account);
        editText.setSelection(editText.length());
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public boolean isInputValid() {
        // A blank number fails. The code is checked too, though the setters in this class only
        // ever write non-empty codes.
        return !TextUtils.isEmpty(editText.getText().toString().trim()) && !TextUtils.isEmpty(codeText.getText());
    }

    /**
     * Starts with no number and looks up the country code of the network the phone is on.
     */
    public void initEmptyInput() {
        editText.setText("");
        // The lookup reports back through setCountryCode, so an empty answer keeps the code shown
        // now.
        CountryCodes.instance.fetchCountryCode(getContext(), this::setCountryCode);
    }

    /**
     * A new number is typed in full; the code starts as the one of the stored account.
     */
    public void prepareForAccountUpdate() {
        editText.setText("");
        // A missing stored code reads as null and leaves the current code in place.
        setCountryCode(AccountStorage.Companion.getInstance(getContext(), null).get("keyCountryCode"));
    }

    public void requestInputFocus() {
        editText.requestFocus();
        NetworkUtils2.INSTANCE.showKeyboardDelayed(editText);
    }

    public void activate() {
        // There is no hint flag here, unlike EmailInputLayout.activate; activating only focuses
        // the field and opens the keyboard.
        requestInputFocus();
    }

    public void deactivate() {
        // Only drops focus; the keyboard is not hidden here.
        editText.clearFocus();
    }
}
