/*
 * Shows the details of one network device passed in through intent extras (device object, MAC, IP
 * and device type), and lets the user add that device to the mesh blacklist. onCreate looks up the
 * views and calls bindDeviceInfo, which fills the text and shows or hides rows based on the
 * device's current connection state. A click on the blacklist row opens a confirmation dialog,
 * unless the device's IP matches the phone's own Wi-Fi IP. Confirming posts a blacklist request.
 * On success the device is removed from the cached list stored under its type's key, and the
 * screen finishes. The pending request is kept in a field so that a second one is not sent while
 * it is in flight, and it is cancelled in onPause.
 */
package com.dalratra.dalratra.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.laki.wifi.R;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.DevicesResponse;
import com.dalratra.dalratra.model.response.OnlineInfo;
import com.dalratra.dalratra.model.response.RouterDeviceListResponse;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.AccountStorage;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.view.CenterPopupDialog;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfoActivity extends TitleBarActivity {

    /**
     * The blacklist request in flight. It is non-null only between sending and either cleanup() or
     * cancellation in onPause, and addToBlackList uses it to refuse a second send.
     */
    private BaseRequest<?> blackListRequest;

    private TextView deviceNameView;
    private TextView connectedChannelView;
    private View connectedChannelLayout;
    private View connectedChannelDividerView;
    private View connectedTimeLayout;
    private TextView connectedTimeView;
    private View connectedTimeDividerView;
    private TextView macAddressView;
    private TextView ipAddressView;
    private View ipAddressLayout;
    private View ipAddressDividerView;
    private View blackListView;

    private String ipAddress;
    private String macAddress;
    private String deviceType;
    /**
     * True when the intent's IP equals the phone's own Wi-Fi IP. showBlackListDialog then shows a
     * toast instead of the dialog.
     */
    private boolean isThisPhone;

    private TextView onlineDurationView;
    private View onlineDurationGroup;
    private TextView offlineTimeView;
    private View offlineTimeGroup;
    private TextView deviceConnectTextView;
    private View deviceConnectGroup;

    private DevicesResponse device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dalratra_activity_device_info);
        deviceNameView = findViewById(R.id.text_device_name);
        connectedChannelView = findViewById(R.id.text_connected_channel);
        connectedChannelLayout = findViewById(R.id.layout_connected_channel);
        connectedChannelDividerView = findViewById(R.id.divider_connected_channel);
        connectedTimeLayout = findViewById(R.id.layout_connected_time);
        connectedTimeView = findViewById(R.id.text_connected_time);
        connectedTimeDividerView = findViewById(R.id.divider_connected_time);
        macAddressView = findViewById(R.id.text_mac_address);
        ipAddressView = findViewById(R.id.text_ip_address);
        ipAddressLayout = findViewById(R.id.layout_ip_address);
        ipAddressDividerView = findViewById(R.id.divider_ip_address);
        blackListView = findViewById(R.id.text_black_list);
        onlineDurationView = findViewById(R.id.text_online_duration);
        onlineDurationGroup = findViewById(R.id.group_online_duration);
        offlineTimeView = findViewById(R.id.text_offline_time);
        offlineTimeGroup = findViewById(R.id.group_offline_time);
        deviceConnectTextView = findViewById(R.id.text_device_connect);
        deviceConnectGroup = findViewById(R.id.group_device_connect);

        blackListView.setOnClickListener(this::onBlackListClick);

        bindDeviceInfo();
    }

    private void bindDeviceInfo() {
        if (null == getIntent()) return;
        macAddress = getIntent().getStringExtra("extraMacAddress");
        ipAddress = getIntent().getStringExtra("extraIpAddress");
        // Null-safe, case-insensitive comparison; two nulls count as equal
        String localIpAddress = NetworkUtils2.INSTANCE.getWifiIpAddress();
        // If both the local IP and the intent IP are null, the device is treated as this phone, so
        // blacklisting it is refused.
        if (localIpAddress == null ? ipAddress == null : localIpAddress.equalsIgnoreCase(ipAddress)) {
            isThisPhone = true;
        }
        device = getIntent().getParcelableExtra("extraDevice");
        deviceType = getIntent().getStringExtra("extraDeviceType");

        if (null != device) {
            deviceNameView.setText(device.getAlias());
            OnlineInfo onlineInfo = device.getOnlineInfo();
            String band = onlineInfo != null && onlineInfo.getBand() != null ?
                    onlineInfo.getBand().toLowerCase(Locale.getDefault()) : null;
            if (null != band) {
                connectedChannelView.setText(NetworkUtils2.INSTANCE.getBandLabel(band));
            }

            // Shown only when an access node exists and isCurrentConnected() is exactly TRUE; a
            // null connection state counts as not connected.
            deviceConnectGroup.setVisibility(((device.getAccessNode() != null) && Boolean.TRUE.equals(device.getOnlineInfo() != null
                    ? device.getOnlineInfo().isCurrentConnected() : null)) ? View.VISIBLE : View.GONE);

            // The connected-time row is hidden when there is no online info, the online time is 0,
            // the raw band is "wired", or the connection state is not exactly TRUE.
            if (null == device.getOnlineInfo()
                    || 0 == device.getOnlineInfo().getOnlineTime()
                    || "wired".equals(device.getOnlineInfo().getBand())
                    || !Boolean.TRUE.equals(device.getOnlineInfo().isCurrentConnected())) {
                connectedTimeLayout.setVisibility(View.GONE);
                connectedTimeDividerView.setVisibility(View.GONE);
            } else {
                connectedTimeLayout.setVisibility(View.VISIBLE);
                connectedTimeDividerView.setVisibility(View.VISIBLE);
            }
            deviceConnectTextView.setText(device.getAccessNode() != null ? device.getAccessNode().getName() : null);
            // Online time is multiplied by 1000 to match the millisecond difference computed on
            // the next line, for example 90 becomes 90000. Missing online info gives 0, which
            // setDurationText shows as the fallback string.
            setDurationText(connectedTimeView, device.getOnlineInfo() == null ? 0 : device.getOnlineInfo().getOnlineTime() * 1000);
            // Elapsed time since the device's offline timestamp. A result of zero or less shows
            // the fallback string rather than a time-ago label.
            setDurationText(offlineTimeView, System.currentTimeMillis() - device.getOfflineTime());
            onlineDurationView.setText(NetworkUtils2.INSTANCE.formatDuration(this,
                    device.getOnlineInfo() != null ? device.getOnlineInfo().getOnlineTime() : null));

            if (!TextUtils.isEmpty(device.getMac())) {
                macAddressView.setText(NetworkUtils2.INSTANCE.formatMacAddress(device.getMac()));
            }
            if (!TextUtils.isEmpty(device.getIp())) {
                ipAddressView.setText(device.getIp());
            }

            // With false, the row is shown unless the device is known to be disconnected (state
            // FALSE). With true, the row is shown only when the state is exactly FALSE. So channel
            // and IP rows appear for connected or unknown devices, while the blacklist,
            // online-duration and offline-time rows appear only for disconnected ones.
            setViewVisibleIfConnected(connectedChannelLayout, false);
            setViewVisibleIfConnected(connectedChannelDividerView, false);
            setViewVisibleIfConnected(ipAddressLayout, false);
            setViewVisibleIfConnected(ipAddressDividerView, false);
            setViewVisibleIfConnected(blackListView, true);
            blackListView.setEnabled(true);
            setViewVisibleIfConnected(onlineDurationGroup, true);
            setViewVisibleIfConnected(offlineTimeGroup, true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling and clearing the field lets a later confirmation start a fresh request after
        // the activity resumes.
        if (null != blackListRequest) {
            blackListRequest.cancel();
            blackListRequest = null;
        }
    }

    private void onBlackListClick(View view) {
        showBlackListDialog();
    }

    private void showBlackListDialog() {
        // Blocks blacklisting the device the app itself is running on, identified by the IP match
        // in bindDeviceInfo.
        if (isThisPhone) {
            String tips = getString(R.string.trans0047);
            showToast(tips);
        } else {
            CenterPopupDialog dialog = new CenterPopupDialog(this, null, Integer.valueOf(R.drawable.img_warning), null,
                    getString(R.string.trans0036), getString(R.string.trans0024),
                    getString(R.string.trans0025), false);
            // Confirming dismisses the dialog and then starts the blacklist request.
            dialog.setPositiveClickListener(v -> onBlackListConfirmClick(dialog, this, v));
            dialog.show();
            dialog.setPositiveTextColor(null);
        }
    }

    /**
     * Dismisses the dialog before the request starts, so the loading popup is not shown underneath
     * it.
     */
    private static final void onBlackListConfirmClick(final CenterPopupDialog dialog, final DeviceInfoActivity activity, View v) {
        dialog.dismiss();
        activity.addToBlackList();
    }

    private void addToBlackList() {
        showLoadingPopup(blackListView);
        // A request is already pending, so no duplicate is sent.
        if (null != blackListRequest) return;
        UtilsManager utilsManager = UtilsManager.Companion.getInstance(this);
        String meshId = utilsManager.getShownMeshId();
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObj = new JSONObject();

        // Builds {"mesh_id": id, "devices": [{"mac": mac, "name": alias}]}, with the name "" when
        // no device extra was given. A JSONException is only printed, and the request is still
        // sent with whatever fields were added.
        try {
            jsonObj.put("mac", macAddress);
            jsonObj.put("name", null == device ? "" : device.getAlias());
            jsonArray.put(jsonObj);
            jsonObject.put("mesh_id", meshId);
            jsonObject.put("devices", jsonArray);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        Server server = Server.Companion.getInstance();
        String post = jsonObject.toString();
        // onSuccess drops the device from the local cache and closes the screen. cleanup() clears
        // the pending field so a new request can be sent, and removes the loading popup.
        blackListRequest = (BaseRequest<?>) server.meshBlackListAdd(post, new DefaultAuthVolleyListener<String>(this, false) {
            @Override
            public void onSuccess(@NonNull String response) {
                removeDeviceFromStoredList();
                finish();
            }

            @Override
            public void cleanup() {
                super.cleanup();
                blackListRequest = null;
                dismissPopup();
            }
        });
    }

    private void removeDeviceFromStoredList() {
        // A null or unrecognised device type falls back to the primary list's key.
        String key = "keyPrimaryDeviceList";
        if (deviceType != null) {
            switch (deviceType) {
                case "primary": {
                    key = "keyPrimaryDeviceList";
                    break;
                }
                case "guest": {
                    key = "keyGuestDeviceList";
                    break;
                }
                case "offline": {
                    key = "keyOffflineDeviceList";
                    break;
                }
            }
        }

        String str = AccountStorage.Companion.getInstance(this, null).getString(key);
        // Nothing is cached under this key, so there is nothing to remove.
        if (TextUtils.isEmpty(str)) return;
        RouterDeviceListResponse list = GsonUtils.INSTANCE.gson().fromJson(str, RouterDeviceListResponse.class);

        if (null != list && null != list.getDevicesResponses() && !list.getDevicesResponses().isEmpty()) {
            if (device == null) return;
            // Removes the first entry whose MAC matches case-insensitively, skipping null MACs.
            // The break is required because continuing a for-each loop after remove() would throw
            // ConcurrentModificationException.
            for (DevicesResponse ds : list.getDevicesResponses()) {
                if (ds.getMac() == null || device.getMac() == null) continue;
                if (ds.getMac().equalsIgnoreCase(device.getMac())) {
                    list.getDevicesResponses().remove(ds);
                    break;
                }
            }

            // The list is serialised and written back even when no entry matched.
            AccountStorage.Companion.getInstance(this, null).putString(
                    key, GsonUtils.INSTANCE.gson().toJson(list));
        }
    }

    /**
     * Visible when "state is exactly FALSE" equals the flag. A null device or missing online info
     * gives a null state, which counts as not FALSE.
     */
    private void setViewVisibleIfConnected(View view, boolean isVisibleIfConnected) {
        Boolean isCurrentConnected = null;
        if (null != device) {
            isCurrentConnected = device.getOnlineInfo() != null
                    ? device.getOnlineInfo().isCurrentConnected()
                    : null;
        }
        view.setVisibility(Objects.equals(isCurrentConnected, Boolean.FALSE) == isVisibleIfConnected ?
                View.VISIBLE : View.GONE);
    }

    private void setDurationText(TextView textView, Long duration) {
        // A null or non-positive duration, for example 0 from a missing online time, shows the
        // fallback string; any positive value is formatted as time ago.
        String str = duration == null || 0 >= duration
                ? getString(R.string.trans0560) : NetworkUtils2.INSTANCE.formatTimeAgo(this, duration);
        textView.setText(str);
    }
}
