/*
 * Lets code that calls Toast.makeText with null text run in tests, by passing an empty text to
 * Robolectric's shadow instead.
 */
package com.dalratra.dalratra;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * A phone's Toast.makeText takes a null text (BaseActivity.showToast builds its toast so and sets
 * the text after); Robolectric's shadow throws on it. This one takes it as an empty text.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // Any non-null text, empty or not, passes through unchanged.
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
