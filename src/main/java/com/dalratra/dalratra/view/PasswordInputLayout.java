package com.dalratra.dalratra.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.laki.wifi.R;
import com.dalratra.dalratra.listener.EditTextGroupAction;
import com.dalratra.dalratra.util.NetworkUtils2;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Password field. Every edit goes to the after-text-changed listeners; the keyboard's action key
 * hands the field to the input-complete listener.
 */
public final class PasswordInputLayout extends FrameLayout {

    private final EditText editText;
    private final List<Function1<? super Editable, Unit>> afterTextChangedListeners = new ArrayList<>();
    private EditTextGroupAction mOnInputCompleteListener;

    public PasswordInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_password_input, this, true);
        editText = findViewById(R.id.edit_password);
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

    public void addAfterTextChangedListener(Function1<? super Editable, Unit> listener) {
        afterTextChangedListeners.add(listener);
    }

    public void setMOnInputCompleteListener(EditTextGroupAction listener) {
        mOnInputCompleteListener = listener;
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void requestInputFocus() {
        editText.requestFocus();
        NetworkUtils2.INSTANCE.showKeyboardDelayed(editText);
    }
}
