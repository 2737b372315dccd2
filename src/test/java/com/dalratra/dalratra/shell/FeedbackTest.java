/*
 * Drives the feedback screen against the standIn servers and reads back what reached the
 * "feedback" list there. The helper feedback() signs the owner in to both the cloud and the
 * router. It then waits until the screen has stored the mesh info and turned the router's syslog
 * on, because both are attached when feedback is sent. Each test then clicks send and checks the
 * stored list, the latest toast or the send button.
 */
package com.dalratra.dalratra.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.dalratra.dalratra.activity.FeedbackActivity;
import com.dalratra.dalratra.util.PrefsStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.laki.wifi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Send feedback: email check, type tags, the router's log and the mesh info attached on request. */
public class FeedbackTest extends ShellTestCase {

    /** The feedback screen of the signed-in owner on the gateway's LAN, once it has the mesh info and the router logs. */
    private FeedbackActivity feedback(String email) {
        signIn();
        routerSignIn();
        FeedbackActivity feedback = start(FeedbackActivity.class);
        // Both conditions come from the screen's own start-up work, so waiting for them keeps the
        // send from running before the data it attaches has arrived.
        waitFor(() -> !PrefsStore.INSTANCE.getString("mesh info").isEmpty() && standIn.state("syslog").get("enabled").getAsBoolean());
        ((EditText) feedback.findViewById(R.id.edit_email)).setText(email);
        ((TextView) feedback.findViewById(R.id.edit_text)).setText("Drops at night");
        return feedback;
    }

    private JsonArray sent() {
        return standIn.state("feedback").getAsJsonArray("list");
    }

    @Test
    public void feedbackGoesOutWithItsTagTheRouterLogAndTheMeshInfo() {
        FeedbackActivity feedback = feedback(OWNER);
        ((android.view.ViewGroup) feedback.findViewById(R.id.layout_type)).getChildAt(3).performClick();
        click(feedback, R.id.btn_send);

        waitFor(() -> sent().size() == 1);
        JsonObject sent = sent().get(0).getAsJsonObject();
        assertEquals(OWNER, sent.get("email").getAsString());
        assertEquals("speed", sent.get("subject").getAsString());
        assertEquals("Drops at night", sent.get("description").getAsString());
        assertEquals(MESH, sent.getAsJsonObject("mesh").get("id").getAsString());
        // The attached log is the router's system log, which records the app's calls to the
        // router, so the syslog check made during set-up shows up in it.
        assertTrue(sent.get("log_file").getAsString().contains("app: mesh.syslog.enabled.get"));
        waitFor(() -> feedback.getString(R.string.trans0040).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void untickingTheInfoSendsNeitherLogNorMeshInfo() {
        FeedbackActivity feedback = feedback(OWNER);
        // The info box starts ticked, as the first test attaches both without touching it. One
        // click unticks it, so neither the mesh block nor the log file may appear.
        click(feedback, R.id.checkbox_with_info);
        click(feedback, R.id.btn_send);
        waitFor(() -> sent().size() == 1);
        assertFalse(sent().get(0).getAsJsonObject().has("mesh"));
        assertFalse(sent().get(0).getAsJsonObject().has("log_file"));
    }

    @Test
    public void anEmptyOrBadEmailIsRefused() {
        FeedbackActivity feedback = feedback("");
        // An empty address keeps the button disabled, so a click could not even reach the address
        // check.
        assertFalse(feedback.findViewById(R.id.btn_send).isEnabled());
        ((EditText) feedback.findViewById(R.id.edit_email)).setText("owner@");
        // "owner@" enables the button but fails the address check, which raises a toast and sends
        // nothing.
        click(feedback, R.id.btn_send);
        assertEquals(feedback.getString(R.string.trans0805), ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent().size());
    }

    @Test
    public void aRefusedSendCanBeSentAgain() {
        FeedbackActivity feedback = feedback(OWNER);
        // Only the next feedback call fails, with HTTP 500. The second click below goes through,
        // so the screen must keep its fields and button usable after a failure.
        standIn.failNext("user.feedback.add", 500, 0);
        click(feedback, R.id.btn_send);
        waitFor(() -> feedback.getString(R.string.trans0283).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, sent().size());
        click(feedback, R.id.btn_send);
        waitFor(() -> sent().size() == 1);
    }
}
