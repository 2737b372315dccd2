/*
 * Shows a dialog for editing the last part of a dotted address while the leading part stays fixed.
 * onCreate splits the given ip, shows the fixed prefix in a label and the editable tail in a text
 * field, and opens the keyboard. Tapping confirm parses the field as an integer. If that succeeds,
 * it hands prefix plus number to the IpConfirmListener and closes the dialog.
 */
package com.dalratra.dalratra.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.laki.wifi.R;
import com.dalratra.dalratra.util.NetworkUtils2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.text.StringsKt;

import java.util.List;

/**
 * 编辑IP弹窗
 */
public final class IpEditDialog extends Dialog {

    private final Context context;

    private final String title;
    private final String confirmLabel;
    private final String ip;

    private final IpConfirmListener listener;

    private TextView titleText;
    private TextView ipText;
    private EditText contentEditText;
    private TextView confirmText;

    public IpEditDialog(@NonNull Context mContext,
                        @Nullable String title,
                        @Nullable String ip,
                        @Nullable String confirmLabel,
                        @Nullable IpConfirmListener listener) {
        super(mContext, R.style.DalratraDialogStyle);
        this.context = mContext;
        this.title = title;
        this.ip = ip;
        this.confirmLabel = confirmLabel;
        this.listener = listener;
    }

    public IpEditDialog(Context context,
                        String title,
                        String ip,
                        String confirmLabel,
                        IpConfirmListener listener, int mask, DefaultConstructorMarker marker) {
        // Each set bit in mask replaces an argument with its default: bits 2, 4 and 16 give null,
        // and bit 8 takes the confirm label from string resource trans0024.
        this(context,
                (mask & 2) != 0 ? null : title,
                (mask & 4) != 0 ? null : ip,
                (mask & 8) != 0 ? context.getString(R.string.trans0024) : confirmLabel,
                (mask & 16) != 0 ? null : listener
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_edit_last_ip);

        findViewById(R.id.btn_close).setOnClickListener(v -> dismiss());

        // Splits on every dot with no limit. A null ip yields null and ends onCreate here, leaving
        // only the close button wired.
        List<String> list = ip == null ? null : StringsKt.split(ip, new String[]{"."}, false, 0);
        if (list == null) {
            return;
        }

        // prefix holds the first three octets, the last one is edited
        ObjectRef<String> ipPrefix = new ObjectRef<>();
        ipPrefix.element = "";
        String text = "";
        if (list.size() < 4) {
            for (String part : list) {
                ipPrefix.element = ipPrefix.element + part + ".";
            }
        } else {
            ipPrefix.element = list.get(0) + "." + list.get(1) + "." + list.get(2) + ".";
            text = list.get(3);
        }

        contentEditText = findViewById(R.id.edit_text);
        contentEditText.setText(text);
        contentEditText.requestFocus();
        NetworkUtils2.INSTANCE.showKeyboardDelayed(contentEditText);

        titleText = findViewById(R.id.text_title);
        titleText.setText(title);

        ipText = findViewById(R.id.text_ip);
        ipText.setText(ipPrefix.element);

        confirmText = findViewById(R.id.text_confirm);
        confirmText.setText(confirmLabel);

        confirmText.setOnClickListener(v -> {
            String str = "";
            // Parsing and re-printing normalizes the entry, so "007" is sent as "7". Empty or
            // non-numeric text throws, str stays empty, and the dialog stays open with no
            // callback.
            try {
                int value = Integer.parseInt(contentEditText.getText().toString());
                str = String.valueOf(value);
            } catch (Exception e) {

            }
            if (!TextUtils.isEmpty(str)) {
                if (listener != null) {
                    listener.onConfirm(ipPrefix.element + str);
                }
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.dialogWindowAnim);
        }
    }

    /**
     * Receives the rebuilt address: the fixed prefix plus the parsed last part.
     */
    public interface IpConfirmListener {
        void onConfirm(@NonNull String ip);
    }
}
