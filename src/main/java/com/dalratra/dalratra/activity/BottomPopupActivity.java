/*
 * Turns an activity into a popup pinned to the bottom of the screen. Each setContentView overload
 * follows the same three steps. It installs a wrapper layout, puts the caller's content into that
 * layout's popup container, then sizes the window to full width and content height and makes a
 * touch outside close it. contentLayout holds that container and stays null until one of the
 * overloads has run. onCreate locks the screen to portrait.
 */
package com.dalratra.dalratra.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.laki.wifi.R;
import com.dalratra.dalratra.util.UiUtils;

import org.apache.commons.lang3.StringUtils;

abstract public class BottomPopupActivity
        extends AppCompatActivity {

    public ViewGroup contentLayout;

    /**
     * The window attributes are read, changed and written back. Each overload calls this only
     * after the content is in place. setFinishOnTouchOutside(true) makes a tap outside the window
     * finish the activity.
     */
    private void applyPopupWindowLayout() {
        getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);
        setFinishOnTouchOutside(true);
    }

    private void setupPopupLayout() {
        // This must be super: calling this.setContentView would re-enter the overrides below and
        // recurse without end.
        super.setContentView(R.layout.activity_dalratra_bottom_base_popup);
        final View popupContent = this.findViewById(R.id.layout_popup_content);
        // The view with id layout_popup_content must be a ViewGroup, or this cast throws.
        setContentLayout((ViewGroup) popupContent);

    }

    public final ViewGroup getContentLayout() {
        ViewGroup layout = contentLayout;
        return layout;
    }

    public final void setContentLayout(ViewGroup layout) {
        contentLayout = layout;
    }

    public final Toast showToast(String message) {
        // The toast is returned even when nothing is shown, so callers always get an object. When
        // StringUtils.isEmpty(message) is true, it is left without text and never shown.
        Toast toast = Toast.makeText(getApplicationContext(), null, Toast.LENGTH_SHORT);
        // A null or empty message leaves the toast without text and unshown, but it is still
        // returned.
        if (!StringUtils.isEmpty(message)) {
            toast.setText(message);
            toast.show();
        }
        return toast;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.INSTANCE.lockOrientation(BottomPopupActivity.this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void setContentView(int layoutResID) {
        this.setupPopupLayout();
        // Passing the container as root attaches the inflated layout to it.
        this.getLayoutInflater().inflate(layoutResID, this.getContentLayout());
        this.applyPopupWindowLayout();
    }

    @Override
    public void setContentView(View view) {
        setupPopupLayout();
        // Without params, the container's default layout params apply.
        getContentLayout().addView(view);
        applyPopupWindowLayout();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        setupPopupLayout();
        getContentLayout().addView(view, params);
        applyPopupWindowLayout();
    }

}
