/*
 * Keeps an InputDialog's confirm button enabled only while its text field holds at least one
 * character, rechecking on every text change.
 */
package com.dalratra.dalratra.activity;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalratra.dalratra.view.InputDialog;

public final class InputWatcher implements TextWatcher {

    final  InputDialog dialog;

    InputWatcher(InputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A null sequence counts as empty, so confirm stays disabled.
        dialog.setConfirmEnabled(s != null && s.length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
