/*
 * Lists guest network duration labels from NetworkUtils2 and marks the one passed in
 * extraSelectedGuestWifiDuration. If no label matches, index 2 stays marked. Tapping a row returns
 * that label under the same extra with RESULT_OK and closes the screen.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.laki.wifi.R;
import com.dalratra.dalratra.adapter.GuestWifiDurationAdapter;
import com.dalratra.dalratra.util.NetworkUtils2;

import kotlin.jvm.internal.Intrinsics;

/**
 * Guest Wifi Duration Selection Page
 */
public final class GuestWifiDurationActivity extends TitleBarActivity implements AdapterView.OnItemClickListener {

    /**
     * Default mark, kept when the incoming label is missing or matches no label.
     */
    private int selectedIndex = 2;
    private GuestWifiDurationAdapter adapter;
    private ListView mReleaseTimeListView;

    private void initDurationList() {
        String currLabel = null;
        Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            currLabel = incomingIntent.getStringExtra("extraSelectedGuestWifiDuration");
        }
        String[] labels = NetworkUtils2.INSTANCE.getLimitLabels(this);

        for (int i = 0; i < labels.length; i++) {
            // Stops at the first equal label; areEqual compares by equals and accepts null.
            if (Intrinsics.areEqual(labels[i], currLabel)) {
                selectedIndex = i;
                break;
            }
        }

        adapter = new GuestWifiDurationAdapter(labels, this, selectedIndex);
        mReleaseTimeListView.setAdapter(adapter);
        mReleaseTimeListView.setOnItemClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_wifi_duration);
        mReleaseTimeListView = findViewById(R.id.list_duration);
        initDurationList();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View selectedView, int position, long id) {
        selectedIndex = position;
        // The launching intent is reused as the result, so its other extras go back too. The
        // labels are fetched again and indexed by the tapped position.
        Intent selectedIntent = getIntent();
        String selectedValue = NetworkUtils2.INSTANCE.getLimitLabels(this)[selectedIndex];
        selectedIntent.putExtra("extraSelectedGuestWifiDuration", selectedValue);
        setResult(Activity.RESULT_OK, selectedIntent);
        finish();
    }
}
