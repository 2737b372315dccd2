/*
 * Shows and edits a router's WAN connection setup. onCreate stores intent extras that are exposed
 * through getters, then fetches the WAN network info. On success a fragment matching the
 * connection type (DHCP, PPPoE or static) is placed in the fragment layout. When there is no
 * usable answer, the layout is hidden and an inflated error view is shown whose reload text
 * retries the fetch. A result for request code 16 switches the fragment to the returned type,
 * using the cached response instead of fetching again.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.laki.wifi.R;
import com.dalratra.dalratra.fragment.DhcpDnsConfigFragment;
import com.dalratra.dalratra.fragment.PppoeFragment;
import com.dalratra.dalratra.fragment.StaticIpFragment;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.Dhcp;
import com.dalratra.dalratra.model.response.MeshInfoWanNetResponse;
import com.dalratra.dalratra.model.response.NetInfoResponse;
import com.dalratra.dalratra.model.response.PPPoe;
import com.dalratra.dalratra.model.response.Router;
import com.dalratra.dalratra.model.response.StaticConfig;
import com.dalratra.dalratra.model.response.WANNetInfo;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;

import java.lang.ref.WeakReference;

public final class InternetSettingActivity extends TitleBarActivity {

    public FrameLayout fragmentLayout;
    public ViewStub networkErrorStub;
    /**
     * The fragment last placed in the layout; showDhcpFragment uses it to decide isChange.
     */
    private Fragment currentFragment;
    private Router router;
    private String wifiName;
    private String wifiPassword;
    private String adminPassword;
    /**
     * Re-read from the intent on every fetch; it decides whether a mesh id is sent and is handed
     * to the listener and each fragment.
     */
    private boolean isAddRouter;
    private boolean isAbnormalUpperLayer;
    /**
     * Cached last successful response, used by onActivityResult and by the DHCP isChange test.
     */
    private MeshInfoWanNetResponse wanNetResponse;
    /**
     * Non-null while a fetch is pending, so repeated reload taps do not start duplicates.
     */
    private BaseRequest<?> wanNetRequest;
    /**
     * Created lazily on the first setContentVisible call, because a ViewStub can be inflated only
     * once.
     */
    private NetworkErrorHolder networkErrorHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dalratra_activity_internet_setting);
        fragmentLayout = findViewById(R.id.layout_fragment);
        networkErrorStub = findViewById(R.id.layout_network_error);
        setTitleText(getString(R.string.trans0142));
        Intent intent = getIntent();
        isAbnormalUpperLayer = intent.getBooleanExtra("extraInternetAbnormalUpperLayerActivity",false);
        wifiName = intent.getStringExtra("extraWifiName");
        wifiPassword = intent.getStringExtra("extraWifiPassword");
        adminPassword = intent.getStringExtra("extraAdminPassword");
        router = intent.getParcelableExtra("extraRouter");
        requestWanNetInfo();
    }

    // Inflates the network error layout and reloads on tapping its reload text
    public static final class NetworkErrorHolder{
        private final WeakReference<InternetSettingActivity> activityRef;

        public NetworkErrorHolder(InternetSettingActivity activity){
            activityRef = new WeakReference<>(activity);
            InternetSettingActivity activity1 = activityRef.get();
            // inflate replaces the stub with the error layout; a missing layout or reload view
            // simply leaves no click handler.
            View root = activity1 == null ? null : activity1.getNetworkErrorStub().inflate();
            if(root == null) return;
            View reloadTextView = root.findViewById(R.id.text_reload);
            if(reloadTextView == null) return;
            reloadTextView.setOnClickListener((v)-> reload());
        }

        private void reload(){
            InternetSettingActivity activity = activityRef.get();
            if(activity != null){
                // The error view is hidden before retrying; a failed retry shows it again through
                // setContentVisible(false).
                activity.getNetworkErrorStub().setVisibility(View.GONE);
                activity.requestWanNetInfo();
            }
        }
    }

    private void requestWanNetInfo(){
        if(wanNetRequest != null) return;
        // Showing and dismissing the popup are both posted to the fragment layout, so each runs on
        // the main thread after work already queued there.
        getFragmentLayout().post(()->showLoadingPopup(getFragmentLayout()));
        isAddRouter = getIntent().getBooleanExtra("extraIsAddRouter",false);
        // When adding a router a null mesh id is sent; otherwise the shown mesh id is used.
        String meshId = !isAddRouter ? UtilsManager.Companion.getInstance(this).getShownMeshId() : null;
        wanNetRequest = (BaseRequest<?>) Server.Companion.getInstance().meshInfoWanNetGet(meshId,new DefaultAuthVolleyListener<MeshInfoWanNetResponse>(this,isAddRouter) {
            @Override
            public void onSuccess(@NonNull MeshInfoWanNetResponse response) {
                if(response.getWanNetInfo() == null){
                    setContentVisible(false);
                    return;
                }
                wanNetResponse = response;
                setContentVisible(true);
                // The type string from the response selects which fragment is shown.
                showSettingsForType(response.getWanNetInfo().getMType(),response.getWanNetInfo());
            }

            @Override
            public void cleanup() {
                wanNetRequest = null;
                getFragmentLayout().post(()->dismissPopup());
            }

            @Override
            public void onFailure(ErrorPrompt errorPrompt) {
                super.onFailure(errorPrompt);
                // After the base failure handling, the error view replaces the content.
                setContentVisible(false);
            }
        });
    }

    private void showDhcpFragment(Dhcp dhcp){
        if(currentFragment != null){
            getSupportFragmentManager().beginTransaction().remove(currentFragment);
        }
        // DHCP data reaches the fragment as JSON, and a null Dhcp is passed as an empty string.
        String dhcpStr = dhcp == null ? null :GsonUtils.INSTANCE.gson().toJson(dhcp);
        // false when there is no fragment yet or the current one is the DHCP fragment of a DHCP connection
        boolean isChange = currentFragment != null && !(currentFragment instanceof DhcpDnsConfigFragment
                && wanNetResponse != null && wanNetResponse.getWanNetInfo() != null
                && wanNetResponse.getWanNetInfo().isDhcp());
        // Example: switching from a PppoeFragment gives isChange true, while redisplaying DHCP
        // over a DhcpDnsConfigFragment on a DHCP connection gives false.
        currentFragment = DhcpDnsConfigFragment.Companion.newInstance(isChange,isAddRouter,dhcpStr == null?"":dhcpStr);
        // Skipping the commit once the activity is destroyed avoids a transaction on a dead host;
        // replace swaps whatever occupies the fragment layout.
        if(!isDestroyed()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.layout_fragment, currentFragment).commit();
        }
    }

    private void showStaticFragment(NetInfoResponse netInfoResponse){
        if(currentFragment != null){
            getSupportFragmentManager().beginTransaction().remove(currentFragment);
        }
        // Static IP data is passed as JSON, or as an empty string when the static config or its
        // net info is missing.
        String netInfoStr = netInfoResponse == null ? null : GsonUtils.INSTANCE.gson().toJson(netInfoResponse);
        currentFragment= StaticIpFragment.Companion.newInstance(netInfoStr == null ?"":netInfoStr,isAddRouter);
        if(!isDestroyed()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.layout_fragment, currentFragment).commit();
        }
    }

    private void showPppoeFragment(PPPoe pPPoe){
        if(currentFragment != null){
            getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
        }
        // The router is read again from the same intent extra that onCreate stored, and may be
        // null.
        Router router = getIntent()==null ? null : getIntent().getParcelableExtra("extraRouter");
        if(pPPoe != null){
            String pppoeStr = GsonUtils.INSTANCE.gson().toJson(pPPoe);
            currentFragment = PppoeFragment.Companion.newInstance(pppoeStr,isAddRouter,router);
        }else {
            currentFragment = PppoeFragment.Companion.newInstance("",isAddRouter,router);
        }
        if(!isDestroyed()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.layout_fragment, currentFragment).commit();
        }
    }

    private void showSettingsForType(@Nullable String mType,@NonNull WANNetInfo wanNetInfo){
        // The match is case-sensitive, and a null or unknown type shows the error view instead of
        // a fragment.
        if(mType == null){
            setContentVisible(false);
            return;
        }
        switch (mType){
            case "dhcp":
                showDhcpFragment(wanNetInfo.getDhcp());
                break;
            case "pppoe":
                showPppoeFragment(wanNetInfo.getPppoe());
                break;
            case "static":
                StaticConfig staticConfig = wanNetInfo.getStaticConfig();
                // A static type without config still opens the static fragment, with empty data.
                showStaticFragment(staticConfig == null ? null : staticConfig.getNetInfoResponse());
                break;
            default:
                setContentVisible(false);
                break;
        }
    }

    public final FrameLayout getFragmentLayout() {
        return fragmentLayout;
    }

    public final ViewStub getNetworkErrorStub() {
        return networkErrorStub;
    }

    /**
     * These getters return intent extras read in onCreate; each is null or false when the extra
     * was absent.
     */
    public final String getWifiName() {
        return wifiName;
    }

    public final String getWifiPassword() {
        return wifiPassword;
    }

    public final Router getRouter() {
        return router;
    }

    public final String getAdminPassword() {
        return adminPassword;
    }

    public final boolean isAbnormalUpperLayer() {
        return isAbnormalUpperLayer;
    }

    private void setContentVisible(boolean visible){
        getFragmentLayout().setVisibility(visible ? View.VISIBLE:View.GONE);
        // The holder inflates the stub once; later calls reuse it.
        if(networkErrorHolder == null){
            networkErrorHolder = new NetworkErrorHolder(this);
        }
        // After inflation, ViewStub forwards setVisibility to the inflated error layout.
        getNetworkErrorStub().setVisibility(visible ? View.GONE:View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(RESULT_OK != resultCode) return;
        // Only request code 16 is handled; its result names the type to show.
        if(requestCode == 16){
            // With no cached WAN info, for example after a failed fetch, the result is ignored.
            if(wanNetResponse == null || wanNetResponse.getWanNetInfo() == null){
                return;
            }

            if(data != null){
                String mType = data.getStringExtra("extraInternetSettingType");
                showSettingsForType(mType,wanNetResponse.getWanNetInfo());
            }
        }
    }

    public final void setFragmentLayout(@NonNull FrameLayout layout) {
        fragmentLayout = layout;
    }

    public final void setNetworkErrorStub(@NonNull ViewStub stub) {
        networkErrorStub = stub;
    }
}
