/*
 * Routes every activity start in tests through a parcel round trip, then hands the copy to
 * Robolectric's usual start handling.
 */
package com.dalratra.dalratra;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * On a phone an activity's start intent is parcelled to the system at once, so its extras are a
 * copy taken at that moment; Robolectric keeps the caller's objects. This takes the copy.
 */
@Implements(Instrumentation.class)
public class ShadowParcelingInstrumentation extends ShadowInstrumentation {
    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
            Activity target, Intent intent, int requestCode, Bundle options) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // Writing left the position at the end, so reading must start again from zero to get
            // the intent back.
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            // Without the caller's class loader, Parcelable extras defined by the app could not be
            // rebuilt when the started activity reads them.
            copy.setExtrasClassLoader(who.getClassLoader());
            return super.execStartActivity(who, contextThread, token, target, copy, requestCode, options);
        } finally {
            // The parcel is recycled even when the copy or the start throws, so it always goes
            // back to the pool.
            parcel.recycle();
        }
    }
}
