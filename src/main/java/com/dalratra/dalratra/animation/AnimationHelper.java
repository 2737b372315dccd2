/*
 * Loads the scale_click animation through the singleton INSTANCE. It also reduces Android's
 * three-callback AnimationListener to a single end callback.
 */
package com.dalratra.dalratra.animation;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.laki.wifi.R;

public final class AnimationHelper {
    public static final AnimationHelper INSTANCE = new AnimationHelper();

    private AnimationHelper() {
    }

    /**
     * Returns null for a null context. Otherwise each call loads a new Animation and attaches a
     * fresh adapter around listener, so the caller only has to start it and wait for onFinished.
     */
    public final Animation loadClickAnimation(Context context, AnimationEndListener listener) {
        if (context == null) {
            return null;
        }
        Context ctx = context.getApplicationContext();
        Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.scale_click);
        animation.setAnimationListener(new AnimationListenerAdapter(listener));
        return animation;
    }

    public interface AnimationEndListener {
        void onFinished();
    }

    /**
     * Forwards only onAnimationEnd to the wrapped listener and ignores start and repeat events.
     */
    private static final class AnimationListenerAdapter implements Animation.AnimationListener {
        final AnimationEndListener listener;

        AnimationListenerAdapter(AnimationEndListener listener) {
            this.listener = listener;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            listener.onFinished();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
