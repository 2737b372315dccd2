/*
 * Exercises what the application object sets up for the whole process. It covers a crash handler
 * that writes crash.txt and passes the crash to the handler it replaced, the activity list and
 * foreground tracker, the language limits, the stored theme, and the update check on launcher
 * starts. RUNTIME plays the handler a phone's runtime installs, and it is set before the tests so
 * the app's handler chains to it. Tests read handedOn to see what reached RUNTIME.
 */
package com.dalratra.dalratra.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;

import com.dalratra.dalratra.DalratraApplication;
import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.activity.PrivacyPolicyHintActivity;
import com.dalratra.dalratra.prefs.ActivityTracker;
import com.dalratra.dalratra.util.PrefsStore;
import com.laki.wifi.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The crash file, the process setup, the silent update check on launcher starts. */
public class ProcessTest extends ShellTestCase {
    /**
     * Static, so it outlives the application instances Robolectric builds for each test.
     */
    private static final List<Throwable> handedOn = new ArrayList<>();
    /** The handler a phone's runtime has installed before the app's process starts. */
    private static final Thread.UncaughtExceptionHandler RUNTIME = (thread, e) -> handedOn.add(e);

    @BeforeClass
    public static void runtimeCrashHandler() {
        // Installed before the first test, so the application built for it finds RUNTIME as the
        // handler already in place.
        Thread.setDefaultUncaughtExceptionHandler(RUNTIME);
    }

    @Test
    public void aCrashIsWrittenToTheCrashFileThenHandedOn() throws Exception {
        RuntimeException crash = new IllegalStateException("worker failed");
        // An uncaught throw on another thread goes through the default handler chain as a real
        // crash does, and join waits until that handling is done.
        Thread worker = new Thread(() -> {
            throw crash;
        });
        worker.start();
        worker.join();

        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "crash.txt");
        // getExternalFilesDir(null) is the app's external files root, which is where crash.txt is
        // written.
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("java.lang.IllegalStateException: worker failed"));
        assertTrue(handedOn.contains(crash));
    }

    @Test
    @Config(qualifiers = "fr")
    public void activitiesAreListedTrackedAndShownInASupportedLanguage() {
        DalratraApplication app = (DalratraApplication) RuntimeEnvironment.getApplication();
        ActivityController<PrivacyPolicyHintActivity> screen = Robolectric.buildActivity(PrivacyPolicyHintActivity.class).setup();
        Activity privacy = screen.get();
        // setup() took the activity through create, start and resume, so it is listed and the
        // tracker reads FOREGROUND.
        assertTrue(app.getActivities().contains(privacy));
        assertEquals(ActivityTracker.ForegroundState.FOREGROUND, ActivityTracker.Companion.getInstance().getState());
        // The device is set to French, yet both the resources and the default locale end in
        // English.
        assertEquals("en", privacy.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("en", Locale.getDefault().getLanguage());

        // Destroying the only activity must flip the tracker to BACKGROUND and drop the activity
        // from the list.
        screen.pause().stop().destroy();
        assertEquals(ActivityTracker.ForegroundState.BACKGROUND, ActivityTracker.Companion.getInstance().getState());
        assertFalse(app.getActivities().contains(privacy));
    }

    @Test
    public void theStoredThemeIsAppliedWhenTheProcessStarts() {
        // The value is stored before onCreate runs again, because the theme is applied at process
        // start; the assert below gives the mode it must yield.
        PrefsStore.INSTANCE.put("themeMode", 32);
        // The next start of the process, on the runtime's crash handler as every start is.
        Thread.UncaughtExceptionHandler started = Thread.getDefaultUncaughtExceptionHandler();
        // RUNTIME is put back first so the handler onCreate installs chains to it, not to the one
        // the earlier start installed. The previous handler is restored afterwards.
        Thread.setDefaultUncaughtExceptionHandler(RUNTIME);
        RuntimeEnvironment.getApplication().onCreate();
        Thread.setDefaultUncaughtExceptionHandler(started);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void aLauncherStartChecksSilentlyForANewerApp() {
        // A higher version code with a download on the router host makes the latest-version answer
        // an update.
        standIn.state("apk").addProperty("version_code", 2);
        standIn.state("apk").addProperty("version", "1.3.0");
        standIn.state("apk").addProperty("url", "http://" + System.getProperty("dalratra.routerHost") + "/mesh-1.3.0.apk");
        signIn();
        start(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("extraStartFromLauncher", true));
        // One second lets the launcher-start check run, and its dialog must name the new version.
        later(1000);
        dialogShowing(RuntimeEnvironment.getApplication().getString(R.string.trans0263, "1.3.0"));
    }
}
