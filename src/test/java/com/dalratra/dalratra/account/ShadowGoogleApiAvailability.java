/*
 * Makes Google Play services report as available in the tests that apply this shadow, so sign-in
 * takes the Play services route.
 */
package com.dalratra.dalratra.account;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's part of Google sign-in: a phone with Play services reports them available (0). */
@Implements(className = "com.google.android.gms.common.GoogleApiAvailability", isInAndroidSdk = false)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minVersion) {
        // The context and the minimum version are ignored.
        return 0;
    }
}
