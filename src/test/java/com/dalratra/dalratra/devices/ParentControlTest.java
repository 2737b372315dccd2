package com.dalratra.dalratra.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dalratra.dalratra.activity.BaseActivity;
import com.google.gson.JsonObject;
import com.laki.wifi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A device's website black list (parental control). */
public class ParentControlTest extends DevicesTestCase {

    private JsonObject control() {
        return device(LAPTOP).getAsJsonObject("parent_control");
    }

    /** The laptop's parental control in black-list mode: the site list, loaded. */
    private Activity openSites() {
        Activity detail = openLaptop();
        click(detail, R.id.layout_website_limited);
        Activity parent = next(detail);
        click(parent, R.id.layout_black_list);
        // The black-list tick is the sign the mode change went through, so the stored mode can be
        // asserted next.
        waitFor(() -> parent.findViewById(R.id.image_black_list).getVisibility() == View.VISIBLE);
        assertEquals("blacklist", control().get("mode").getAsString());
        Activity sites = next(parent);
        // A visible add button is taken as the sign that the site list has loaded.
        waitFor(() -> sites.findViewById(R.id.text_add).getVisibility() == View.VISIBLE);
        return sites;
    }

    @Test
    public void ownerBlocksASiteAndRemovesItAgain() {
        Activity sites = openSites();
        click(sites, R.id.text_add);
        enter("example.com");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The stored list is a JSON array holding just the one site.
        assertEquals("[\"example.com\"]", control().get("blacklist").toString());
        assertTrue(visibleTexts(sites.getWindow().getDecorView()).contains("example.com"));

        // The right-title tap, the row tap and Done together remove the site, which is waited on
        // as an empty stored array.
        click(sites, R.id.text_right_title);
        RecyclerView rows = sites.findViewById(R.id.recycle_list);
        rows.getChildAt(0).performClick();
        click(sites, R.id.text_done);
        waitFor(() -> control().get("blacklist").getAsJsonArray().size() == 0);
    }

    @Test
    public void emptyAndInvalidSitesAreRefused() {
        Activity sites = openSites();
        click(sites, R.id.text_add);
        // Confirm is disabled while the field is empty, so the empty case produces no toast.
        assertFalse(dialogView(R.id.btn_confirm).isEnabled());
        enter("bad site!");
        assertEquals(sites.getString(R.string.trans0227), toast());
        // Neither refusal stores anything: the key is absent, not an empty array.
        assertFalse(control().has("blacklist"));
    }

    @Test
    public void aFailedAddKeepsTheDialog() {
        Activity sites = openSites();
        click(sites, R.id.text_add);
        standIn.failNext("mesh.device.parent_control.add", 500, 500);
        enter("example.com");
        // The wait is on the progress popup because the add dialog is expected to stay open after
        // the failure.
        waitFor(() -> !((BaseActivity) sites).isPopupShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(control().has("blacklist"));
    }
}
