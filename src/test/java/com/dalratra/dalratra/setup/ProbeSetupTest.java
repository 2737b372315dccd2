package com.dalratra.dalratra.setup;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.dalratra.dalratra.activity.*;
import com.laki.wifi.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ProbeSetupTest extends SetupTestCase {
    @Test
    public void probeHouseAndHint() {
        Activity house = start(SelectHouseModelActivity.class);
        idleFor(3);
        click(house, R.id.text_long);
        idleFor(3);
        click(house, R.id.text_next);
        Activity pos = next(house);
        idleFor(2);
        click(pos, R.id.text_hint);
        Activity hint = next(pos);
        System.out.println("DBGP " + visibleTexts(hint.getWindow().getDecorView()));
        System.out.println("DBGP " + pos.getIntent().getExtras());
    }

    @Test
    public void probeAbnormalUpperLayer() {
        factoryFreshRouter();
        standIn.state("router").addProperty("wan_status", "unlinked");
        signIn();
        Activity stepTwo = start(AddRouterStepTwoActivity.class);
        click(stepTwo, R.id.text_done);
        Activity settings = await(stepTwo, 0);
        type(settings, R.id.edit_text_wifi_name, "NewMesh");
        type(settings, R.id.edit_text_wifi_password, "newpass12");
        click(settings, R.id.button_done);
        Activity abnormal = await(next(settings), 2);
        assertEquals(BindNetworkAbnormalActivity.class, abnormal.getClass());
        System.out.println("DBGP " + visibleTexts(abnormal.getWindow().getDecorView()));
        click(abnormal, R.id.text_ab_right);
        ShadowDialog.getLatestDialog().findViewById(R.id.text_positive).performClick();
        Activity done = await(abnormal, 0);
        System.out.println("DBGP " + done.getClass() + " " + standIn.state("wifi").get("ssid"));
        click(abnormal, R.id.text_retry);
        System.out.println("DBGP " + next(abnormal).getClass());
    }

    @Test
    public void probeNormalBindPath() {
        Activity check = start(BindCheckWanStatusPopupActivity.class);
        signIn();
        routerLogin();
        Activity normal = await(check, 2);
        System.out.println("DBGP " + visibleTexts(normal.getWindow().getDecorView()));
        click(normal, R.id.text_done);
        Activity done = await(normal, 0);
        System.out.println("DBGP " + done.getClass() + " " + visibleTexts(done.getWindow().getDecorView()));
    }
}
