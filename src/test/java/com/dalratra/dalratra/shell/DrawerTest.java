/*
 * Tests the home screen's side drawer and the screens it opens, against the server. drawer opens
 * it from the avatar and drives the slide by drawing frames as the main looper's clock moves on;
 * fromDrawer adds a row tap and returns the activity that tap started. The checks cover the
 * drawer's texts, opening it from the setup screen's title, the stored and applied theme, clearing
 * the cache, the update check and the install after a completed download, the FAQ page and its
 * feedback link, and mail links on the setup help page.
 */
package com.dalratra.dalratra.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalratra.dalratra.activity.FAQActivity;
import com.dalratra.dalratra.activity.FeedbackActivity;
import com.dalratra.dalratra.activity.HelpWebActivity;
import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.activity.InitialActivity;
import com.dalratra.dalratra.util.PrefsStore;
import com.google.gson.JsonObject;
import com.laki.wifi.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** The self-center drawer and what it opens: theme, cache, about and app update, FAQ; the FAQ's help page. */
public class DrawerTest extends ShellTestCase {

    private HomeActivity drawer() {
        HomeActivity home = home();
        click(home, R.id.image_avatar);
        slideIn(home);
        return home;
    }

    /** The drawer slides in as frames are drawn. */
    private static void slideIn(Activity activity) {
        // A full-screen 1080 by 1920 canvas gives the decor view something to draw into, since
        // drawing is what moves the drawer along.
        Canvas screen = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        // 30 frames, 16 ms apart, cover about 480 ms of slide, enough for the drawer to be open
        // when the tests check it.
        for (int frame = 0; frame < 30; frame++) {
            later(16);
            activity.getWindow().getDecorView().draw(screen);
        }
    }

    /** The screen a row of the drawer opens. */
    private Activity fromDrawer(int row) {
        HomeActivity home = drawer();
        click(home, row);
        return next(home);
    }

    @Test
    public void theDrawerShowsTheAccountAppVersionAndTheme() {
        HomeActivity home = drawer();
        // The left panel must be open and show the account, the app version formatted as 1.2.0,
        // and the theme label string.
        assertTrue(((DrawerLayout) home.findViewById(R.id.layout_drawer)).isDrawerOpen(home.findViewById(R.id.layout_left)));
        assertTrue(visibleTexts(home.findViewById(R.id.layout_left)).containsAll(List.of(
                OWNER, home.getString(R.string.format_current_version, "1.2.0"), home.getString(R.string.trans0740))));
    }

    @Test
    public void theSetupScreensDrawerOpensFromItsTitle() {
        signIn();
        Activity initial = start(InitialActivity.class);
        View left = initial.findViewById(R.id.layout_left);
        // On the setup screen the drawer opens from the title inside the left panel, not from an
        // avatar.
        left.findViewById(R.id.text_ab_title).performClick();
        slideIn(initial);
        assertTrue(((DrawerLayout) initial.findViewById(R.id.layout_drawer)).isDrawerOpen(left));
    }

    @Test
    public void aChosenThemeIsStoredAndApplied() {
        Activity theme = fromDrawer(R.id.layout_theme);
        // The dark-mode row starts hidden; turning the switch shows it, and tapping it must store
        // 32 under themeMode and set AppCompat's default night mode to yes.
        assertEquals(View.GONE, theme.findViewById(R.id.layout_dark).getVisibility());
        click(theme, R.id.switch_theme);
        click(theme, R.id.layout_dark);
        assertEquals(32, PrefsStore.INSTANCE.getInt("themeMode", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void clearingTheCacheDeletesTheFilesAndShowsTheNewSize() throws Exception {
        // A 2048-byte file in the app's files directory makes the shown size end in KB; after
        // clearing, the size ends in Bytes.
        File cached = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cached.bin");
        Files.write(cached.toPath(), new byte[2048]);
        HomeActivity home = drawer();
        TextView size = home.findViewById(R.id.text_cache_size);
        assertTrue(size.getText().toString().endsWith(" KB"));

        click(home, R.id.layout_clear_cache);
        // Clearing must delete that file and report it with a toast.
        assertFalse(cached.exists());
        assertEquals(home.getString(R.string.trans0247), ShadowToast.getTextOfLatestToast());
        assertTrue(size.getText().toString().endsWith(" Bytes"));
    }

    @Test
    public void aNewerAppVersionIsDownloadedByTheDownloadManager() {
        // The server advertises version code 2 with its APK on the same loopback port, so the
        // about screen offers the update.
        JsonObject apk = standIn.state("apk");
        apk.addProperty("version_code", 2);
        apk.addProperty("version", "1.3.0");
        apk.addProperty("url", "http://" + System.getProperty("dalratra.routerHost") + "/mesh-1.3.0.apk");
        Activity about = fromDrawer(R.id.layout_about);
        click(about, R.id.layout_version_update);
        // The dialog is found by the text naming version 1.3.0, and its positive button starts the
        // download.
        dialogShowing(about.getString(R.string.trans0263, "1.3.0")).findViewById(R.id.text_positive).performClick();

        ShadowDownloadManager downloads = shadowOf((DownloadManager) about.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one download must be queued, for the advertised URL.
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(Uri.parse(apk.get("url").getAsString()), shadowOf(request).getUri());

        // Marks the download done, lets the app install packages, and broadcasts completion for
        // download id 0.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(about.getPackageManager()).setCanRequestPackageInstalls(true);
        about.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        // The completion must start an installer for the APK mime type.
        assertEquals("application/vnd.android.package-archive", shadowOf(about).getNextStartedActivity().getType());
    }

    @Test
    public void anUpToDateAppOrAFailedCheckIsToldOnTheAboutScreen() {
        Activity about = fromDrawer(R.id.layout_about);
        click(about, R.id.layout_version_update);
        // An up-to-date app is reported with this toast.
        waitFor(() -> about.getString(R.string.trans0259).equals(ShadowToast.getTextOfLatestToast()));

        // Only the next version check fails, so the second tap must get the failure toast.
        standIn.failNext("apk.latest_version.get", 500, 0);
        click(about, R.id.layout_version_update);
        waitFor(() -> about.getString(R.string.trans0283).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theFaqPageLoadsAndLeadsToFeedback() {
        FAQActivity faq = (FAQActivity) fromDrawer(R.id.layout_feedback);
        // The FAQ's web view must have loaded the FAQ address and the screen must show its title
        // string; the right title button must then start the feedback screen.
        assertEquals("https://www.vendor.example/faq/", shadowOf((WebView) faq.findViewById(R.id.web_network_config)).getLastLoadedUrl());
        assertTrue(texts(faq).contains(faq.getString(R.string.trans0128)));
        click(faq, R.id.text_title_right);
        assertEquals(FeedbackActivity.class.getName(), started(faq));
    }

    @Test
    public void theSetupHelpPageHandsMailLinksToTheMailApp() {
        signIn();
        Activity initial = start(InitialActivity.class);
        click(initial, R.id.text_help);
        HelpWebActivity help = (HelpWebActivity) next(initial);
        WebView page = help.findViewById(R.id.web_network_config);
        assertEquals("https://www.router-vendor.example/faq/", shadowOf(page).getLastLoadedUrl());

        // Calls the client's override as the web view would for a tapped mail link; the page must
        // hand it to a mail app as a SENDTO intent with the same address.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:support@router-vendor.example");
        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@router-vendor.example", mail.getDataString());
    }
}
