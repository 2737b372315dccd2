package com.dalratra.dalratra.listener;

import android.view.View;

import g.k.c.Intrinsics;

public final class FocusHighlighter implements View.OnFocusChangeListener {

    private View view;

    public FocusHighlighter(View mBackgroundView) {
        Intrinsics.d(mBackgroundView, "mBackgroundView");
        view = mBackgroundView;
    }

    /**
     * The background view's selected state follows the focus of the listened view. v is only
     * null-checked.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Intrinsics.d(v, "v");
        view.setSelected(hasFocus);
    }
}
