/*
 * Shows the time zones read from a bundled JSON resource, scrolls to the saved one, and on a tap
 * sends the chosen zone to the server. onCreate loads and sorts the list into mTimeZones, hands
 * that same list to the adapter, and posts the scroll so it runs after the ListView has laid out
 * its rows. A successful update stores the zone as JSON in UtilsManager, returns RESULT_OK and
 * finishes. onStop cancels a pending update.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;

import com.laki.wifi.R;
import com.dalratra.dalratra.adapter.TimeZoneAdapter;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.TimeZoneModel;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.UtilsManager;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimeZoneActivity extends TitleBarActivity implements AdapterView.OnItemClickListener {
    /**
     * loadTimeZones replaces this list. The adapter and onItemClick share the same list, so a row
     * position is also its index here.
     */
    private List<TimeZoneModel> mTimeZones = new ArrayList<>();
    private ListView mTimeZoneListView;
    private Request<?> updateRequest;

    /**
     * Builds the update body {"mesh_id":…,"offset":…,"position":…}. A JSONException is only
     * printed, and the fields put before it are kept.
     */
    private final String buildTimezoneJson(TimeZoneModel data) {
        String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        JSONObject obj = new JSONObject();
        try {
            obj.put("mesh_id", meshId);
            obj.put("offset", data.getOffset());
            obj.put("position", data.getPosition());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = obj.toString();
        Intrinsics.checkNotNullExpressionValue(jsonString, "obj.toString()");
        return jsonString;
    }

    private final String loadTimeZones(Context context) {
        InputStream ins = context.getResources().openRawResource(R.raw.timezones);
        Intrinsics.checkNotNullExpressionValue(ins, "context.resources.openRawResource(R.raw.timezones)");
        Scanner s = new Scanner(ins);
        StringBuilder builder = new StringBuilder();
        // Lines are joined without separators, which suits a JSON document because line breaks in
        // it are only whitespace.
        while (s.hasNextLine()) {
            builder.append(s.nextLine());
        }
        List<TimeZoneModel> parse =
                (List<TimeZoneModel>) GsonUtils.INSTANCE.gson().fromJson(builder.toString(), GsonUtils.INSTANCE.getTYPE_TIME_ZONE_LIST());
        Intrinsics.checkNotNullExpressionValue(parse,
                "GsonUtils.gson().fromJson(builder.toString(), GsonUtils.TYPE_TIME_ZONE_LIST)");
        List<TimeZoneModel> list = parse;
        // The parsed list becomes mTimeZones before sorting, so the sort reorders the field's list
        // in place.
        mTimeZones = list;
        CollectionsKt.sortWith(list, TimeZoneActivity::compareTimeZones);
        // Returns the raw, unsorted text; onCreate uses only the effect on mTimeZones.
        String sb = builder.toString();
        Intrinsics.checkNotNullExpressionValue(sb, "builder.toString()");
        return sb;
    }

    /**
     * Orders nulls first, then by offset, and by position when offsets are equal. For example,
     * offsets -5 and 3 put -5 first, and two zones at offset 8 with positions 2 and 1 put position
     * 1 first.
     */
    private static final int compareTimeZones(TimeZoneModel z1, TimeZoneModel z2) {
        if (z1 == null && z2 == null) {
            return 0;
        }
        if (z1 == null) {
            return -1;
        }
        if (z2 == null) {
            return 1;
        }
        int o1 = (z1.getOffset() == z2.getOffset() ? z1.getPosition() : z1.getOffset());
        int o2 = z1.getOffset() == z2.getOffset() ? z2.getPosition() : z2.getOffset();
        return Intrinsics.compare(o1, o2);
    }

    // Scrolls the list so that the saved time zone sits about in the middle of the visible rows
    private final void scrollToCurrentZone(List<TimeZoneModel> timeZones) {
        String savedTimezone = UtilsManager.Companion.getInstance(getApplicationContext()).getTimeZone();
        TimeZoneModel zone = GsonUtils.INSTANCE.gson().fromJson(savedTimezone, TimeZoneModel.class);

        mTimeZoneListView.setSmoothScrollbarEnabled(true);
        if (zone == null) {
            return;
        }
        for (int i = 0; i < timeZones.size(); i++) {
            TimeZoneModel item = timeZones.get(i);
            // A match needs both position and offset equal to the saved zone.
            if (item.getPosition() == zone.getPosition() && item.getOffset() == zone.getOffset()) {
                // getChildCount counts only the rows currently laid out, which is why onCreate
                // posts this call.
                int childCount = mTimeZoneListView.getChildCount();
                try {
                    // With 10 visible rows, index 3 is below 10/2 and the list stays at the top.
                    // Index 20 selects row 15, which leaves the zone five rows down.
                    if (i < childCount / 2) {
                        mTimeZoneListView.setSelection(0);
                    } else {
                        mTimeZoneListView.setSelection(i - childCount / 2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    private final void saveTimeZone(final TimeZoneModel timeZone) {
        showLoadingPopup(mTimeZoneListView);
        Server server = Server.Companion.getInstance();
        // Throws before any request is made if the clicked model is null.
        Intrinsics.checkNotNull(timeZone);
        updateRequest = server.meshConfigTimezoneUpdate(this.buildTimezoneJson(timeZone), new DefaultAuthVolleyListener<String>(this, false) {
            @Override
            public void onSuccess(String response) {
                Intrinsics.checkNotNullParameter(response, "response");
                String toastInfo = TimeZoneActivity.this.getString(R.string.trans0040);
                Intrinsics.checkNotNullExpressionValue(toastInfo, "getString(R.string.trans0040)");
                TimeZoneActivity.this.showToast(toastInfo);
                // The zone is saved in the same Gson form that scrollToCurrentZone and the adapter
                // parse on the next visit.
                UtilsManager.Companion.getInstance(TimeZoneActivity.this.getApplicationContext()).setTimeZone(GsonUtils.INSTANCE.gson().toJson(timeZone));
                TimeZoneActivity.this.setResult(Activity.RESULT_OK);
                TimeZoneActivity.this.finish();
            }

            @Override
            public void cleanup() {
                super.cleanup();
                TimeZoneActivity.this.dismissPopup();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dalratra_activity_timezone);
        View listView = this.findViewById(R.id.list_timezone);
        Intrinsics.checkNotNullExpressionValue(listView,
                "findViewById(R.id.list_timezone)");
        mTimeZoneListView = (ListView) listView;

        loadTimeZones(this);
        String savedTimezone = UtilsManager.Companion.getInstance(getApplicationContext()).getTimeZone();
        final TimeZoneAdapter adapter = new TimeZoneAdapter(this, mTimeZones, savedTimezone);
        mTimeZoneListView.setAdapter(adapter);
        mTimeZoneListView.setOnItemClickListener(this);
        // Posting defers the scroll until after layout, when the list's child count is known.
        mTimeZoneListView.post(() -> scrollToCurrentZone(mTimeZones));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(view, "view");
        // A negative position is ignored.
        if (position < 0) {
            return;
        }

        TimeZoneModel timeZone = this.mTimeZones.get(position);
        this.saveTimeZone(timeZone);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling a pending update stops its success callback from finishing an activity that
        // has already stopped. The popup is dismissed either way.
        if (this.updateRequest != null) {
            Request<?> request = this.updateRequest;
            Intrinsics.checkNotNull(request);
            request.cancel();
            this.updateRequest = null;
        }

        this.dismissPopup();
    }
}
