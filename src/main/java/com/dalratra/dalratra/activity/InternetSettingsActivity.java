/*
 * Lets the user pick one of three internet connection types and returns the choice to the caller
 * as an activity result. onCreate binds the three check-mark views and the dynamic row's title,
 * reads the protocol and the current type from the launching intent, and wires each row's click to
 * a handler. It then calls updateViews to mark the current selection. Each click handler passes a
 * fixed string to returnSettingType, except the dynamic row, which returns "auto" for "ipv6" and
 * "dhcp" otherwise. The view fields are assigned only in onCreate, so updateViews and the handlers
 * depend on it having run first.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.laki.wifi.R;

import kotlin.jvm.internal.Intrinsics;

public final class InternetSettingsActivity extends TitleBarActivity {
    /**
     * Starts as "ipv4", but onCreate overwrites it with the intent extra, which is null when the
     * extra is absent. A null value behaves like any protocol other than "ipv6".
     */
    private String mProtocolType;
    /**
     * The three check marks and the dynamic row's title are assigned only in onCreate. Each use
     * checks for null and throws an uninitialized-property exception if onCreate has not run.
     */
    private View   mPppoeImageView;
    private View   mDynamicImageView;
    private View   mStaticImageView;
    private TextView mDynamicTextView;

    public InternetSettingsActivity() {
        super();
        mProtocolType = "ipv4";
    }

    /**
     * The caller reads the chosen type from "extraInternetSettingType".
     */
    private final void returnSettingType(String str) {
        Intent putExtra = new Intent().putExtra("extraInternetSettingType", str);
        setResult(Activity.RESULT_OK, putExtra);
        finish();
    }

    private static final void onPppoeClick(InternetSettingsActivity internetSettingsActivity, View view) {
        Intrinsics.checkNotNullParameter(internetSettingsActivity, "this$0");
        internetSettingsActivity.returnSettingType("pppoe");
    }

    /**
     * Example: protocol "ipv6" returns "auto"; "ipv4" or a missing protocol returns "dhcp".
     * updateViews marks the dynamic row for either value, so the same mark appears when this
     * screen is reopened with the result.
     */
    private static final void onDynamicClick(InternetSettingsActivity internetSettingsActivity, View view) {
        Intrinsics.checkNotNullParameter(internetSettingsActivity, "this$0");
        internetSettingsActivity.returnSettingType(Intrinsics.areEqual(internetSettingsActivity.mProtocolType, "ipv6")
                ? "auto"
                : "dhcp");
    }

    private static final void onStaticClick(InternetSettingsActivity internetSettingsActivity, View view) {
        Intrinsics.checkNotNullParameter(internetSettingsActivity, "this$0");
        internetSettingsActivity.returnSettingType("static");
    }

    /**
     * settingType is the current setting type. The dynamic row's title follows the protocol.
     * Exactly one of the three check marks is shown for a known type. "auto" and "dhcp" both mark
     * the dynamic row, which matches what onDynamicClick returns.
     */
    private final void updateViews(String settingType, String protocol) {
        // The title is set before settingType is checked, so it follows the protocol even when no
        // current type was passed.
        TextView textView = mDynamicTextView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDynamicTextView");
            throw null;
        }
        textView.setText(Intrinsics.areEqual("ipv6", protocol)
                ? getText(R.string.trans0696)
                : getText(R.string.trans0146));
        // With no current type, all three marks keep the visibility they have in the layout.
        if (settingType == null) {
            return;
        }
        // A string that matches no case also leaves the marks untouched, because the switch has no
        // default branch.
        switch (settingType) {
            case "dhcp":
            case "auto": {
                View view = this.mPppoeImageView;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mPppoeImageView");
                    throw null;
                }
                // Hidden marks keep their layout space, so the
                // rows do not shift when the selection changes.
                view.setVisibility(View.INVISIBLE);
                View view2 = this.mDynamicImageView;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mDynamicImageView");
                    throw null;
                }
                view2.setVisibility(View.VISIBLE);
                View view3 = this.mStaticImageView;
                if (view3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mStaticImageView");
                    throw null;
                }
                view3.setVisibility(View.INVISIBLE);
                break;
            }
            // PPPoE selected: its mark is shown and the other two are hidden.
            case "pppoe":
                View view4 = this.mPppoeImageView;
                if (view4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mPppoeImageView");
                    throw null;
                }

                view4.setVisibility(View.VISIBLE);
                View view5 = this.mDynamicImageView;
                if (view5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mDynamicImageView");
                    throw null;
                }
                view5.setVisibility(View.INVISIBLE);
                View view6 = this.mStaticImageView;
                if (view6 != null) {
                    view6.setVisibility(View.INVISIBLE);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mStaticImageView");
                    throw null;
                }
                break;
            // Static selected: the other two marks are hidden first, and the method returns right
            // after showing this one.
            case "static": {
                View view7 = this.mPppoeImageView;
                if (view7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mPppoeImageView");
                    throw null;
                }
                view7.setVisibility(View.INVISIBLE);
                View view8 = this.mDynamicImageView;
                if (view8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mDynamicImageView");
                    throw null;
                }
                view8.setVisibility(View.INVISIBLE);
                View view9 = this.mStaticImageView;
                if (view9 != null) {
                    view9.setVisibility(View.VISIBLE);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mStaticImageView");
                    throw null;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before any findViewById call; otherwise the lookups return null
        // and the not-null checks below throw.
        setContentView(R.layout.dalratra_activity_internet_settings);
        View findViewById = findViewById(R.id.image_pppoe);
        // Each lookup is checked at once, so a missing view id fails here, naming the expression,
        // rather than later in updateViews.
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.image_pppoe)");
        mPppoeImageView = findViewById;
        View findViewById2 = findViewById(R.id.image_dynamic);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.image_dynamic)");
        mDynamicImageView = findViewById2;
        View findViewById3 = findViewById(R.id.image_static);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.image_static)");
        mStaticImageView = findViewById3;
        View findViewById4 = findViewById(R.id.text_dynamic_ip_title);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(R.id.text_dynamic_ip_title)");
        mDynamicTextView = (TextView) findViewById4;
        setTitleText(getString(R.string.trans0142));
        // Must be read before updateViews runs and before any click, because both the dynamic
        // title and the dynamic row's result depend on it.
        mProtocolType = getIntent().getStringExtra("extraInternetProtocolType");
        findViewById(R.id.layout_pppoe).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                onPppoeClick(InternetSettingsActivity.this, view);
            }
        });
        findViewById(R.id.layout_dynamic_ip).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick (View view) {
                onDynamicClick(InternetSettingsActivity.this, view);
            }
        });
        findViewById(R.id.layout_static_ip).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                onStaticClick(InternetSettingsActivity.this, view);
            }
        });
        // Runs last, after every view field is assigned, because updateViews throws on any field
        // that is still unassigned.
        updateViews(getIntent().getStringExtra("extraInternetSettingType"), mProtocolType);
    }

}
