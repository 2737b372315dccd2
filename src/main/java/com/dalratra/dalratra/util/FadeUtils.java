/*
 * Shows or hides a view with an alpha fade. The visibility is set at once, then an AlphaAnimation
 * runs for the given duration, from 0 to 1 when showing and from 1 to 0 when hiding. A private
 * listener clears the animation when it ends.
 */
package com.dalratra.dalratra.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;

import kotlin.jvm.internal.Intrinsics;

public final class FadeUtils {

    public static final FadeUtils INSTANCE = new FadeUtils();

    public enum VisibilityState {
        // show with fade animation.
        STATE_SHOW,
        // hidden with fade animation.
        STATE_HIDDEN
    }

    public final void setVisibilityAnimated(final View view, final VisibilityState state, final long duration) {
        Intrinsics.checkNotNullParameter(state, "state");
        // A null view is silently ignored, but a null state has already thrown above.
        if (view == null) {
            return;
        }
        if (state == VisibilityState.STATE_SHOW) {
            view.setVisibility(View.VISIBLE);
        } else if (state == VisibilityState.STATE_HIDDEN) {
            view.setVisibility(View.GONE);
        }
        final float fromAlpha = state == VisibilityState.STATE_SHOW ? 0f
                : state == VisibilityState.STATE_HIDDEN ? 1f
                : 0f;
        final float toAlpha = state == VisibilityState.STATE_SHOW ? 1f
                : state == VisibilityState.STATE_HIDDEN ? 0f
                : 0f;
        final AlphaAnimation anim = new AlphaAnimation(fromAlpha, toAlpha);
        anim.setDuration(duration);
        // Fill-after holds the end alpha until the listener clears the animation.
        anim.setFillAfter(true);
        anim.setAnimationListener(new FadeAnimationListener(view));
        view.setAnimation(anim);
        anim.start();
    }

    private static final class FadeAnimationListener implements Animation.AnimationListener {

        private final View view;

        @Override
        public void onAnimationEnd(final Animation animation) {
            // Clearing the animation drops the held end alpha, so the view draws at its own alpha
            // again. Any view that is not GONE is then forced to VISIBLE.
            view.clearAnimation();
            if (view.getVisibility() != View.GONE) {
                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public void onAnimationStart(final Animation animation) {
        }

        private FadeAnimationListener(final View view) {
            this.view = view;
        }
    }

    private FadeUtils() {

    }
}
