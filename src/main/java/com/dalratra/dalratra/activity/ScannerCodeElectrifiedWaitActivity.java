/*
 * Shows the scanned router's serial number and lets the user go on to the indicator-light step.
 * onCreate binds the two labels and the add button, reads the QR code and serial from the
 * launching intent, derives a model string from the serial, and fills the labels. The add button
 * then passes all three values through hideNoContentView into IndicatorLightActivity.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.util.NetworkUtils2;

import kotlin.jvm.internal.Intrinsics;

public final class ScannerCodeElectrifiedWaitActivity extends TitleBarActivity {

    private String qrCode;
    private String routerModel;
    private String routerSn;

    private TextView snView;
    private TextView routerModelView;

    /**
     * Click handler for the add button; it only delegates to hideNoContentView, which on this
     * screen starts the next activity rather than hiding anything.
     */
    private static final void onAddClick(ScannerCodeElectrifiedWaitActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.hideNoContentView();
    }

    @Override
    public void hideNoContentView() {
        // Sends the values read in onCreate under the same extra keys they were read from, plus
        // the derived model; qrCode and routerSn are null when the launching intent did not carry
        // them.
        Intent intent = new Intent(this, IndicatorLightActivity.class);
        intent.putExtra("qrCode", this.qrCode);
        intent.putExtra("extraRouterSn", this.routerSn);
        intent.putExtra("extraRouterModel", this.routerModel);
        this.startActivity(intent);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dalratra_activity_scanner_code_electrified_wait);
        View view = this.findViewById(R.id.text_version);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.text_version)");
        this.routerModelView = (TextView)view;
        View view1 = this.findViewById(R.id.text_sn);
        Intrinsics.checkNotNullExpressionValue(view1, "findViewById(R.id.text_sn)");
        this.snView = (TextView)view1;
        ScannerCodeElectrifiedWaitActivity activity = this;
        this.findViewById(R.id.text_add).setOnClickListener(view2 -> onAddClick(activity, view2));
        this.setTitleText(this.getString(R.string.trans0194));
        Intent intent = this.getIntent();
        this.qrCode = intent.getStringExtra("qrCode");
        this.routerSn = intent.getStringExtra("extraRouterSn");
        // A missing serial is passed as an empty string, so the lookup always gets a non-null
        // argument.
        this.routerModel = NetworkUtils2.INSTANCE.getDeviceType(this.routerSn == null ? "" : this.routerSn);
        TextView textView = this.routerModelView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRouterVersionTextView");
            throw null;
        }
        // A null model leaves just the bare label; otherwise the label, a colon, a space and the
        // model are shown.
        textView.setText((CharSequence)(this.routerModel == null ? this.getString(R.string.trans0187) : this.getString(R.string.trans0187) + ": " + this.routerModel));
        TextView textView2 = this.routerModelView;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRouterVersionTextView");
            throw null;
        }
        // The model label is filled and then hidden, so only the serial line is visible on this
        // screen.
        textView2.setVisibility(View.GONE);
        TextView textView3 = this.snView;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSnTextView");
            throw null;
        }
        // The label always ends in a colon; the serial follows it directly with no space, unlike
        // the model label.
        textView3.setText((CharSequence)(this.routerSn == null ? Intrinsics.stringPlus(this.getString(R.string.trans0251), ":") : this.getString(R.string.trans0251) + ':' + this.routerSn));
    }
}
