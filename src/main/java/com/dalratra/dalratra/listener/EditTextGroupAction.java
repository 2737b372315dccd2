/*
 * Single-method interface applying one action to any number of EditText fields passed as varargs.
 */
package com.dalratra.dalratra.listener;

import android.widget.EditText;

public interface EditTextGroupAction {
    void applyToEditTexts(EditText... editTexts);
}
