package com.dalratra.dalratra.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.dalratra.dalratra.activity.DalratraWebActivity;
import com.dalratra.dalratra.activity.HelpWebActivity;
import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.activity.LoginActivity;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.GsonObjectRequest;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.net.VolleyListener;
import com.google.gson.JsonObject;
import com.laki.wifi.R;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The country code by IP, the local caches across a restart, the web pages' JS bridge. */
public class AppServicesTest extends AdvancedTestCase {

    /** "Forgot password" from the phone-number login with no number typed. */
    private Activity resetPasswordWithoutAnAccount() {
        // Picks the phone-number account type on a second screen, hands that result back to login,
        // then opens and returns the password reset screen.
        Activity login = start(LoginActivity.class);
        click(login, R.id.text_other_account);
        Activity types = next(login);
        click(types, R.id.text_mobile);
        returnResult(login, types);
        click(login, R.id.text_forget_password);
        return next(login);
    }

    @Test
    public void phoneNumberStartsWithTheCallingCodeOfTheNetworksCountry() {
        Activity reset = resetPasswordWithoutAnAccount();
        TextView code = reset.findViewById(R.id.text_country_code);
        waitFor(() -> "+44".contentEquals(code.getText()));
    }

    @Test
    public void anAddressNoCountryIsKnownForKeepsTheDefaultCode() {
        // Removing the first geoip entry leaves no known country, so the screen must keep the
        // default_country_code string.
        standIn.state("geoip").getAsJsonArray("list").remove(0);
        Activity reset = resetPasswordWithoutAnAccount();
        TextView code = reset.findViewById(R.id.text_country_code);
        waitFor(() -> reset.getString(R.string.default_country_code).contentEquals(code.getText()));
    }

    private static void setStatic(String type, String name, Object value) throws Exception {
        // The class name is resolved under com.dalratra.dalratra. A primitive static field, such
        // as a boolean, takes a boxed value like false.
        Field field = Class.forName("com.dalratra.dalratra." + type).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static HomeActivity homeShowing(ActivityController<HomeActivity> controller, String nodes) {
        // Lets 200 ms of main-looper time pass so delayed startup work runs before the node count
        // is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TextView count = controller.get().findViewById(R.id.text_wifi_points);
        // nodes is the suffix, such as "(2)", that the count text must end with.
        waitFor(() -> count.getText().toString().endsWith(nodes));
        return controller.get();
    }

    @Test
    public void aRestartedAppReadsBackTheMeshStateRouterSessionAndMeshInfo() throws Exception {
        signIn();
        wifi(true);
        // The one-element arrays let the anonymous listener write back to the test. login holds
        // the request so onSuccess can store its session on the application, and cleanup sets
        // done, which the test waits on.
        Request<?>[] login = {null};
        boolean[] done = {false};
        login[0] = Server.Companion.getInstance().routerLogin(true, "admin1234", new VolleyListener<String>() {
            public void onSuccess(String response) {
                ((GsonObjectRequest<?>) login[0]).setSession(RuntimeEnvironment.getApplication());
            }
            public void onFailure(String errorMessage) { }
            public void onFailure(ErrorPrompt message) { }
            public void onCancel() { }
            public void cleanup() { done[0] = true; }
        });
        waitFor(() -> done[0]);
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        homeShowing(first, "(2)");
        // Tears down the first home screen, then runs the UI tasks it left queued, delayed ones
        // included.
        first.pause().stop().destroy();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();

        // A node joins while the app is not running; the app's process starts anew.
        JsonObject node = standIn.state("nearby").getAsJsonArray("list").remove(0).getAsJsonObject();
        // Moving a nearby node into the nodes list under the mesh's id brings the mesh to three
        // nodes, so the second home screen must end with "(3)".
        node.addProperty("mesh_id", MESH);
        standIn.state("nodes").getAsJsonArray("list").add(node);
        // Clearing these static instances and resetting snMatched to false stands for a fresh
        // process before the second HomeActivity is built.
        for (String[] field : new String[][] {{"net.Server", "sInstance"}, {"prefs.UtilsManager", "instance"},
                {"store.AccountManager", "instance"}}) {
            setStatic(field[0], field[1], null);
        }
        setStatic("prefs.RouterMetaFetcher", "snMatched", false);
        ActivityController<HomeActivity> again = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeShowing(again, "(3)");
        // The new-node animation and a logged mesh.info.get call are the test's signs that the
        // saved state was read and mesh info was fetched again.
        assertTrue(shown(home, R.id.image_new_node_anim));
        assertTrue(standIn.systemLog().contains("app: mesh.info.get"));
        again.pause().stop().destroy();
    }

    private static void bridge(DalratraWebActivity page, String type) throws Exception {
        // The bridge was registered under the name "android". It is reached by reflection because
        // its class is not imported here.
        Object bridge = shadowOf(page.getWebView()).getJavascriptInterface("android");
        // Builds a PUT message whose type field selects the bridge action.
        String message = "{\"action\":\"PUT\",\"type\":\"" + type + "\"}";
        // The page calls on the WebView's own thread.
        Throwable[] failure = {null};
        Thread caller = new Thread(() -> {
            try {
                bridge.getClass().getMethod("call", String.class).invoke(bridge, message);
            } catch (ReflectiveOperationException e) {
                // invoke wraps an exception thrown by call in InvocationTargetException, so
                // getCause is what the bridge threw. Lookup or access failures have no cause and
                // leave failure null.
                failure[0] = e.getCause();
            }
        });
        caller.start();
        // join waits for call to return, then idle runs on the main thread whatever the call
        // posted.
        caller.join();
        idle();
        if (failure[0] != null) {
            // An exception left only on the caller thread would not fail the test, so it is
            // rethrown here with the action type as the message.
            throw new AssertionError(type, failure[0]);
        }
    }

    @Test
    public void webPageClosesTheLoadingAsksForTheWifiSettingsAndClosesItself() throws Exception {
        HelpWebActivity help = start(HelpWebActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                HelpWebActivity.class).putExtra("webUrl", "https://www.router-vendor.example/faq/"));
        // The latest popup window is the loading indicator the page shows when it starts.
        PopupWindow loading = shadowOf(help.getApplication()).getLatestPopupWindow();
        assertTrue(loading.isShowing());
        bridge(help, "CLOSE_LOADING");
        assertFalse(loading.isShowing());
        bridge(help, "JUMP_SYSTEM_WIFI_SETTING");
        // JUMP_SYSTEM_WIFI_SETTING sets RESULT_OK but leaves the page open; only CLOSE_WEB_PAGE
        // finishes it.
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
        assertFalse(help.isFinishing());
        bridge(help, "CLOSE_WEB_PAGE");
        assertTrue(help.isFinishing());
    }
}
