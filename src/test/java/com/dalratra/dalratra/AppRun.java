package com.dalratra.dalratra;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: Robolectric hosts the app as a phone would (the manifest's
 * Application and launcher activity), against the stand-in, and prints what the screen shows.
 */
public class AppRun extends AppTestCase {

    @Test
    public void run() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity screen = start(launcher, launch);
        System.out.println("== " + launcher.getSimpleName() + " (stand-in on " + System.getProperty("dalratra.routerHost") + ")");
        for (String text : visibleTexts(screen.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }
}
