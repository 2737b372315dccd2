/*
 * Shows a bottom popup with two dynamic DNS choices, "dyndns" and "oray", and returns the one the
 * user taps to the caller. onCreate binds the two rows and their check-mark images, wires the row
 * clicks, and pre-marks whichever value arrived in the "extraDdnsServices" extra. A row tap goes
 * through selectDyndns or selectOray into updateSelection. That method moves the check mark, puts
 * the same key into a result intent and closes the activity, so the caller reads the choice back
 * under the key it sent.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.laki.wifi.R;

import kotlin.jvm.internal.Intrinsics;

public final class DdnsServicesPopupActivity extends BottomPopupActivity {
    private ViewGroup layoutDyn;
    private ViewGroup layoutOray;
    private ImageView imageDyn;
    private ImageView imageOray;

    /**
     * Both row handlers end here. The service must be "dyndns" or "oray"; any other value leaves
     * the check marks as they are and still returns RESULT_OK, with no extra. onCreate must
     * already have bound the check-mark fields, or checkNotNull throws.
     */
    private final void updateSelection(String service) {
        Intent intent = new Intent();
        String dyndns = "dyndns";
        if (Intrinsics.areEqual(dyndns, service)) {
            ImageView imageView = this.imageDyn;
            Intrinsics.checkNotNull(imageView);
            // The hidden check mark is INVISIBLE, so it keeps its space and the rows don't shift.
            imageView.setVisibility(View.VISIBLE);
            ImageView imageView2 = this.imageOray;
            Intrinsics.checkNotNull(imageView2);
            imageView2.setVisibility(View.INVISIBLE);
            // Uses the same key that onCreate reads, so passing this result back as the next
            // launch's extra pre-marks this row.
            intent.putExtra("extraDdnsServices", dyndns);
        } else {
            String oray = "oray";
            if (Intrinsics.areEqual(oray, service)) {
                ImageView imageView3 = this.imageOray;
                Intrinsics.checkNotNull(imageView3);
                imageView3.setVisibility(View.VISIBLE);
                ImageView imageView4 = this.imageDyn;
                Intrinsics.checkNotNull(imageView4);
                imageView4.setVisibility(View.INVISIBLE);
                intent.putExtra("extraDdnsServices", oray);
            }
        }
        // The result must be set before finish() for the caller to receive it.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private final void selectDyndns() {
        updateSelection("dyndns");
    }

    private final void selectOray() {
        updateSelection("oray");
    }

    /**
     * Static target of the row listener lambda; the activity is passed in explicitly and must be
     * non-null.
     */
    private static final void onDyndnsLayoutClick(DdnsServicesPopupActivity ddnsServicesPopupActivity, View view) {
        Intrinsics.checkNotNullParameter(ddnsServicesPopupActivity, "this$0");
        ddnsServicesPopupActivity.selectDyndns();
    }

    private static final void onOrayLayoutClick(DdnsServicesPopupActivity ddnsServicesPopupActivity, View view) {
        Intrinsics.checkNotNullParameter(ddnsServicesPopupActivity, "this$0");
        ddnsServicesPopupActivity.selectOray();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_ddns_services_popup);
        this.layoutDyn = (ViewGroup) findViewById(R.id.layout_dyn);
        this.layoutOray = (ViewGroup) findViewById(R.id.layout_oray);
        this.imageDyn = (ImageView) findViewById(R.id.image_dyn);
        this.imageOray = (ImageView) findViewById(R.id.image_oray);
        ViewGroup viewGroup = this.layoutDyn;
        // A missing row view just gets no listener, so that service cannot be picked, whereas
        // missing image views make checkNotNull throw.
        if (viewGroup != null) {
            viewGroup.setOnClickListener(view -> onDyndnsLayoutClick(this, view));
        }
        viewGroup = this.layoutOray;
        if (viewGroup != null) {
            viewGroup.setOnClickListener(view -> onOrayLayoutClick(this, view));
        }
        String str = "dyndns";
        String str2 = "oray";
        // Mark the service that was passed in as currently selected
        String stringExtra = getIntent().getStringExtra("extraDdnsServices");
        // A null or unrecognised extra matches neither branch, which leaves both check marks at
        // their layout defaults.
        if (Intrinsics.areEqual(str, stringExtra)) {
            ImageView imageView = this.imageDyn;
            Intrinsics.checkNotNull(imageView);
            imageView.setVisibility(View.VISIBLE);
            ImageView imageView2 = this.imageOray;
            Intrinsics.checkNotNull(imageView2);
            imageView2.setVisibility(View.INVISIBLE);
        } else if (Intrinsics.areEqual(str2, stringExtra)) {
            ImageView imageView3 = this.imageOray;
            Intrinsics.checkNotNull(imageView3);
            imageView3.setVisibility(View.VISIBLE);
            imageView3 = this.imageDyn;
            Intrinsics.checkNotNull(imageView3);
            imageView3.setVisibility(View.INVISIBLE);
        }
    }
}
