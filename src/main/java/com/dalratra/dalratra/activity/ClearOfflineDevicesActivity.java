/*
 * Lists the offline devices of the shown mesh, lets the user select some or all of them, and
 * deletes the selection on the server. The list comes first from a JSON copy kept in
 * AccountStorage; otherwise the adapter's own "offline" load runs with this activity passed as its
 * IndexToggleCallback. onItemToggled then switches between the list, the empty view and the
 * network error view. Selection itself lives in the DevicesListAdapter, while allSelected and the
 * done text's enabled state follow it through toggleSelectAll and two public setters. A successful
 * delete asks the adapter to save its offline devices and finishes with RESULT_OK; onPause cancels
 * a delete still in flight.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.laki.wifi.R;
import com.dalratra.dalratra.adapter.DeviceListAdapter;
import com.dalratra.dalratra.adapter.DevicesListAdapter;
import com.dalratra.dalratra.listener.IndexToggleCallback;
import com.dalratra.dalratra.prefs.AccountStorage;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.DevicesResponse;
import com.dalratra.dalratra.model.response.RouterDeviceListResponse;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.Server;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.lang3.StringUtils;

public final class ClearOfflineDevicesActivity extends BaseActivity implements IndexToggleCallback, AdapterView.OnItemClickListener {
    /**
     * Mirrors the select-all toggle. toggleSelectAll flips it and setAllSelected sets it directly.
     */
    private boolean allSelected;
    private View deleteModeLayout;
    private TextView allText;
    private TextView middleTitleText;
    private TextView rightTitleText;
    private TextView doneText;
    private ListView devicesList;
    private ViewGroup networkErrorLayout;
    private ViewGroup noContentLayout;
    private TextView addText;
    private DevicesListAdapter adapter;
    /**
     * Non-null while a delete request is in flight. It blocks a second delete and is cancelled in
     * onPause.
     */
    private BaseRequest<?> offlineDeleteRequest;

    private void toggleSelectAll() {
        allSelected = !allSelected;
        TextView textView = allText;
        Intrinsics.checkNotNull(textView);
        textView.setSelected(allSelected);
        // Selecting all enables done only when the adapter has at least one row. With 0 rows the
        // all text still shows as selected but done keeps its previous state. Deselecting always
        // clears the selection and disables done.
        if (allSelected) {
            DeviceListAdapter deviceListAdapter = adapter;
            if (deviceListAdapter != null) {
                Intrinsics.checkNotNull(deviceListAdapter);
                if (deviceListAdapter.getCount() > 0) {
                    DevicesListAdapter devicesListAdapter = adapter;
                    Intrinsics.checkNotNull(devicesListAdapter);
                    devicesListAdapter.selectAll();
                    textView = doneText;
                    Intrinsics.checkNotNull(textView);
                    textView.setEnabled(true);
                }
            }
        } else {
            DevicesListAdapter devicesListAdapter = adapter;
            Intrinsics.checkNotNull(devicesListAdapter);
            devicesListAdapter.clearSelection();
            textView = doneText;
            Intrinsics.checkNotNull(textView);
            textView.setEnabled(false);
        }

        textView = doneText;
        Intrinsics.checkNotNull(textView);
        // Done is made visible in both branches.
        textView.setVisibility(View.VISIBLE);
    }

    private void deleteOfflineDevices() {
        showLoadingPopup(addText);
        // Nothing is sent while a delete is pending or when the adapter has no rows. The body is
        // {"mesh_id": id, "macs": [...]}, with one MAC per selected device in selection order.
        if (offlineDeleteRequest == null) {
            DevicesListAdapter devicesListAdapter = adapter;
            if (devicesListAdapter != null) {
                Intrinsics.checkNotNull(devicesListAdapter);
                if (devicesListAdapter.getCount() > 0) {
                    String shownMeshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
                    JSONObject jsonObject = new JSONObject();
                    JSONArray macArray = new JSONArray();
                    devicesListAdapter = adapter;
                    Intrinsics.checkNotNull(devicesListAdapter);
                    List<DevicesResponse> list = devicesListAdapter.getSelectedDevices();
                    Intrinsics.checkNotNull(list);
                    Iterator<DevicesResponse> iterator = list.iterator();

                    while (iterator.hasNext()) {
                        DevicesResponse device = iterator.next();
                        macArray.put(device.getMac());
                    }

                    try {
                        jsonObject.put("mesh_id", shownMeshId);
                        jsonObject.put("macs", macArray);
                    } catch (JSONException e) {
                        // A JSONException is only printed, and the request is still sent with
                        // whatever keys were put.
                        e.printStackTrace();
                    }

                    Server server = Server.Companion.getInstance();
                    String param = jsonObject.toString();
                    offlineDeleteRequest = (BaseRequest<?>) server.meshDeviceOfflineDelete(param, new DefaultAuthVolleyListener<String>(this, false) {
                        @Override
                        public void onSuccess(String response) {
                            if (adapter != null) {
                                DevicesListAdapter devicesListAdapter = adapter;
                                Intrinsics.checkNotNull(devicesListAdapter);
                                devicesListAdapter.saveOfflineDevices();
                            }

                            // RESULT_OK tells the caller that devices were removed.
                            ClearOfflineDevicesActivity.this.setResult(Activity.RESULT_OK);
                            ClearOfflineDevicesActivity.this.finish();
                        }

                        @Override
                        public void cleanup() {
                            // Dismisses the popup and clears the guard so another delete can be
                            // sent.
                            ClearOfflineDevicesActivity.this.dismissPopup();
                            offlineDeleteRequest = null;
                        }
                    });
                }
            }
        }

    }

    private void refreshDeviceList(SwipeRefreshLayout swipeRefreshLayout, boolean showNoContent, boolean refresh) {
        // DevicesListAdapter is assignable to DeviceListAdapter, whose loadDevices does the fetch
        // for the "offline" list. A null adapter makes this a no-op. Both callers here pass no
        // SwipeRefreshLayout and refresh true.
        DeviceListAdapter deviceListAdapter = adapter;
        if (deviceListAdapter != null) {
            Intrinsics.checkNotNull(deviceListAdapter);
            deviceListAdapter.loadDevices("offline", swipeRefreshLayout, this, showNoContent, refresh);
        }

    }

    /**
     * Retry path from the network error view: hides the error, marks no-content as shown, then
     * loads again and passes that flag, now true, to the adapter.
     */
    private void reloadDevices() {
        ViewGroup layout = networkErrorLayout;
        Intrinsics.checkNotNull(layout);
        layout.setVisibility(View.GONE);
        setNoContentShown(true);
        this.refreshDeviceList(null, this.isNoContentShown(), true);
    }

    private void setNoContentVisibility(boolean visible) {
        ViewGroup layout;
        if (visible) {
            layout = noContentLayout;
            Intrinsics.checkNotNull(layout);
            layout.setVisibility(View.VISIBLE);
        } else {
            layout = noContentLayout;
            Intrinsics.checkNotNull(layout);
            layout.setVisibility(View.GONE);
        }

    }

    private void setNetworkErrorVisible(boolean visible) {
        ViewGroup layout;
        if (visible) {
            layout = networkErrorLayout;
            Intrinsics.checkNotNull(layout);
            layout.setVisibility(View.VISIBLE);
            layout = networkErrorLayout;
            Intrinsics.checkNotNull(layout);
            // The reload listener is attached again each time the error view is shown.
            layout.findViewById(R.id.text_reload).setOnClickListener(view -> reloadDevices());
        } else {
            layout = networkErrorLayout;
            Intrinsics.checkNotNull(layout);
            layout.setVisibility(View.GONE);
        }

    }

    public final void loadOfflineDevices() {
        // The cached JSON is parsed with Gson, and a non-empty device list fills the adapter
        // directly with no network load. An empty string skips parsing. A parsed but missing or
        // empty list marks no-content as shown. In both of those cases the adapter then loads from
        // the server.
        String offlineDeviceListJson = AccountStorage.Companion.getInstance(this, null).getString("keyOffflineDeviceList");
        if (!StringUtils.isEmpty(offlineDeviceListJson)) {
            RouterDeviceListResponse deviceList = GsonUtils.INSTANCE.gson().fromJson(offlineDeviceListJson,
                    RouterDeviceListResponse.class);
            if ((deviceList == null ? null : deviceList.getDevicesResponses()) != null
                    && !deviceList.getDevicesResponses().isEmpty()) {
                DevicesListAdapter devicesListAdapter = adapter;
                Intrinsics.checkNotNull(devicesListAdapter);
                devicesListAdapter.setDevicesList(deviceList.getDevicesResponses());
                return;
            }

            this.setNoContentShown(true);
        }

        this.refreshDeviceList(null, this.isNoContentShown(), true);
    }

    public final void finishActivity() {
        this.finish();
    }

    public final void setDoneEnabled(boolean value) {
        // Public setters let code outside toggleSelectAll keep the done button and the all text in
        // step with selection changes.
        TextView textView = doneText;
        Intrinsics.checkNotNull(textView);
        textView.setEnabled(value);
    }

    public final void setAllSelected(boolean value) {
        this.allSelected = value;
        TextView textView = allText;
        Intrinsics.checkNotNull(textView);
        textView.setSelected(value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_clear_offlin_devices);
        deleteModeLayout = this.findViewById(R.id.layout_delete_mode);
        allText = (TextView)this.findViewById(R.id.text_all);
        middleTitleText = (TextView)this.findViewById(R.id.text_middle_title);
        rightTitleText = (TextView)this.findViewById(R.id.text_right_title);
        doneText = (TextView)this.findViewById(R.id.text_done);
        devicesList = (ListView)this.findViewById(R.id.list_devices);
        networkErrorLayout = (ViewGroup)this.findViewById(R.id.layout_network_error);
        noContentLayout = (ViewGroup)this.findViewById(R.id.layout_no_content);
        addText = (TextView)this.findViewById(R.id.text_add);
        TextView textView = allText;
        if (textView != null) {
            textView.setOnClickListener(view -> toggleSelectAll());
        }

        textView = rightTitleText;
        if (textView != null) {
            // The right title closes the screen without deleting anything.
            textView.setOnClickListener(view -> finishActivity());
        }

        textView = doneText;
        if (textView != null) {
            textView.setOnClickListener(view -> deleteOfflineDevices());
        }

        // Created before any load because every later path reads it, and set up with the "clear"
        // string.
        adapter = new DevicesListAdapter(this, "clear");
        ListView listView = devicesList;
        Intrinsics.checkNotNull(listView);
        listView.setAdapter(adapter);
        listView = devicesList;
        Intrinsics.checkNotNull(listView);
        listView.setOnItemClickListener(this);
        textView = doneText;
        Intrinsics.checkNotNull(textView);
        // Done starts disabled until something is selected, and no-content is marked shown before
        // the first load.
        textView.setEnabled(false);
        this.setNoContentShown(true);
        this.loadOfflineDevices();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Negative ids are ignored. Otherwise the adapter toggles the tapped row's selection,
        // given its view and position.
        if (id >= 0L && adapter != null) {
            DevicesListAdapter devicesListAdapter = adapter;
            Intrinsics.checkNotNull(devicesListAdapter);
            devicesListAdapter.toggleSelection(view, position);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the delete request is cancelled here. It is nulled so a later tap can send a new
        // one.
        if (offlineDeleteRequest != null) {
            BaseRequest<?> request = offlineDeleteRequest;
            Intrinsics.checkNotNull(request);
            request.cancel();
            offlineDeleteRequest = null;
        }

    }

    @Override
    public void onItemToggled(Integer resultCode, boolean isLast) {
        // Only the last callback of a load changes the layout. resultCode 0 means success. Any
        // other resultCode, or null, shows the network error and hides the list; INVISIBLE keeps
        // its space.
        this.setNoContentShown(false);
        if (isLast) {
            if (resultCode == null || resultCode != 0) {
                setNetworkErrorVisible(true);
                setNoContentVisibility(false);
                ListView listView = devicesList;
                Intrinsics.checkNotNull(listView);
                listView.setVisibility(View.INVISIBLE);

            } else {
                setNetworkErrorVisible(false);
                ListView listView = devicesList;
                Intrinsics.checkNotNull(listView);
                listView.setVisibility(View.VISIBLE);
                DevicesListAdapter devicesListAdapter = adapter;
                if (devicesListAdapter != null) {
                    Intrinsics.checkNotNull(devicesListAdapter);
                    // On success the empty view shows only when the adapter is null or holds 0
                    // rows; for example, 3 rows keep it hidden.
                    if (devicesListAdapter.getCount() != 0) {
                        setNoContentVisibility(false);
                        return;
                    }
                }

                setNoContentVisibility(true);
            }

        }
    }

}
