/*
 * beforeTextChanged snapshots the old text and length. afterTextChanged then filters the new text,
 * rejects input past 17 characters, and reformats growing input into colon-separated hex pairs. It
 * also moves the caret by however much formatting changed the length.
 */
package com.dalratra.dalratra.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import org.apache.commons.lang3.StringUtils;

/**
 * auto format and limit input to hex mac address.
 */
public final class MacAddressWatcher implements TextWatcher {

    public static final Companion COMPANION = new Companion(null);
    private EditText editText;
    /**
     * Matches every character that is not a hex digit or ':', so replacing matches with an empty
     * string keeps only those.
     */
    private String allowedPattern;
    /**
     * afterTextChanged compares against previousLength to tell growth from deletion, and restores
     * previousText on overflow.
     */
    private int previousLength;
    private String previousText;
    private int pendingLength;

    public final static class Companion {

        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public MacAddressWatcher(EditText et) {
        this.previousText = "";
        Intrinsics.checkNotNullParameter(et, "et");
        this.editText = et;
        this.allowedPattern = "[^0-9A-Fa-f:]";
    }

    private String stripDisallowedChars(String regex, String input) {
        return regex != null ? new Regex(regex).replace(input, "") : "";
    }

    @Override
    public void afterTextChanged(Editable editable) {
        Intrinsics.checkNotNullParameter(editable, "editable");
        String text = editable.toString();
        pendingLength = text.length();
        String res = stripDisallowedChars(allowedPattern, text);
        // Detached while the editable is rewritten and setText runs, so those edits do not
        // re-enter this method; it is reattached at the end.
        editText.removeTextChangedListener(this);
        int originalLength = text.length();
        int selection = editText.getSelectionStart();
        // 17 is six hex pairs plus five colons, as in AA:BB:CC:DD:EE:FF. Longer input, counted
        // before filtering, reverts to the previous text with the caret at its end.
        if (pendingLength > 17) {
            editable.clear();
            editable.append(previousText);
            editText.setText(editable);
            editText.setSelection(editable.length());
        } else {
            // Only growth is reformatted. Deletions and same-length replacements keep the text as
            // typed, so a deleted ':' stays deleted.
            if (pendingLength > previousLength) {
                // reinsert ':' after every two hex digits
                if (!StringUtils.isEmpty(res)) {
                    Regex cleanRegex = new Regex(":");
                    res = cleanRegex.replace(res, "");
                    // Every pair gets a trailing colon, so AABB becomes AA:BB:; twelve digits give
                    // 18 characters, cut to 17 below.
                    res = new Regex("([0-9A-Fa-f]{2})").replace(res, "$1" + ':');
                    // limit valid text length
                    res = res.substring(0, res.length() <= 17 ? res.length() : 17);
                }
                editable.clear();
                editable.append(res);
                // Typing up to AABB with the caret at 4 yields AA:BB:, so the caret moves to 6.
                selection += res.length() - originalLength; // count changes
                editText.setText(editable);
                editText.setSelection(selection);
            }
        }
        editText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        if (charSequence != null) {
            previousLength = charSequence.toString().length();
        }
        previousText = String.valueOf(charSequence);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        Intrinsics.checkNotNullParameter(charSequence, "charSequence");
    }
}
