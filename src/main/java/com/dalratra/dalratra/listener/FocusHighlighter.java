/*
 * Mirrors the focus of whichever view it is registered on onto one fixed background view. That
 * view is marked selected while focus is held and unselected once focus leaves.
 */
package com.dalratra.dalratra.listener;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class FocusHighlighter implements View.OnFocusChangeListener {

    private View view;

    public FocusHighlighter(View mBackgroundView) {
        Intrinsics.checkNotNullParameter(mBackgroundView, "mBackgroundView");
        view = mBackgroundView;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Intrinsics.checkNotNullParameter(v, "v");
        view.setSelected(hasFocus);
    }
}
