/*
 * Shows a message dialog with an optional image, a title, body text and one confirm button. The
 * constructor only stores settings. onCreate inflates the layout, shows or hides the image
 * according to imageRes, passes the body to TextViewUtils for display, and wires the close button,
 * the confirm button and the cancel behavior. The confirm button either dismisses the dialog or
 * forwards the click to the listener.
 */
package com.dalratra.dalratra.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.laki.wifi.R;
import com.dalratra.dalratra.util.TextViewUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MarkdownDialog extends Dialog {

    /**
     * When null, the image view is hidden in onCreate; otherwise this is the drawable resource id
     * shown there.
     */
    private Integer imageRes;
    @Nullable
    private String title;
    @Nullable
    private String confirmText;
    @Nullable
    private String content;
    @Nullable
    private View.OnClickListener listener;
    private boolean cancelable;
    @ColorRes
    private Integer confirmColor;

    private ImageView imageView;
    private TextView titleView;
    private TextView textView;
    private Button confirmButton;

    public MarkdownDialog(@NonNull Context context,
                          @Nullable Integer imageRes,
                          @Nullable String title,
                          @Nullable String content,
                          @Nullable String confirmText,
                          boolean cancelable,
                          @Nullable View.OnClickListener listener,
                          @Nullable @ColorRes Integer confirmColor) {
        super(context, R.style.DalratraDialogStyle);
        this.imageRes = imageRes;
        this.title = title;
        this.confirmText = confirmText;
        this.content = content;
        this.listener = listener;
        this.cancelable = cancelable;
        this.confirmColor = confirmColor;
    }

    public MarkdownDialog(Context context,
                          Integer imageRes,
                          String title,
                          String content,
                          String confirmText,
                          boolean cancelable,
                          View.OnClickListener listener,
                          Integer confirmColor, int mask, DefaultConstructorMarker marker) {
        // Each set bit in mask replaces an argument with its default: bits 2, 4, 8 and 64 give
        // null, bit 16 takes the confirm label from string resource trans0024, bit 32 makes the
        // dialog cancelable, and bit 128 picks color resource text_color_stroke_button. For
        // example, mask 48 keeps the given title and content but uses the resource label and
        // cancelable true.
        this(context,
                (mask & 2) != 0 ? null : imageRes,
                (mask & 4) != 0 ? null : title,
                (mask & 8) != 0 ? null : content,
                (mask & 16) != 0 ? context.getString(R.string.trans0024) : confirmText,
                        (mask & 32) != 0 ? true : cancelable,
                        (mask & 64) != 0 ? null : listener,
                        (mask & 128) != 0 ? Integer.valueOf(R.color.text_color_stroke_button) : confirmColor
        );
    }

    public final View.OnClickListener getListener() {
        return listener;
    }

    /**
     * Affects the confirm button only if a listener was already set when onCreate ran, since that
     * is when the click behavior is chosen.
     */
    public final void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_dalratra_markdown);

        imageView = findViewById(R.id.image);
        if (imageRes == null) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(imageRes);
        }

        titleView = findViewById(R.id.text_title);
        titleView.setText(title);

        findViewById(R.id.btn_close).setOnClickListener(v -> {
            dismiss();
        });

        textView = findViewById(R.id.text_view);
        // The content string goes through the helper rather than straight to TextView.setText, so
        // any formatting is applied there.
        TextViewUtils.INSTANCE.setText(textView, content);

        confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setText(confirmText);

        // With no listener at creation, confirm just dismisses. Otherwise the listener receives
        // the button view, and the dialog stays open unless the listener dismisses it.
        this.confirmButton.setOnClickListener(listener == null ? v -> {
            dismiss();
        } : v -> {
            if (listener != null) {
                listener.onClick(v);
            }
        });

        // Back-key cancel and touch-outside cancel both follow the one flag.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.dialogWindowAnim);
        }
    }
}
