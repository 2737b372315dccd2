/*
 * Wraps one private SharedPreferences file, opened once when the class loads, behind typed put,
 * get and remove calls. Writes go through apply, so they show up in memory at once and reach disk
 * in the background.
 */
package com.dalratra.dalratra.util;

import android.app.Application;
import android.content.SharedPreferences;

import com.dalratra.dalratra.DalratraApplication;

import kotlin.jvm.internal.Intrinsics;

public final class PrefsStore {

    public static final PrefsStore INSTANCE = new PrefsStore();

    private static SharedPreferences prefs;

    static {
        // Runs on first use of PrefsStore, so the application instance must already exist. If it
        // is null, checkNotNull throws and class initialisation fails.
        final Application application = DalratraApplication.Companion.getInstance();
        Intrinsics.checkNotNull(application);
        prefs = application.getSharedPreferences("dalratra", android.content.Context.MODE_PRIVATE);
    }

    public final <T> void put(final String key, final T value) {
        Intrinsics.checkNotNullParameter(key, "key");
        final SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value == null || value instanceof String) {
            editor.putString(key, (String) value);
        } else {
            // Any other type, such as Double, throws before apply, so nothing is written.
            throw new RuntimeException("invalid format");
        }
        editor.apply();
    }

    public final String getString(final String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // A missing key reads as an empty string, not null.
        return prefs.getString(key, "");
    }

    public final int getInt(final String key, final int defValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        return prefs.getInt(key, defValue);
    }

    public final boolean getBoolean(final String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return prefs.getBoolean(key, false);
    }

    public final void remove(final String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    private PrefsStore() {

    }
}
