package com.dalratra.dalratra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.android.volley.RequestQueue;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.GsonObjectRequest;
import com.dalratra.dalratra.net.VolleyListener;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.store.AccountManager;

import standin.MeshStandIn;

/**
 * Test support: the router and cloud stand-in on one loopback port that AppConfig's settings point
 * the app at (the router as 127.0.0.1, the cloud as localhost, so that their URLs differ), a fresh app process per test (the app's singletons are cleared as a new process
 * would have them), and waiting for the stand-in's replies on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGifViewUtils.class, ShadowTextToast.class, ShadowParcelingInstrumentation.class})
public abstract class AppTestCase {
    private static int port;
    private static MeshStandIn running;

    /** The seed's account, its mesh and the mesh's gateway (stubs/server/standin/seed.json). */
    protected static final String OWNER = "owner@example.com", OWNER_PASSWORD = "secret123",
            MESH = "m1", GATEWAY = "11AA00000001";

    /** The stand-in of this test, seeded anew. */
    protected MeshStandIn standIn;

    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public final void startProcess() throws Exception {
        if (running != null) {
            running.stop();
        }
        running = new MeshStandIn().start(port);
        if (port == 0) {
            port = running.port();
        }
        // Set for every test: a test class with its own @Config (another sandbox) has its own port.
        System.setProperty("dalratra.apiBaseUrl", "http://localhost:" + port + "/cloud");
        System.setProperty("dalratra.routerHost", "127.0.0.1:" + port);
        System.setProperty("dalratra.ipInfoUrl", "http://127.0.0.1:" + port + "/json");
        standIn = running;
        Context app = RuntimeEnvironment.getApplication();
        // A phone has an Android ID, which the requests send to name it; Robolectric's has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00a0c0ffee42");
        setStatic(Class.forName("com.dalratra.dalratra.util.PrefsStore"), "prefs",
                app.getSharedPreferences("dalratra", Context.MODE_PRIVATE));
        for (String[] field : new String[][] {
                {"net.Server", "sInstance"}, {"prefs.UtilsManager", "instance"},
                {"store.AccountManager", "instance"}, {"prefs.UpdateManager", "instance"},
                {"prefs.FirmwareUpgradePrompter", "pendingPrompt"},
                {"prefs.FirmwareUpgradePrompter", "currentPrompt"},
                {"prefs.FirmwareUpgradePrompter", "firmwareList"},
                {"prefs.FirmwareStore", "cachedFirmwareList"}, {"util.CountryCodes", "request"},
                {"util.CountryCodes", "countryCode"}, {"net.GsonObjectRequest", "sAwsCookie"}}) {
            setStatic(Class.forName("com.dalratra.dalratra." + field[0]), field[1], null);
        }
        setStatic(Class.forName("com.dalratra.dalratra.prefs.RouterMetaFetcher"), "snMatched", false);
        setStatic(Class.forName("com.dalratra.dalratra.prefs.RouterMetaFetcher"), "fetching", false);
        setStatic(Class.forName("com.dalratra.dalratra.manager.LocalAccessManager"), "localAccess", false);
    }

    @After
    public final void endProcess() {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        // The next test's app reads the store before startProcess points it at its own
        // preferences: it finds them empty, as a new install does. And a request still on its
        // way would be answered by the next test's stand-in.
        try {
            Field prefs = Class.forName("com.dalratra.dalratra.util.PrefsStore").getDeclaredField("prefs");
            prefs.setAccessible(true);
            ((SharedPreferences) prefs.get(null)).edit().clear().commit();
            Field server = Class.forName("com.dalratra.dalratra.net.Server").getDeclaredField("sInstance");
            server.setAccessible(true);
            if (server.get(null) != null) {
                Field queue = server.getType().getDeclaredField("mRequestQueue");
                queue.setAccessible(true);
                RequestQueue requests = (RequestQueue) queue.get(server.get(null));
                requests.cancelAll(request -> true);
                requests.stop();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Signs the seed's owner in through the app's own login, and shows the owner's mesh as the
     * start routing and the home screen store it.
     */
    protected void signIn() {
        String[] result = {null};
        GsonObjectRequest<?>[] request = {null};
        request[0] = AccountManager.Companion.getInstance().login("email_password", OWNER, OWNER_PASSWORD, "", "", "",
                new VolleyListener<String>() {
                    public void onSuccess(String response) {
                        // As the app's login screens do: the reply's session cookie is stored.
                        request[0].setSession(RuntimeEnvironment.getApplication());
                        result[0] = "ok";
                    }
                    public void onFailure(String errorMessage) { result[0] = errorMessage; }
                    public void onFailure(ErrorPrompt message) { result[0] = message.name(); }
                    public void onCancel() { }
                    public void cleanup() { }
                });
        waitFor(() -> result[0] != null);
        if (!"ok".equals(result[0])) {
            throw new AssertionError("login failed: " + result[0]);
        }
        UtilsManager utils = UtilsManager.Companion.getInstance(RuntimeEnvironment.getApplication());
        utils.setShownMeshId(MESH);
        utils.setGatewayId(GATEWAY);
        utils.setMeshCount(1);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The phone joins or leaves a Wi-Fi network, as the system reports it: sticky, so a screen that
     * starts later hears it too.
     */
    protected static void wifi(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected ? info : null);
        // The user has let the app read the network's name.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        idle();
    }

    /** Starts an activity as the system does (create, start, resume, visible). */
    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    /** Starts the activity that the given one started last, as the system would. */
    protected Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("nothing started from " + from.getClass().getSimpleName());
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return start(type, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: replies come on Volley's threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
        idle();
    }

    /** The texts a user sees on the screen, in layout order. */
    protected static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Gives a started activity the window focus, as a phone gives it to the one in front. */
    protected void focus(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                controller.windowFocusChanged(true);
            }
        }
        idle();
    }
}
