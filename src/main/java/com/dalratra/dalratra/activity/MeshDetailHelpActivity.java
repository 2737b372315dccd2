/*
 * Shows a help screen with an error sample image, a correct sample image and an explanatory text.
 * onCreate binds the three views, then picks the image pair by device type. When NetworkUtils2
 * reports "M6" for the gateway id stored in UtilsManager, the M6 drawables are used; otherwise the
 * generic help drawables are used. The text comes from string resource trans0595 and is applied
 * through TextViewUtils rather than set directly.
 */
package com.dalratra.dalratra.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.util.TextViewUtils;

import kotlin.jvm.internal.Intrinsics;

public final class MeshDetailHelpActivity extends BaseActivity {
    private ImageView errorSampleView;
    private ImageView rightSampleView;
    private TextView helpDetailTextView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.dalratra_activity_mesh_detail_help);
        View findViewById = findViewById(R.id.text_help_detail);
        // Each lookup is checked at once, so a layout missing one of these ids fails here with
        // that id in the message, not later when the view is used.
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.text_help_detail)");
        this.helpDetailTextView = (TextView) findViewById;
        View findViewById2 = findViewById(R.id.image_error_sample);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.image_error_sample)");
        this.errorSampleView = (ImageView) findViewById2;
        View findViewById3 = findViewById(R.id.image_right_sample);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.image_right_sample)");
        this.rightSampleView = (ImageView) findViewById3;
        NetworkUtils2 companion = NetworkUtils2.INSTANCE;
        UtilsManager.Companion companion2 = UtilsManager.Companion;
        // The literal is the first argument of areEqual, so a null device type does not throw and
        // falls to the generic branch.
        if (Intrinsics.areEqual("M6", companion.getDeviceType(companion2.getInstance(this).getGatewayId()))) {
            ImageView imageView3 = this.errorSampleView;
            // The fields were assigned checked non-null views just above, so these guards do not
            // fire during onCreate.
            if (imageView3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mErrorSampleImageView");
            }
            imageView3.setImageResource(R.drawable.img_add_plug_home_m6_error);
            ImageView imageView4 = this.rightSampleView;
            if (imageView4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRightSampleImageView");
            } else {
                imageView4.setImageResource(R.drawable.img_add_plug_home_m6_right);
            }
        } else {
            ImageView imageView5 = this.errorSampleView;
            if (imageView5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mErrorSampleImageView");
            }
            imageView5.setImageResource(R.drawable.img_help_error);
            ImageView imageView6 = this.rightSampleView;
            if (imageView6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRightSampleImageView");
            } else {
                imageView6.setImageResource(R.drawable.img_help_right);
            }
        }
        TextViewUtils companion3 = TextViewUtils.INSTANCE;
        TextView textView = this.helpDetailTextView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mHelpDetailTextView");
        } else {
            companion3.setText(textView, getString(R.string.trans0595));
        }
    }
}
