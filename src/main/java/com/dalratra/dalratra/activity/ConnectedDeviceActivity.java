/*
 * Lists the stations carried by a Router intent extra, opens a detail screen when one is tapped,
 * and applies that screen's result back to the list. onCreate sets up the RecyclerView before
 * showStations fills the shared stations list and attaches an adapter built on it.
 * onActivityResult renames or removes entries in that same list and tells the adapter which
 * position changed. onBackPressed hands the edited list back to the caller.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.laki.wifi.R;
import com.dalratra.dalratra.adapter.ConnectedDeviceAdapter;
import com.dalratra.dalratra.model.response.Router;
import com.dalratra.dalratra.model.response.Station;

import java.util.ArrayList;
import java.util.Objects;

public final class ConnectedDeviceActivity extends TitleBarActivity {
    private RecyclerView mRecyclerView;
    /**
     * The adapter is built on this very list, so every change here must be followed by a matching
     * adapter notification at the same index.
     */
    private final ArrayList<Station> stations = new ArrayList<>();


    /**
     * A missing router, a null station list and an empty one all show the no-content state and set
     * no adapter, which is why the result handler checks the adapter for null.
     */
    private final void showStations() {
        Router router = (Router) getIntent().getParcelableExtra("extraRouter");
        if (router == null || router.getStations() == null || router.getStations().isEmpty()) {
            toggleNoContent(true);
        } else {
            toggleNoContent(false);
            stations.clear();
            stations.addAll(router.getStations());
            ConnectedDeviceAdapter adapter = new ConnectedDeviceAdapter(this, stations);
            adapter.setItemClickListener((parent, itemView, position, id) -> {
                Intent intent = new Intent(ConnectedDeviceActivity.this, DeviceDetailActivity.class);
                intent.putExtra("extraDeviceType", "primary");
                // The clicked position indexes stations directly because the adapter was built on
                // that list.
                String mac = stations.get(position).getMac();
                String ip = stations.get(position).getIp();
                intent.putExtra("extraMacAddress", mac);
                intent.putExtra("extraIpAddress", ip);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 49);
            });
            mRecyclerView.setAdapter(adapter);
        }
    }


    @Override
    protected void onHomeClick() {
      onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 49 matches the request code used when opening the detail screen.
        if(requestCode == 49 && resultCode == Activity.RESULT_OK) {
            // When no data comes back, both extras are null and neither edit below runs.
            String ip = data==null ? null : data.getStringExtra("extraIpAddress");
            String deviceName = data==null ? null : data.getStringExtra("extraDeviceName");
            if(deviceName!=null) {
                int position = 0;
                for (final Station station : stations) {
                    // Every station with a matching IP is renamed, not just the first. A null ip
                    // matches stations whose IP is also null, since Objects.equals treats two
                    // nulls as equal.
                    if(Objects.equals(station.getIp(),ip)) {
                        station.setName(deviceName);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if(adapter!=null){ adapter.notifyItemChanged(position);}
                    }
                    ++position;
                }
            }
            // getBooleanExtra falls back to false, so a station is removed only when the extra is
            // explicitly true.
            Boolean addBlackList = data==null ? null : data.getBooleanExtra("extraAddBlackList", false);
            String mac = data==null ? null : data.getStringExtra("extraMacAddress");
            if(mac != null && Objects.equals(addBlackList, Boolean.TRUE)) {
                int position = 0;
                for (final Station station : stations) {
                    if(Objects.equals(station.getMac(), mac)) {
                        // The station is removed by its index before notifying, so the adapter
                        // sees the list already shortened at that position.
                        stations.remove(position);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if(adapter!=null){adapter.notifyItemRemoved(position);}
                        // the list was modified, so iteration must stop here
                        break;
                    }
                    ++position;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Sends the current list, including any renames and removals made since the screen opened.
        intent.putExtra("extraDeviceList", stations);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.dalratra_activity_connected_device);
        View findViewById = findViewById(R.id.recycler_list);
        mRecyclerView = (RecyclerView) findViewById;
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Must run after mRecyclerView is assigned, because showStations attaches the adapter to
        // it.
        showStations();
    }
}
