/*
 * Lets the user choose a light theme, a dark theme or the system setting, applies the choice
 * through AppCompat night mode and stores it under the "themeMode" preference. The slide switch
 * picks follow-system when it opens and a fixed mode when it closes, and the light and dark rows
 * pick a fixed mode directly. Every path ends in applyThemeMode, which updates the rows, sets and
 * re-applies the default night mode, and saves the value. onResume reads that value back, so
 * onCreate must have bound the views before it runs.
 */
package com.dalratra.dalratra.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;

import com.laki.wifi.R;
import com.dalratra.dalratra.util.PrefsStore;
import com.dalratra.dalratra.view.SlideSwitch;

import kotlin.jvm.internal.Intrinsics;

public final class ThemeConfigurationActivity extends TitleBarActivity implements SlideSwitch.SlideListener {
    public ImageView mDarkRadio;
    public View mDarkLayout;
    public ImageView mLightRadio;
    public View mLightLayout;
    public SlideSwitch mThemeSwitch;

    /**
     * uiMode is expected to be one of the Configuration night constants: UI_MODE_NIGHT_NO (0x10),
     * UI_MODE_NIGHT_YES (0x20) or UI_MODE_NIGHT_UNDEFINED (0), which the code uses to mean
     * follow-system. Any other value skips the switch but is still re-applied and stored as given.
     */
    private void applyThemeMode(int uiMode) {
        switch (uiMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                getMLightLayout().setVisibility(View.VISIBLE);
                getMDarkLayout().setVisibility(View.VISIBLE);
                getMLightRadio().setSelected(true);
                getMDarkRadio().setSelected(false);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                getMLightLayout().setVisibility(View.VISIBLE);
                getMDarkLayout().setVisibility(View.VISIBLE);
                getMLightRadio().setSelected(false);
                getMDarkRadio().setSelected(true);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            // Follow-system hides both fixed-mode rows and leaves their radio marks as they were.
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                getMLightLayout().setVisibility(View.GONE);
                getMDarkLayout().setVisibility(View.GONE);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            default:
                break;
        }
        // setDefaultNightMode only records the mode, and applyDayNight asks this activity's
        // delegate to apply it now.
        getDelegate().applyDayNight();
        // onResume reads this int back: 0 restores follow-system, and any other value is
        // re-applied as a fixed mode.
        PrefsStore.INSTANCE.put("themeMode", uiMode);
    }

    @Override
    public void close(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Sliding the switch off pins whatever mode the configuration currently shows. The mask
        // keeps only the night bits, so a dark configuration gives 0x20 and selects the dark row.
        applyThemeMode(getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    /**
     * Lazy-initialised view getter: it throws UninitializedPropertyAccessException if read before
     * onCreate binds the view. That call always throws, so the return null after it is never
     * reached.
     */
    public final ImageView getMDarkRadio() {
        ImageView imageView = this.mDarkRadio;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mDarkRadio");
        return null;
    }

    public final View getMDarkLayout() {
        View view = this.mDarkLayout;
        if (view != null) {
            return view;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mDarkLayout");
        return null;
    }

    public final ImageView getMLightRadio() {
        ImageView imageView = this.mLightRadio;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mLightRadio");
        return null;
    }

    public final View getMLightLayout() {
        View view = this.mLightLayout;
        if (view != null) {
            return view;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mLightLayout");
        return null;
    }

    public final SlideSwitch getMThemeSwitch() {
        SlideSwitch slideSwitch = this.mThemeSwitch;
        if (slideSwitch != null) {
            return slideSwitch;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mThemeSwitch");
        return null;
    }

    /**
     * The setters reject null, so the getters' null check only catches a field that was never set.
     */
    public final void setMDarkRadio(ImageView imageView) {
        Intrinsics.checkNotNullParameter(imageView, "<set-?>");
        this.mDarkRadio = imageView;
    }

    public final void setMLightRadio(ImageView imageView) {
        Intrinsics.checkNotNullParameter(imageView, "<set-?>");
        this.mLightRadio = imageView;
    }

    public final void setMThemeSwitch(SlideSwitch slideSwitch) {
        Intrinsics.checkNotNullParameter(slideSwitch, "<set-?>");
        this.mThemeSwitch = slideSwitch;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // All five views are stored before any listener is attached, because applyThemeMode reads
        // every one of them.
        setContentView(R.layout.activity_theme_configuration);
        View findViewById = findViewById(R.id.layout_light);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.layout_light)");
        setMLightLayout(findViewById);
        View findViewById2 = findViewById(R.id.layout_dark);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.layout_dark)");
        setMDarkLayout(findViewById2);
        View findViewById3 = findViewById(R.id.radio_light);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.radio_light)");
        setMLightRadio((ImageView) findViewById3);
        View findViewById4 = findViewById(R.id.radio_dark);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(R.id.radio_dark)");
        setMDarkRadio((ImageView) findViewById4);
        View findViewById5 = findViewById(R.id.switch_theme);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(R.id.switch_theme)");
        setMThemeSwitch((SlideSwitch) findViewById5);
        // The activity itself receives the switch's open and close callbacks.
        getMThemeSwitch().setSlideListener(this);
        // Tapping a row fixes light (UI_MODE_NIGHT_NO) or dark (UI_MODE_NIGHT_YES) and leaves the
        // switch state unchanged.
        getMLightLayout().setOnClickListener(view -> applyThemeMode(Configuration.UI_MODE_NIGHT_NO));
        getMDarkLayout()
                .setOnClickListener(view -> applyThemeMode(Configuration.UI_MODE_NIGHT_YES));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing preference reads as 0, so a first run starts in follow-system with the switch
        // on. The switch state is set before the mode is applied so that both match the stored
        // value.
        if (PrefsStore.INSTANCE.getInt("themeMode", 0) == 0) {
            getMThemeSwitch().setState(true);
            applyThemeMode(0);
        } else {
            getMThemeSwitch().setState(false);
            // The manual case is applied from the stored value.
            applyThemeMode(PrefsStore.INSTANCE.getInt("themeMode", 0));
        }
    }

    @Override
    public void open(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Sliding on returns to follow-system (0), which hides the fixed-mode rows.
        applyThemeMode(0);
    }

    public final void setMDarkLayout(View view) {
        Intrinsics.checkNotNullParameter(view, "<set-?>");
        this.mDarkLayout = view;
    }

    public final void setMLightLayout(View view) {
        Intrinsics.checkNotNullParameter(view, "<set-?>");
        this.mLightLayout = view;
    }
}
