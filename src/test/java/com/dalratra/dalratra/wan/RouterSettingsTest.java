package com.dalratra.dalratra.wan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalratra.dalratra.activity.AdminSettingsActivity;
import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.activity.TimeZoneActivity;
import com.dalratra.dalratra.advanced.AdvancedTestCase;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.AesCipher;
import com.dalratra.dalratra.util.PrefsStore;
import com.laki.wifi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The router's admin password, its time zone. */
public class RouterSettingsTest extends AdvancedTestCase {

    /** The settings tab of the home screen, once its first loads are back. */
    private HomeActivity settings() {
        signIn();
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.layout_setting);
        settle(home);
        return home;
    }

    private Activity adminPassword(String password) {
        HomeActivity home = settings();
        click(home, R.id.layout_admin_password);
        Activity admin = next(home);
        assertEquals(AdminSettingsActivity.class, admin.getClass());
        // Types and submits in one step, and callers check the outcome afterwards. A rejected
        // password leaves the screen open for a second attempt on the same activity.
        type(admin, R.id.edit_text_password, password);
        click(admin, R.id.button_done);
        settle(admin);
        return admin;
    }

    private static void pick(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh from the adapter with no view to reuse, so its texts can be
            // read even if the list was never laid out. The first row containing the text is
            // clicked.
            View row = list.getAdapter().getView(i, null, list);
            if (visibleTexts(row).toString().contains(text)) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        // Reaching here means no row held the text, and the test fails instead of going on without
        // a click.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void theAdminPasswordIsChangedAndKeptForTheRouterLogin() {
        Activity admin = adminPassword("newadmin99");
        assertTrue(admin.isFinishing());
        assertEquals("newadmin99", standIn.state("router").get("admin_password").getAsString());
        // The stored entry is decrypted with a null first argument and must equal the password
        // that was typed.
        assertEquals("newadmin99", AesCipher.INSTANCE.decrypt(null, PrefsStore.INSTANCE.getString(GATEWAY)));
    }

    @Test
    public void theAdminPasswordNeeds8To24CharactersAndARefusalKeepsTheOldOne() {
        // "short1" has six characters, under the minimum of eight.
        Activity admin = adminPassword("short1");
        assertEquals(admin.getString(R.string.trans0169), ShadowToast.getTextOfLatestToast());
        standIn.failNext("mesh.config.admin.update", 400, 600104);
        type(admin, R.id.edit_text_password, "newadmin99");
        click(admin, R.id.button_done);
        settle(admin);
        assertFalse(admin.isFinishing());
        assertEquals("admin1234", standIn.state("router").get("admin_password").getAsString());
        // The refused change must leave nothing written under GATEWAY.
        assertEquals("", PrefsStore.INSTANCE.getString(GATEWAY));
    }

    @Test
    public void theTimeZoneIsShownAndChanged() {
        HomeActivity home = settings();
        waitFor(() -> ((TextView) home.findViewById(R.id.text_timezone)).getText().toString().contains("London"));
        click(home, R.id.layout_timezone);
        Activity zones = next(home);
        assertEquals(TimeZoneActivity.class, zones.getClass());
        pick(zones.findViewById(R.id.list_timezone), "Hawaii");
        waitFor(zones::isFinishing);
        // Hawaii is expected as offset -600, ten hours behind in minutes, at position 2 of the
        // list. The app's own time zone must name it too.
        assertEquals(-600, standIn.state("timezone").get("offset").getAsInt());
        assertEquals(2, standIn.state("timezone").get("position").getAsInt());
        assertTrue(UtilsManager.Companion.getInstance(home).getTimeZone().contains("Hawaii"));
    }

    @Test
    public void aRefusedTimeZoneIsNotKept() {
        HomeActivity home = settings();
        click(home, R.id.layout_timezone);
        Activity zones = next(home);
        standIn.failNext("mesh.config.timezone.update", 400, 600104);
        pick(zones.findViewById(R.id.list_timezone), "Hawaii");
        settle(zones);
        assertFalse(zones.isFinishing());
        // The offset stays at its starting 0.
        assertEquals(0, standIn.state("timezone").get("offset").getAsInt());
    }
}
