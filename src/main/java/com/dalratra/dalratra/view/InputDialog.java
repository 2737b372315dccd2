/*
 * Builds a single-field text input dialog from constructor arguments and wires its views when the
 * dialog is first created. The constructor stores the settings and trims the prefilled content to
 * the length limit of the given filters. onCreate then applies the title, filters, hint, content,
 * watcher and confirm state to the inflated layout, and opens the keyboard. getInput,
 * setConfirmEnabled and the confirm callback read views that exist only once onCreate has run.
 * onDetachedFromWindow hides the keyboard and detaches the watcher.
 */
package com.dalratra.dalratra.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.laki.wifi.R;
import com.dalratra.dalratra.util.NetworkUtils2;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 输入弹窗
 */
public final class InputDialog extends Dialog {

    private String title;
    private String content;
    private String hint;
    private String confirmText;
    private TextWatcher textWatcher;
    /**
     * Applied to the edit field in onCreate; the first LengthFilter among them also caps the
     * prefilled content in the constructor.
     */
    private InputFilter[] inputFilters;
    private boolean confirmEnabled;
    private boolean cancelable;

    private View.OnClickListener listener;

    private TextView titleView;
    private EditText contentEditText;
    private Button confirmButton;

    public InputDialog(@NonNull Context context,
                       @Nullable String title,
                       @Nullable String content,
                       @Nullable String hint,
                       @Nullable TextWatcher textWatcher,
                       @Nullable InputFilter[] inputFilters,
                       @Nullable String confirmText,
                       boolean confirmEnabled,
                       boolean cancelable,
                       @Nullable View.OnClickListener listener) {
        super(context, R.style.DalratraDialogStyle);
        this.title = title;
        this.content = content;
        this.hint = hint;
        this.confirmText = confirmText;
        this.textWatcher = textWatcher;
        this.inputFilters = inputFilters;

        // Runs after inputFilters is assigned, because getMaxLength reads that field to pick the
        // cut-off.
        truncateContent();

        this.confirmEnabled = confirmEnabled;
        this.listener = listener;
        this.cancelable = cancelable;
    }

    public InputDialog(Context context,
                       String title,
                       String content,
                       String hint,
                       TextWatcher textWatcher,
                       InputFilter[] inputFilters,
                       String confirmText,
                       boolean confirmEnabled,
                       boolean cancelable,
                       View.OnClickListener listener,
                       int mask, DefaultConstructorMarker marker) {
        // Each set bit in mask swaps the matching argument for its default: bits 2 to 32 and bit
        // 512 give null, bit 64 takes the confirm label from string resource trans0024, and bits
        // 128 and 256 give false. For example, mask 72 (64 + 8) drops the hint and uses the
        // resource label, keeping every other argument.
        this(context,
                (mask & 2) != 0 ? null : title,
                (mask & 4) != 0 ? null : content,
                (mask & 8) != 0 ? null : hint,
                (mask & 16) != 0 ? null : textWatcher,
                (mask & 32) != 0 ? null : inputFilters,
                (mask & 64) != 0 ? context.getString(R.string.trans0024) : confirmText,
                (mask & 128) != 0 ? false : confirmEnabled,
                (mask & 256) != 0 ? false : cancelable,
                (mask & 512) != 0 ? null : listener
        );
    }


    /**
     * Returns the max of the first LengthFilter found. With no filters, or none that limits
     * length, it returns Integer.MAX_VALUE, so truncateContent leaves content whole.
     */
    private int getMaxLength() {
        if (inputFilters != null) {
            for (InputFilter filter : inputFilters) {
                if (filter instanceof InputFilter.LengthFilter) {
                    return ((InputFilter.LengthFilter) filter).getMax();
                }
            }
        }

        return Integer.MAX_VALUE;
    }

    /**
     * Reads the edit field, so it is valid only after onCreate has assigned contentEditText.
     */
    public final String getInput() {
        return contentEditText.getText().toString();
    }

    public final View.OnClickListener getListener() {
        return listener;
    }

    /**
     * Acts on the button directly rather than on the stored confirmEnabled flag, so onCreate must
     * have run first.
     */
    public final void setConfirmEnabled(boolean enabled) {
        confirmButton.setEnabled(enabled);
    }

    public final void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only stored; onCreate attaches whichever watcher is set at that moment, and
     * onDetachedFromWindow removes the current one.
     */
    public final void setTextWatcher(TextWatcher textWatcher) {
        this.textWatcher = textWatcher;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_dalratra_input);

        titleView = findViewById(R.id.text_title);
        titleView.setText(title);

        findViewById(R.id.btn_close).setOnClickListener(v -> {
            dismiss();
        });

        contentEditText = findViewById(R.id.edit_text);
        if (inputFilters != null) {
            contentEditText.setFilters(inputFilters);
        }
        contentEditText.setHint(hint);
        if (content != null) {
            contentEditText.setText(content);
            // Puts the cursor at the end of the prefilled text, as the filters left it.
            contentEditText.setSelection(contentEditText.getText().length());
        }
        if (textWatcher != null) {
            contentEditText.addTextChangedListener(textWatcher);
        }

        confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setText(confirmText);
        confirmButton.setEnabled(confirmEnabled);

        // The branch is chosen once, here. With no listener at creation, the button only
        // dismisses. Otherwise it calls the current listener field and passes the edit field
        // rather than the button, so the callback can read the text. In that case the dialog is
        // not dismissed unless the listener does it.
        confirmButton.setOnClickListener(listener == null ? v -> {
            dismiss();
        } : v -> {
            if (listener != null) {
                listener.onClick(contentEditText);
            }
        });

        // One flag drives both back-key cancel and touch-outside cancel.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);

        // The field takes focus before the delayed keyboard request, which is made for this field.
        contentEditText.setFocusable(true);
        contentEditText.requestFocusFromTouch();
        contentEditText.requestFocus();

        NetworkUtils2.INSTANCE.showKeyboardDelayed(contentEditText);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passes the title view to the helper to hide the keyboard that onCreate opened.
        NetworkUtils2.INSTANCE.hideKeyboard(getContext(), titleView);
        if (textWatcher != null) {
            contentEditText.removeTextChangedListener(textWatcher);
        }
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            // The animation style is applied after super.show(), once the window exists.
            window.setWindowAnimations(R.style.dialogWindowAnim);
        }
    }

    private void truncateContent() {
        final int maxLength = getMaxLength();
        // Cuts content to its first maxLength characters: with a LengthFilter of 5, "abcdefgh"
        // becomes "abcde". Null content counts as length 0 and stays null.
        if ((content == null ? 0 : content.length()) > maxLength) {
            content = content == null ? null : content.substring(0, maxLength);
        }
    }
}
