/*
 * onTextChanged records where the caret should land after an edit. afterTextChanged deletes every
 * pattern match, rewrites the editable with the watcher detached, clamps that caret position to
 * the filtered length and applies it. The pattern names the characters to delete, not the ones to
 * keep.
 */
package com.dalratra.dalratra.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

/**
 * Removes every character matching the regex from the input.
 */
public final class RegexTextWatcher implements TextWatcher {

    public final static Companion COMPANION = new Companion(null);
    private EditText editText;
    private String regex;
    /**
     * Set by onTextChanged, which runs before afterTextChanged, then clamped there.
     */
    private int selectionPosition;

    public static final class Companion {

        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public RegexTextWatcher(EditText et) {
        Intrinsics.checkNotNullParameter(et, "et");
        editText = et;
        // Matches anything outside printable ASCII, space through tilde. The letter and digit
        // ranges already fall inside that span.
        regex = "[^\\u0041-\\u005A\\u0061-\\u007A\\u0030-\\u0039\\u0020-\\u007E]";
    }

    public RegexTextWatcher(EditText et, String regex) {
        Intrinsics.checkNotNullParameter(et, "et");
        // A null pattern throws here.
        Intrinsics.checkNotNullParameter(regex, "regex");
        editText = et;
        this.regex = regex;
    }

    private String filterText(String regex, String input) {
        return regex != null ? new Regex(regex).replace(input, "") : "";
    }

    @Override
    public void afterTextChanged(Editable editable) {
        Intrinsics.checkNotNullParameter(editable, "editable");
        String text = editable.toString();
        String filteredText = filterText(regex, text);
        // Detached so that clear and append do not trigger this watcher again.
        editText.removeTextChangedListener(this);
        editable.clear();
        editable.append(filteredText);
        editText.addTextChangedListener(this);
        // Needed when filtering shortened the text. Inserting one removed character into abc at
        // position 3 records 4, but the filtered text is 3 long, so the caret goes to 3.
        if (selectionPosition > filteredText.length()) {
            selectionPosition = filteredText.length();
        }
        if (editText != null)
            editText.setSelection(selectionPosition);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        Intrinsics.checkNotNullParameter(charSequence, "charSequence");

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        Intrinsics.checkNotNullParameter(charSequence, "charSequence");
        // The caret goes after the inserted text. For example, typing 3 characters at 5
        // (before=0, count=3) gives 8. When more is removed than added, it stays at start.
        selectionPosition = before <= count ? start + count : start;
    }
}
