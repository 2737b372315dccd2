/*
 * Holds small UI helpers: a transparent, day/night-aware status bar, dp and sp to pixel
 * conversion, a check for whether an activity class is among the application's tracked activities,
 * and an orientation lock with an API 26 exception.
 */
package com.dalratra.dalratra.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.laki.wifi.R;
import com.dalratra.dalratra.DalratraApplication;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class UiUtils {

    public static final UiUtils INSTANCE = new UiUtils();

    public final void setTransparentStatusBar(final AppCompatActivity activity) {
        if (activity != null) {
            // supportRequestWindowFeature must run before the activity's content view is set, so
            // this method belongs early in onCreate.
            activity.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // The status bar color set next only takes effect with this flag present.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            // light status bar in day mode, colored status bar otherwise

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Only API 29 and up reaches this. In day mode the light-status-bar flag is
                    // OR-ed in so the layout flags stay set; in night mode a color resource is
                    // used instead.
                    if (((activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO)) {
                        activity.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    } else {
                        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.bg_setting_item));
                    }
                }
            }

        }
    }

    public final int dpToPx(final Context context, final int dp) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Unit 1 is dp. The cast truncates: at density 1.5, 3 dp gives 4.5 and returns 4.
        return (int) TypedValue.applyDimension(1, dp, context.getResources().getDisplayMetrics());
    }

    public final int spToPx(final Context context, final int sp) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Unit 2 is sp, so the user's font scale also applies.
        return (int) TypedValue.applyDimension(2, sp, context.getResources().getDisplayMetrics());
    }

    public final boolean isActivityOpen(final Class<?> activityClazz) {
        Intrinsics.checkNotNullParameter(activityClazz, "activityClazz");
        final DalratraApplication application = DalratraApplication.Companion.getInstance();
        final ArrayList<Activity> list = application == null ? null : application.getActivities();
        if (list != null && !list.isEmpty()) {
            for (final Activity activity : list) {
                // Only an exact class match counts; a subclass of activityClazz does not.
                if (Intrinsics.areEqual(activity.getClass(), activityClazz)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void lockOrientation(final Activity activity, final int orientation) {
        if (activity == null) {
            return;
        }
        final Drawable background = activity.getWindow().getDecorView().getBackground();
        // With no decor background, the requested orientation is left unchanged.
        if (background == null) {
            return;
        }
        int lockOrientation = orientation;
        // On API 26 a transparent window keeps an unspecified orientation.
        if (background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == 0
                && Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // Only a ColorDrawable whose color is exactly 0 matches. A translucent non-zero color
            // does not.
            lockOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        activity.setRequestedOrientation(lockOrientation);
    }

    private UiUtils() {
    }
}
