/*
 * Runs when the click animation on the login-type picker ends and returns the chosen type to the
 * caller. It maps the clicked view's id to a type string, sets RESULT_OK on the activity with that
 * string under "extraLoginType", and finishes the activity.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.laki.wifi.R;
import com.dalratra.dalratra.animation.AnimationHelper;

public final class LoginTypeResultListener implements AnimationHelper.AnimationEndListener {
    final View clickedView;
    final LoginTypeSelectActivity activity;

    LoginTypeResultListener(View view, LoginTypeSelectActivity loginTypeSelectActivity) {
        this.clickedView = view;
        this.activity = loginTypeSelectActivity;
    }

    @Override
    public void onFinished(){
        // Map the clicked view to the login type returned to the caller
        String string;
        // A null view yields no id and falls through to the default branch.
        Integer viewId = this.clickedView == null ? null : this.clickedView.getId();

        if (viewId != null && viewId == R.id.text_mobile) {
            string = "mobile_password";
        } else if (viewId != null && viewId == R.id.image_facebook) {
            string = "facebook";
        } else if (viewId != null && viewId == R.id.image_google) {
            string = "google";
        } else {
            // Any other id, including the email row, and a null view all return "email_password".
            string = "email_password";
        }
        Intent s = new Intent().putExtra("extraLoginType", string);
        this.activity.setResult(Activity.RESULT_OK, s );
        this.activity.finish();
    }
}
