/*
 * Shows a mesh's WAN connection details (connection type, IP, mask, gateway, DNS) together with
 * live upload and download speeds. onCreate sets both speeds to zero and then fills them from a
 * JSON stats extra when one is given. onResume fetches the WAN network info and queues the first
 * speed poll through RefreshHandler. After that, the stats listener's cleanup queues each next
 * poll, so polling runs as a chain until onPause cancels both requests and removes the pending
 * message. The two request fields act as in-flight guards and are cleared in each listener's
 * cleanup.
 */
package com.dalratra.dalratra.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.laki.wifi.R;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.NumberUnit;
import com.dalratra.dalratra.model.response.MeshInfoWanNetResponse;
import com.dalratra.dalratra.model.response.MeshInfoWanStats;
import com.dalratra.dalratra.model.response.MeshInfoWanStatsResponse;
import com.dalratra.dalratra.model.response.NetInfoResponse;
import com.dalratra.dalratra.model.response.WANNetInfo;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.Server;

import kotlin.text.StringsKt;
import org.apache.commons.lang3.StringUtils;

import java.lang.ref.WeakReference;

public final class InternetDetailActivity extends TitleBarActivity {
    /**
     * Message "what" code that RefreshHandler turns into a stats request; onPause removes pending
     * messages with the same code.
     */
    private static final int MSG_ID_UPDATE_NETWORK_SPEED = 12;
    /**
     * Delay between speed polls in milliseconds: 10 * 1000 = 10000, i.e. ten seconds.
     */
    private static final long UPDATE_NETWORK_SPEED_DELAY = 10*1000;

    private TextView upTextView;

    private TextView downTextView;

    private TextView upUnitTextView;

    private TextView downUnitTextView;

    private TextView internetTypeTextView;

    private TextView ipAddressTextView;

    private TextView subnetMaskTextView;

    private TextView gatewayTextView;

    private TextView dnsTextView;

    private TextView optionalDnsTextView;

    /**
     * Latest stats, taken from the launch extra or the newest response; when null, the speeds
     * display as zero.
     */
    private MeshInfoWanStats wanStats;

    private Handler refreshHandler;

    private MeshInfoWanNetResponse wanNetResponse;

    /**
     * Non-null while a stats request is pending, which blocks a second one; cleared in cleanup or
     * onPause.
     */
    private BaseRequest<?> wanStatsRequest;

    /**
     * Same in-flight guard for the WAN network info request.
     */
    private BaseRequest<?> wanNetRequest;

    // Triggers a WAN speed refresh on the main thread; holds the activity weakly
    public static final class RefreshHandler extends Handler{

        /**
         * A weak reference lets a delayed message sit in the main queue without keeping a finished
         * activity reachable.
         */
        private final WeakReference<InternetDetailActivity> activityRef;

        public RefreshHandler(InternetDetailActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_ID_UPDATE_NETWORK_SPEED:
                    // If the activity is gone the message is dropped, and the chain stops because
                    // only the stats listener queues the next message.
                    InternetDetailActivity activity = activityRef.get();
                    if(activity != null){
                        activity.requestWanStats();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dalratra_activity_internet_detail);
        upTextView = findViewById(R.id.text_up);
        downTextView = findViewById(R.id.text_down);
        upUnitTextView = findViewById(R.id.text_up_unit);
        downUnitTextView = findViewById(R.id.text_down_unit);
        internetTypeTextView = findViewById(R.id.text_internet_type);
        ipAddressTextView = findViewById(R.id.text_ip_address);
        subnetMaskTextView = findViewById(R.id.text_subnet_mask);
        gatewayTextView = findViewById(R.id.text_gateway);
        dnsTextView = findViewById(R.id.text_dns);
        optionalDnsTextView = findViewById(R.id.text_dns_optional);

        refreshHandler = new RefreshHandler(this);

        // Serialized MeshInfoWanStats passed by the caller; if the extra is missing, the zero
        // readings set below stay on screen.
        String wanStatsInfo = getIntent().getStringExtra("extraWanStatus");

        // Zero is written first so the views show a formatted value even when the extra is absent
        // or does not parse.
        setSpeedText(0,downTextView,downUnitTextView);
        setSpeedText(0,upTextView,upUnitTextView);
        if(wanStatsInfo != null){
            wanStats = GsonUtils.INSTANCE.gson().fromJson(wanStatsInfo, MeshInfoWanStats.class);
            if(wanStats != null){
                updateSpeedTexts();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling and nulling both requests, then removing the queued message, stops the poll
        // chain; the nulled fields let onResume start fresh requests.
        if(wanStatsRequest != null){
            wanStatsRequest.cancel();
            wanStatsRequest = null;
        }
        if(wanNetRequest != null){
            wanNetRequest.cancel();
            wanNetRequest = null;
        }

        if(refreshHandler != null){
            refreshHandler.removeMessages(MSG_ID_UPDATE_NETWORK_SPEED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Network info is fetched again on every resume, while the first speed poll waits the full
        // ten seconds, showing the seeded values meanwhile.
        requestWanNetInfo();
        refreshHandler.sendEmptyMessageDelayed(MSG_ID_UPDATE_NETWORK_SPEED,UPDATE_NETWORK_SPEED_DELAY);
    }

    private void requestWanNetInfo(){
        String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        // Returns while a request is already in flight, or when StringUtils.isEmpty(meshId) is true.
        if(wanNetRequest != null || StringUtils.isEmpty(meshId)){
            return;
        }
        // The loading popup is anchored to the download view and closed in cleanup.
        showLoadingPopup(downTextView);
        wanNetRequest = (BaseRequest<?>) Server.Companion.getInstance().meshInfoWanNetGet(meshId, new DefaultAuthVolleyListener<MeshInfoWanNetResponse>(this) {
            @Override
            public void onSuccess(@NonNull MeshInfoWanNetResponse response) {
                // A response without WAN info leaves the previously bound values on screen.
                if(response.getWanNetInfo() == null){
                    return;
                }
                wanNetResponse = response;
                bindInternetInfo();
            }

            @Override
            public void cleanup() {
                wanNetRequest = null;
                dismissPopup();
            }
        });
    }

    private void requestWanStats(){
        // Case-insensitive match; in bridge mode nothing is requested and nothing is rescheduled,
        // so polling stays stopped until the next onResume.
        boolean bridgeMode = StringsKt.equals("bridge",UtilsManager.Companion.getInstance(this).getWorkMode(),true);
        if(bridgeMode){
            return;
        }
        String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        // An empty mesh id also ends the chain. A pending request does not, because its own
        // cleanup reschedules.
        if(wanStatsRequest != null || StringUtils.isEmpty(meshId)){
            return;
        }
        wanStatsRequest = (BaseRequest<?>) Server.Companion.getInstance().meshInfoWanStatsGet(meshId, new DefaultAuthVolleyListener<MeshInfoWanStatsResponse>(this) {
            @Override
            public void onSuccess(@NonNull MeshInfoWanStatsResponse response) {
                // If the response carries no stats, updateSpeedTexts falls back to zero for both
                // directions.
                wanStats = response.getMeshInfoWanStats();
                updateSpeedTexts();
            }

            @Override
            public void cleanup() {
                wanStatsRequest = null;
                // schedule the next speed refresh
                refreshHandler.sendEmptyMessageDelayed(MSG_ID_UPDATE_NETWORK_SPEED,UPDATE_NETWORK_SPEED_DELAY);
                dismissPopup();
            }
        });
    }

    private void bindInternetInfo(){
        WANNetInfo wanNetInfo = wanNetResponse.getWanNetInfo();
        if(wanNetInfo == null){
            return;
        }
        // Static is checked before PPPoE, and any other type falls through to the third label.
        if(wanNetInfo.isStatic()){
            internetTypeTextView.setText(getText(R.string.trans0148));
        }else if(wanNetInfo.isPppoe()){
            internetTypeTextView.setText(getText(R.string.trans0144));
        }else {
            internetTypeTextView.setText(getText(R.string.trans0146));
        }

        NetInfoResponse infoResponse = wanNetInfo.getNetInfoResponse();
        // Without net info only the type label changes; the address fields keep whatever they
        // showed before.
        if(infoResponse == null){
            return;
        }
        ipAddressTextView.setText(infoResponse.getIp());
        subnetMaskTextView.setText(infoResponse.getMask());
        gatewayTextView.setText(infoResponse.getGateway());
        // The first DNS entry goes to the primary field and the second to the optional one;
        // further entries are ignored, and with one entry the optional field is left unchanged.
        if(infoResponse.getDns() != null && infoResponse.getDns().length != 0){
            dnsTextView.setText(infoResponse.getDns()[0]);
            if(infoResponse.getDns().length > 1){
                optionalDnsTextView.setText(infoResponse.getDns()[1]);
            }
        }
    }

    private void updateSpeedTexts(){
        long down = 0;
        long up = 0;
        // A null at any step of the stats chain leaves both values at 0, so the views show zero
        // rather than stale numbers.
        if(wanStats != null && wanStats.getAllSpeedResponse() != null && wanStats.getAllSpeedResponse().getRealTime() != null){
            down = wanStats.getAllSpeedResponse().getRealTime().getDown();
            up = wanStats.getAllSpeedResponse().getRealTime().getUp();
        }
        setSpeedText(down,downTextView,downUnitTextView);
        setSpeedText(up,upTextView,upUnitTextView);
    }

    /**
     * The number and its unit go to separate views, so both are always set together from one
     * formatBandwidth result.
     */
    private void setSpeedText(long bps, TextView numberTextView,TextView unitTextView){
        NumberUnit numberUnit = NetworkUtils2.INSTANCE.formatBandwidth(bps,2);
        // The number text comes from formatSpannedNumber, while the unit text is set as returned.
        numberTextView.setText(NetworkUtils2.INSTANCE.formatSpannedNumber(this,numberUnit.getNumber()));
        unitTextView.setText(numberUnit.getUnit());
    }
}
