/*
 * Drives the light schedule screen through its UI and checks what reaches standIn's "led" state
 * and the router's system log. A test reaches the screen one of two ways: from the settings tab,
 * or by starting it directly after signIn. It then waits in loaded until the schedule has arrived,
 * changes it with click and pick, and reads the state once the screen finishes. Times are chosen
 * by the Consumer that time builds, which pick runs on the wheel picker it opens. A refusal is
 * armed with failNext just before the click that should meet it.
 */
package com.dalratra.dalratra.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.activity.LightControlActivity;
import com.dalratra.dalratra.view.WheelView;
import com.google.gson.JsonObject;
import com.laki.wifi.R;

import java.util.function.Consumer;

import org.junit.Test;

/** The schedule that turns the routers' lights off at night. */
public class LightControlTest extends WifiTestCase {

    /**
     * Wheel item n is taken as value n: time(23, 30) is read back as "23:30" and time(6, 15) as
     * "06:15", zero-padded, as the first test asserts.
     */
    private static Consumer<Activity> time(int hour, int minute) {
        return picker -> {
            ((WheelView) picker.findViewById(R.id.wheel_first)).setCurrentItem(hour);
            ((WheelView) picker.findViewById(R.id.wheel_second)).setCurrentItem(minute);
            click(picker, R.id.text_confirm);
        };
    }

    private LightControlActivity open() {
        signIn();
        return (LightControlActivity) loaded(start(LightControlActivity.class));
    }

    private static Activity loaded(Activity lights) {
        // Waits until the off time reads 22:00, the value the screen holds once the schedule has
        // been read, so later clicks act on loaded values.
        waitFor(() -> "22:00".contentEquals(((TextView) lights.findViewById(R.id.text_light_off)).getText()));
        return lights;
    }

    private boolean routerGot(String method) {
        // The trailing newline makes a method count only when a log line ends with its full name,
        // so a longer method name that begins with the same text does not match.
        return standIn.systemLog().contains("app: " + method + "\n");
    }

    @Test
    public void setsTheHoursTheLightsAreOffThroughTheCloud() {
        Activity lights = loaded(fromSettings(R.id.layout_light_control));
        // While the schedule is off, the time rows stay hidden.
        assertEquals(View.GONE, lights.findViewById(R.id.layout_light_off).getVisibility());
        click(lights, R.id.switch_light_control);
        pick(lights, R.id.layout_light_off, time(23, 30));
        pick(lights, R.id.layout_light_on, time(6, 15));
        click(lights, R.id.text_save);
        waitFor(lights::isFinishing);
        // The state is read only after the screen has finished following Save.
        JsonObject led = standIn.state("led");
        assertTrue(led.get("enabled").getAsBoolean());
        assertEquals("23:30", led.get("begin_time").getAsString());
        assertEquals("06:15", led.get("end_time").getAsString());
        // fromSettings keeps the phone away from the gateway's LAN, so the update must not appear
        // among the calls the router itself received.
        assertFalse(routerGot("mesh.led.time_limit.update"));
    }

    /** The schedule's calls go to the router itself while the phone is on the gateway's LAN. */
    @Test
    public void onTheGatewaysLanTheScheduleGoesToTheRouter() {
        // true puts the phone on the gateway's LAN, the one difference from the first test.
        HomeActivity home = settingsTab(true);
        click(home, R.id.layout_light_control);
        Activity lights = loaded(next(home));
        click(lights, R.id.switch_light_control);
        // Saving with the times left as loaded is enough here; the test checks where the calls
        // went, not their values.
        click(lights, R.id.text_save);
        waitFor(lights::isFinishing);
        assertTrue(standIn.state("led").get("enabled").getAsBoolean());
        // Both the read and the write of the schedule must have reached the router's own endpoint.
        assertTrue(routerGot("mesh.led.time_limit.get") && routerGot("mesh.led.time_limit.update"));
    }

    @Test
    public void switchingTheScheduleOffSendsItAtOnce() {
        // Set before open, so the screen loads with the switch on and switching it off is the
        // change under test.
        standIn.state("led").addProperty("enabled", true);
        LightControlActivity lights = open();
        click(lights, R.id.switch_light_control);
        // There is no Save click: switching off alone sends the change and finishes the screen.
        waitFor(lights::isFinishing);
        assertFalse(standIn.state("led").get("enabled").getAsBoolean());
    }

    @Test
    public void aRefusedSwitchOffTurnsTheSwitchBackOn() {
        standIn.state("led").addProperty("enabled", true);
        LightControlActivity lights = open();
        // Armed just before the click, so the switch-off's update is the call refused, with HTTP
        // status 500 and error code 0.
        standIn.failNext("mesh.led.time_limit.update", 500, 0);
        click(lights, R.id.switch_light_control);
        waitFor(() -> !lights.isPopupShowing());
        // After the refusal, the switch reads on again and Save stays visible, as they were before
        // the click.
        assertTrue(((com.dalratra.dalratra.view.SlideSwitch) lights.findViewById(R.id.switch_light_control)).getState());
        assertTrue(lights.findViewById(R.id.text_save).isShown());
    }
}
