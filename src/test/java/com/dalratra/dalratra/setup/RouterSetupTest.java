/*
 * Tests the gateway setup flow end to end against standIn. A factory-fresh router gets a new Wi-Fi
 * name and password and is bound to u1. A router without internet is sent through the WAN settings
 * before binding resumes. The settings page rejects bad names and passwords with a toast, and a
 * failed internet check can be reloaded. Each step is driven by clicks, with await taking the next
 * screen once its reply has come, and the final asserts read standIn's state to see what the app
 * wrote.
 */
package com.dalratra.dalratra.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dalratra.dalratra.activity.AddRouterStepTwoActivity;
import com.dalratra.dalratra.activity.AddTypeSelectActivity;
import com.dalratra.dalratra.activity.BindCheckWanStatusPopupActivity;
import com.dalratra.dalratra.activity.BindNetworkAbnormalActivity;
import com.dalratra.dalratra.activity.BindNetworkNormalActivity;
import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.activity.InitialActivity;
import com.dalratra.dalratra.activity.InitialRouterSettingsActivity;
import com.dalratra.dalratra.activity.InternetSettingActivity;
import com.dalratra.dalratra.activity.RecheckRouterAdministratorPasswordActivity;
import com.google.gson.JsonParser;
import com.laki.wifi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Setting up a new router and creating a mesh. */
public class RouterSetupTest extends SetupTestCase {

    @Test
    public void ownerSetsUpAFactoryFreshRouterAndLandsOnHome() {
        // The router is made factory fresh before any screen starts, so the first state the app
        // reads is an initial router with no owner.
        factoryFreshRouter();
        signIn();
        Activity initial = start(InitialActivity.class);
        click(initial, R.id.layout_device1);
        Activity stepOne = next(initial);
        click(stepOne, R.id.text_next);
        Activity stepTwo = next(stepOne);
        click(stepTwo, R.id.text_done);
        // For an initial router, the second step leads to the Wi-Fi settings page; for a
        // configured one it leads to the admin login.
        Activity settings = await(stepTwo, 0);
        assertEquals(InitialRouterSettingsActivity.class, settings.getClass());
        type(settings, R.id.edit_text_wifi_name, "NewMesh");
        type(settings, R.id.edit_text_wifi_password, "newpass12");
        click(settings, R.id.button_done);
        // The settings page opens an intermediate screen, which opens BindNetworkNormalActivity
        // after up to two seconds of timers per round.
        Activity normal = await(next(settings), 2);
        assertEquals(BindNetworkNormalActivity.class, normal.getClass());
        click(normal, R.id.text_done);
        Activity done = await(normal, 0);
        // Each round runs five seconds of timers until the done screen's button is shown.
        waitFor(() -> { idleFor(5); return done.findViewById(R.id.text_done).isShown(); });
        click(done, R.id.text_done);
        assertEquals(HomeActivity.class, await(done, 0).getClass());
        assertEquals("u1", standIn.state("mesh").get("owner").getAsString());
        assertEquals("NewMesh", standIn.state("wifi").get("ssid").getAsString());
        // No separate admin password was typed, so standIn's router must now hold the Wi-Fi
        // password as its admin password.
        assertEquals("newpass12", standIn.state("router").get("admin_password").getAsString());
    }

    @Test
    public void withoutInternetTheBindPathSetsTheWanUpAndReturnsToBinding() {
        // The WAN is marked unlinked and the DHCP state gets a DNS list, so the internet check
        // fails and the settings page has a value to replace.
        standIn.state("router").addProperty("wan_status", "unlinked");
        standIn.state("wan").getAsJsonObject("dhcp").add("dns", JsonParser.parseString("[\"198.51.100.53\"]"));
        signIn();
        Activity addType = start(AddTypeSelectActivity.class);
        clickText(addType, R.string.label_add_gateway);
        Activity select = next(addType);
        click(select, R.id.layout_device1);
        Activity stepOne = next(select);
        click(stepOne, R.id.text_next);
        Activity stepTwo = next(stepOne);
        click(stepTwo, R.id.text_done);
        Activity login = await(stepTwo, 0);
        // A router that is already set up asks for its admin password instead of showing the Wi-Fi
        // settings.
        assertEquals(RecheckRouterAdministratorPasswordActivity.class, login.getClass());
        type(login, R.id.edit_text_admin_password, "admin1234");
        click(login, R.id.text_login);
        // After login, an intermediate screen opens and leads to BindNetworkAbnormalActivity,
        // because the WAN is unlinked.
        Activity abnormal = await(await(login, 0), 2);
        assertEquals(BindNetworkAbnormalActivity.class, abnormal.getClass());
        click(abnormal, R.id.text_modify_setting);
        Activity internet = next(abnormal);
        assertEquals(InternetSettingActivity.class, internet.getClass());
        // The DNS field is absent until the WAN settings load, so its presence is awaited before
        // typing.
        waitFor(() -> internet.findViewById(R.id.edit_text_dns) != null);
        type(internet, R.id.edit_text_dns, "9.9.9.9");
        click(internet, R.id.text_save);
        Activity done = await(internet, 0);
        waitFor(() -> { idleFor(5); return done.findViewById(R.id.text_done).isShown(); });
        click(done, R.id.text_done);
        // Saving leads back to the second setup step rather than Home, and standIn's DNS list now
        // holds only the typed server.
        assertEquals(AddRouterStepTwoActivity.class, next(done).getClass());
        assertEquals("[\"9.9.9.9\"]", standIn.state("wan").getAsJsonObject("dhcp").get("dns").toString());
    }

    @Test
    public void theNewWifiNameAndPasswordsAreChecked() {
        Activity settings = start(InitialRouterSettingsActivity.class);
        // The wait ensures the name field was prefilled with standIn's ssid before the test types
        // over it.
        waitFor(() -> text(settings, R.id.edit_text_wifi_name).equals("HomeMesh"));
        type(settings, R.id.edit_text_wifi_password, "");
        // An empty password keeps the done button disabled.
        assertFalse(settings.findViewById(R.id.button_done).isEnabled());
        // Each row holds a Wi-Fi name, a Wi-Fi password, an admin password or null, and the
        // expected toast. The rows are a name with a comma, a six-character password, and an admin
        // password of admin, and trans0169 is expected for both of the last two.
        String[][] cases = {
                {"Home,Mesh", "newpass12", null, settings.getString(R.string.trans0451)},
                {"NewMesh", "pass12", null, settings.getString(R.string.trans0169)},
                {"NewMesh", "newpass12", "admin", settings.getString(R.string.trans0169)}};
        for (String[] mistake : cases) {
            type(settings, R.id.edit_text_wifi_name, mistake[0]);
            type(settings, R.id.edit_text_wifi_password, mistake[1]);
            // The admin checkbox is clicked and the admin password typed only for rows that carry
            // one.
            if (mistake[2] != null) {
                click(settings, R.id.checkbox_admin);
                type(settings, R.id.edit_text_admin, mistake[2]);
            }
            click(settings, R.id.button_done);
            assertEquals(mistake[3], ShadowToast.getTextOfLatestToast());
        }
        // No row passes the checks, so no screen may have been started.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void aFailedInternetCheckCanBeReloaded() {
        // Only the next WAN status call fails, with HTTP 500, so the call made by reload succeeds
        // and moves on.
        standIn.failNext("mesh.wan.status.get", 500, 999);
        Activity check = start(BindCheckWanStatusPopupActivity.class);
        waitFor(() -> check.findViewById(R.id.layout_network_error).isShown());
        assertEquals(check.getString(R.string.trans0004), text(check, R.id.text_failed_hint));
        click(check, R.id.text_reload);
        assertEquals(BindNetworkNormalActivity.class, await(check, 2).getClass());
    }
}
