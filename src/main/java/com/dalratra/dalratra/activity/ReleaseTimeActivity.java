/*
 * Lets the user pick a release time from a list whose labels come from NetworkUtils2.getTimeLabels
 * and whose values come from getTimeValues, matched by index. The current value arrives in
 * "extraSelectedReleaseTime". A tap returns the chosen value under the same key and closes the
 * screen.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.laki.wifi.R;
import com.dalratra.dalratra.adapter.ReleaseTimeAdapter;
import com.dalratra.dalratra.util.NetworkUtils2;

import java.util.Objects;

public final class ReleaseTimeActivity extends TitleBarActivity implements AdapterView.OnItemClickListener {

    private ListView releaseTimeListView;

    private ReleaseTimeAdapter releaseTimeAdapter;
    /**
     * Row 2 stays highlighted when the passed value is missing or matches no entry.
     */
    private int selectedIndex = 2;

    private void initReleaseTimes() {
        String selectReleaseTime = getIntent() == null ? null : getIntent().getStringExtra("extraSelectedReleaseTime");
        String[] releaseTimes = NetworkUtils2.INSTANCE.getTimeValues(this);

        // Objects.equals tolerates a null selection; the first matching value sets the index.
        for (int i = 0; i < releaseTimes.length; i++) {
            if (Objects.equals(releaseTimes[i], selectReleaseTime)) {
                selectedIndex = i;
                break;
            }
        }
        releaseTimeAdapter = new ReleaseTimeAdapter(NetworkUtils2.INSTANCE.getTimeLabels(this), this, selectedIndex);
        releaseTimeListView.setAdapter(releaseTimeAdapter);
        releaseTimeListView.setOnItemClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dalratra_activity_release_time);
        releaseTimeListView = findViewById(R.id.list_release_time);

        initReleaseTimes();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;

        // The launching intent is reused as result data, so any other extras it carried go back to
        // the caller too.
        Intent data = getIntent();
        data.putExtra("extraSelectedReleaseTime",
                NetworkUtils2.INSTANCE.getTimeValues(this)[selectedIndex]);
        setResult(RESULT_OK, data);

        finish();
    }

}
