/*
 * Stubs the GIF library's resource setter for Robolectric tests, so GIF-capable image views never
 * reach the native decoder.
 */
package com.dalratra.dalratra;

import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The GIF library decodes in a native library built for the phone, which a host JVM can't load:
 * under Robolectric its image views show every resource as a plain drawable instead.
 */
@Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
public class ShadowGifViewUtils {

    @Implementation
    protected static boolean setResource(ImageView view, boolean background, int resId) {
        // Every call reports false, whatever the view, background flag or resource id.
        return false;
    }
}
