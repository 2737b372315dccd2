/*
 * Bottom popup that lets the user choose a login type. Each type button plays a click animation,
 * and when the animation ends, LoginTypeResultListener returns the type and finishes. The close
 * button finishes without setting a result. onCreate shows either the mobile row or the email row,
 * depending on the current type passed in.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.laki.wifi.R;
import com.dalratra.dalratra.animation.AnimationHelper;

import kotlin.jvm.internal.Intrinsics;

public final class LoginTypeSelectActivity extends BottomPopupActivity implements View.OnClickListener {
    private static final void onCloseClick(LoginTypeSelectActivity loginTypeSelectActivity, View view) {
        Intrinsics.checkNotNullParameter(loginTypeSelectActivity, "this$0");
        // Finishing without setResult leaves the caller with the default cancelled result.
        loginTypeSelectActivity.finish();
    }

    @Override
    public void onClick(View view) {
        // The result is set only after the animation ends, so the screen stays open while the
        // animation plays.
        Animation animation = AnimationHelper.INSTANCE.loadClickAnimation(this, new LoginTypeResultListener(view, this));
        // With a null view the animation is built but never started.
        if (view != null) {
            view.startAnimation(animation);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView( R.layout.activity_login_type_select);
        View findViewById = findViewById(R.id.text_mobile);
        View findViewById2 = findViewById(R.id.text_email);
        findViewById.setOnClickListener(this);
        findViewById2.setOnClickListener(this);
        ((ImageButton) findViewById(R.id.image_facebook)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.image_google)).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                onCloseClick(LoginTypeSelectActivity.this, view);
            }
        });
        Intent intent = getIntent();
        // Only the alternative to the current type is offered. When the current type is
        // "email_password", mobile is shown and email is hidden; otherwise it is the
        // reverse.
        if (Intrinsics.areEqual(intent == null ? null : intent.getStringExtra("extraLoginType"), "email_password")) {
            findViewById.setVisibility(View.VISIBLE);
            findViewById2.setVisibility(View.GONE);
            return;
        }
        findViewById.setVisibility(View.GONE);
        findViewById2.setVisibility(View.VISIBLE);
    }

}
