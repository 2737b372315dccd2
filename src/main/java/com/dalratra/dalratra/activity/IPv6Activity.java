/*
 * Lets the user view and switch IPv6 for the shown mesh, pick the IPv6 internet type and see the
 * matching settings fragment. On create it fetches the IPv4 WAN info, and that request's cleanup
 * then fetches the IPv6 info. The IPv6 result drives applyIPv6State, which goes through
 * updateInternetTypeText to the type label, the notice and showInternetTypeFragment. All three
 * server requests share one pendingRequest field, so a new one starts only after the previous
 * listener's cleanup has cleared it. Turning the switch off while IPv6 is enabled asks for
 * confirmation, then sends the disable request and opens the reboot countdown.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;

import com.laki.wifi.R;
import com.dalratra.dalratra.fragment.BaseFragment;
import com.dalratra.dalratra.fragment.Ipv6AutoSettingFragment;
import com.dalratra.dalratra.fragment.PppoeSettingFragment;
import com.dalratra.dalratra.fragment.StaticFragmentFactory;
import com.dalratra.dalratra.model.response.BoolStatusResponse;
import com.dalratra.dalratra.model.response.BooleanResponse;
import com.dalratra.dalratra.model.response.MeshInfoWanNetIPv6Response;
import com.dalratra.dalratra.model.response.MeshInfoWanNetResponse;
import com.dalratra.dalratra.model.response.NetInfo6Response;
import com.dalratra.dalratra.model.response.StaticConfig6;
import com.dalratra.dalratra.model.response.WANNetInfo;
import com.dalratra.dalratra.model.response.WANNetInfo6;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.view.CenterPopupDialog;
import com.dalratra.dalratra.view.SlideSwitch;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The switch calls open and close as its slide listener, set in onCreate.
 */
public final class IPv6Activity extends TitleBarActivity implements SlideSwitch.SlideListener {
    private SlideSwitch ipv6Switch;
    private View noticeLayout;
    private View fragmentLayout;
    private TextView internetTypeTextView;
    private View internetTypeLayout;

    /**
     * Fragment last placed in the fragment container; a type matching none of static, auto or
     * pppoe leaves it unchanged, so it is placed again.
     */
    private Fragment currentFragment;
    /**
     * IPv6 type shown on screen; starts null, is taken from loaded info, from the type picker's
     * result, or falls back to "auto" when the switch is turned on with nothing chosen.
     */
    private String internetType;
    /**
     * Last loaded IPv6 WAN info; close() reads its enabled flag, and updateInternetTypeText falls
     * back to it when called with null info.
     */
    private WANNetInfo6 wanNetInfo6;
    /**
     * IPv4 WAN info; its type decides the notice and its PPPoE config is handed to the PPPoE
     * fragment.
     */
    private WANNetInfo wanNetInfo;
    /**
     * The in-flight request; loads and the disable update return early while it is set, and each
     * listener's cleanup resets it to null.
     */
    private Request<?> pendingRequest;

    @Override
    public void open(View view) {
        // Turning the switch on sends no request; null info keeps the current type, or "auto" if
        // none was chosen yet.
        applyIPv6State(true, null);
    }

    @Override
    public void close(View view) {
        // Only when the loaded info reports IPv6 enabled does the device need updating, so a
        // confirmation is shown; otherwise the layouts are just hidden with no request.
        if (this.wanNetInfo6 != null && Intrinsics.areEqual(this.wanNetInfo6 != null ? Boolean.valueOf(this.wanNetInfo6.getEnabled()) : null, Boolean.TRUE)) {
            this.confirmDisableIPv6();
        } else {
            this.hideIPv6Layouts();
        }
    }

    private final void loadIPv6Info() {
        // A second load while one runs is dropped rather than queued.
        if (this.pendingRequest != null) {
            return;
        }
        String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        this.pendingRequest = Server.Companion.getInstance().meshInfoWanNetIPv6Get(meshId,
                new DefaultAuthVolleyListener<MeshInfoWanNetIPv6Response>(this, false) {
            @Override
            public void onSuccess(MeshInfoWanNetIPv6Response response) {
                // Kept for close() and as the fallback info when the fragment is rebuilt without
                // fresh info.
                IPv6Activity.this.wanNetInfo6 = response.getWanNetInfo();
                WANNetInfo6 wnnet6 = response.getWanNetInfo();
                // Missing info and a false flag both give false; with non-null info that only
                // hides the layouts, but with null info applyIPv6State goes on to send the disable
                // request.
                IPv6Activity.this.applyIPv6State(
                        Intrinsics.areEqual(wnnet6 != null ? Boolean.valueOf(wnnet6.getEnabled()) : null, Boolean.TRUE),
                        response.getWanNetInfo());
            }

            @Override
            public void cleanup() {
                super.cleanup();
                IPv6Activity.this.pendingRequest = null;
                // Dismisses the loading popup that loadWanNetInfo opened, ending the two-step
                // load.
                IPv6Activity.this.dismissPopup();
            }

            @Override
            public void onFailure(ErrorPrompt errorPrompt) {
                super.onFailure(errorPrompt);
                // Shows the network error view; hiding it calls hideNetworkErrorView, which runs
                // this load again.
                IPv6Activity.this.toggleNetworkError(true);
            }
        });
    }

    private final void loadWanNetInfo() {
        if (this.pendingRequest != null) {
            return;
        }
        // This popup stays up through both requests and is dismissed in loadIPv6Info's cleanup.
        this.showLoadingPopup(this.ipv6Switch);
        String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        this.pendingRequest = (BaseRequest) Server.Companion.getInstance().meshInfoWanNetGet(meshId,
                new DefaultAuthVolleyListener<MeshInfoWanNetResponse>(this, false) {
            @Override
            public void onSuccess(MeshInfoWanNetResponse response) {
                // Only stored; it is read later when the notice and the PPPoE fragment are built.
                IPv6Activity.this.wanNetInfo = response.getWanNetInfo();
            }

            @Override
            public void cleanup() {
                super.cleanup();
                // Must be cleared before the next call, or loadIPv6Info would see a pending
                // request and return at once.
                IPv6Activity.this.pendingRequest = null;
                // The IPv6 settings are loaded once the WAN info request has finished
                IPv6Activity.this.loadIPv6Info();
            }

            @Override
            public void onFailure(ErrorPrompt errorPrompt) {
                // Errors are ignored; the IPv6 settings are still loaded in cleanup()
            }
        });
    }

    private final void disableIPv6Remotely() {
        String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        // Does nothing while another request runs or when the shown mesh id is blank.
        if (this.pendingRequest == null && !StringsKt.isBlank(meshId)) {
            // Request body is {"mesh_id": <shown mesh id>, "enabled": false}.
            JSONObject config = new JSONObject();
            try {
                config.put("mesh_id", meshId);
                config.put("enabled", false);
            } catch (JSONException e) {
                throw rethrowUnchecked(e);
            }
            this.showLoadingPopup(this.ipv6Switch);
            this.pendingRequest = Server.Companion.getInstance().meshConfigWanNetIPv6Update(config.toString(),
                    new DefaultAuthVolleyListener<BooleanResponse>(this, false) {
                @Override
                public void onSuccess(BooleanResponse response) {
                    BoolStatusResponse statusResponse = response.getStatusResponse();
                    // Only an explicit true status counts as success; a missing status response or
                    // a null status goes to the toast branch.
                    if (Intrinsics.areEqual(statusResponse != null ? statusResponse.getStatus() : null, Boolean.TRUE)) {
                        IPv6Activity.this.hideIPv6Layouts();
                        WANNetInfo6 info = IPv6Activity.this.wanNetInfo6;
                        if (info != null) {
                            // Keeps the cached flag in step, so a later close() hides the layouts
                            // without asking again.
                            info.setEnabled(false);
                        }
                        Intent intent = new Intent(IPv6Activity.this, RebootCountDownPopupActivity.class);
                        // 60 * 1000 = 60000 is passed as the reboot time, with the gateway id as
                        // the router serial.
                        intent.putExtra("extraRebootTime", 60 * 1000);
                        intent.putExtra("extraRouterSn", UtilsManager.Companion.getInstance(IPv6Activity.this).getGatewayId());
                        IPv6Activity.this.startActivity(intent);
                    } else {
                        IPv6Activity activity = IPv6Activity.this;
                        String message = activity.getString(R.string.trans0602);
                        activity.showToast(message);
                    }

                }

                @Override
                public void cleanup() {
                    super.cleanup();
                    IPv6Activity.this.pendingRequest = null;
                    IPv6Activity.this.dismissPopup();
                }
            });
        }
    }

    /**
     * Chooses the settings fragment for the given type and info, stores it in currentFragment and
     * puts it into the fragment container.
     */
    private final void showInternetTypeFragment(String internetType, WANNetInfo6 wanNetInfo6) {
        BaseFragment fragment = null;
        if (currentFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment oldFragment = currentFragment;
            Intrinsics.checkNotNull(oldFragment);
            transaction.remove(oldFragment);
        }

        if (internetType != null) {
            // Switches on the string's hash, with equals guarding against another string that
            // shares the hash.
            switch (internetType.hashCode()) {
                case -892481938:
                    if (internetType.equals("static")) {
                        NetInfo6Response netInfoResponse = null;
                        // The static net info stays null if the info or its static config is
                        // missing.
                        if (wanNetInfo6 != null) {
                            StaticConfig6 staticConfig = wanNetInfo6.getStaticConfig();
                            if (staticConfig != null) {
                                netInfoResponse = staticConfig.getNetInfoResponse();
                            }
                        }
                        currentFragment = StaticFragmentFactory.Companion.newInstance(netInfoResponse, false);

                    }
                    break;
                case 3005871:
                    if (internetType.equals("auto")) {
                        // The first argument is true only when the loaded IPv6 info already uses
                        // auto; for example, loaded type pppoe with auto selected gives false, and
                        // that branch passes the auto config only if info exists.
                        if (Intrinsics.areEqual("auto", wanNetInfo6 == null ? null : wanNetInfo6.getMType())) {
                            fragment = Ipv6AutoSettingFragment.Companion.newInstance(true, false,
                                    wanNetInfo6.getAuto());
                        }

                        else {
                            fragment = Ipv6AutoSettingFragment.Companion.newInstance(false, false,
                                    wanNetInfo6 != null ? wanNetInfo6.getAuto() : null);
                        }

                        this.currentFragment = fragment;

                    }
                    break;
                case 106882118:
                    if (internetType.equals("pppoe")) {
                        // Same rule as auto, but both the IPv6 PPPoE config and the IPv4 WAN PPPoE
                        // config are passed.
                        if (Intrinsics.areEqual("pppoe", wanNetInfo6 == null ? null : wanNetInfo6.getMType())) {
                            fragment = PppoeSettingFragment.Companion.newInstance(true, false,
                                    wanNetInfo6.getPppoe(), this.wanNetInfo != null ? this.wanNetInfo.getPppoe() : null);
                        } else {
                            fragment = PppoeSettingFragment.Companion.newInstance(false, false,
                                    wanNetInfo6 == null ? null : wanNetInfo6.getPppoe(),
                                    this.wanNetInfo != null ? this.wanNetInfo.getPppoe() : null);
                        }

                        this.currentFragment = fragment;
                    }
                    break;
            }
        }

        // Skipped once the activity is destroyed; commitAllowingStateLoss lets the replace run
        // even after the activity has saved its state, as can happen when a response arrives late.
        if (!this.isDestroyed() && currentFragment != null) {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            Fragment newFragment = currentFragment;
            Intrinsics.checkNotNull(newFragment);
            transaction.replace(R.id.layout_fragment, newFragment).commitAllowingStateLoss();
        }

    }

    /**
     * Shows the notice only when the IPv4 WAN uses pppoe and the IPv6 type is set and is not
     * pppoe; for example WAN pppoe with IPv6 auto shows it, while IPv6 null hides it.
     */
    private final void updateNoticeVisibility(String wanInternetType, String rmtInternetType) {
        if (Intrinsics.areEqual("pppoe", wanInternetType) && rmtInternetType != null && !Intrinsics.areEqual("pppoe", rmtInternetType)) {
            this.noticeLayout.setVisibility(View.VISIBLE);
        } else {
            this.noticeLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Three cases: enabled shows the settings, disabled with loaded info only hides them, and
     * disabled with null info sends the disable request.
     */
    private final void applyIPv6State(boolean enabled, WANNetInfo6 wanNetInfo6) {
        if (enabled) {
            this.ipv6Switch.setState(true);
            this.fragmentLayout.setVisibility(View.VISIBLE);
            this.internetTypeLayout.setVisibility(View.VISIBLE);
            if (wanNetInfo6 != null) {
                // Loaded info overrides any earlier choice, even with a null type; without info an
                // earlier choice stays, and only an unset type becomes auto.
                this.internetType = wanNetInfo6.getMType() ;
            } else if (this.internetType  == null) {
                this.internetType  = "auto";
            }

            this.updateInternetTypeText(this.internetType , wanNetInfo6);

        } else if (wanNetInfo6 != null) {
            this.ipv6Switch.setState(false);
            this.fragmentLayout.setVisibility(View.GONE);
            this.internetTypeLayout.setVisibility(View.GONE);
        } else {
            this.disableIPv6Remotely();
        }

    }

    private final void hideIPv6Layouts() {
        this.ipv6Switch.setState(false);
        this.fragmentLayout.setVisibility(View.GONE);
        this.internetTypeLayout.setVisibility(View.GONE);
    }

    /**
     * Sets the type label, refreshes the notice, then rebuilds the settings fragment.
     */
    private final void updateInternetTypeText(String internetType, WANNetInfo6 wanNetInfo6) {
        String type = internetType;
        if (internetType == null) {
            this.internetTypeTextView.setText(internetType);
        } else {
            // A hash match with a different string falls through to the raw type text
            switch (internetType.hashCode()) {
                case -892481938:
                    if (internetType.equals("static")) {
                        this.internetTypeTextView.setText(this.getText(R.string.trans0148));
                        break;
                    }
                case 3005871:
                    if (internetType.equals("auto")) {
                        this.internetTypeTextView.setText(this.getText(R.string.trans0696));
                        break;
                    }
                case 106882118:
                    if (internetType.equals("pppoe")) {
                        this.internetTypeTextView.setText(this.getText(R.string.trans0144));
                        break;
                    }
                default:
                    this.internetTypeTextView.setText(internetType);
            }
        }

        // The notice compares the IPv4 WAN type with the type field, not the parameter.
        this.updateNoticeVisibility(this.wanNetInfo != null ? this.wanNetInfo.getMType() : null, this.internetType);
        // With null info, the fragment uses the type field and the cached IPv6 info, so calls from
        // open() and onActivityResult still reuse loaded settings.
        if (wanNetInfo6 == null) {
            type = this.internetType;
            wanNetInfo6 = this.wanNetInfo6;
        }

        this.showInternetTypeFragment(type, wanNetInfo6);
    }

    private final void confirmDisableIPv6() {
        CenterPopupDialog dialog = new CenterPopupDialog(this, null, Integer.valueOf(R.drawable.img_warning), null, this.getString(R.string.trans0229), this.getString(R.string.trans0024), this.getString(R.string.trans0025), false);
        dialog.setPositiveClickListener(view -> {
            dialog.dismiss();
            // Confirming passes null info, so applyIPv6State takes its branch that sends the
            // disable request.
            applyIPv6State(false, null);
        });
        dialog.setNegativeClickListener(view -> {
            dialog.dismiss();
            // Cancelling puts the switch back on and redraws the enabled settings.
            applyIPv6State(true, null);
        });
        dialog.show();
    }

    @Override
    public void hideNetworkErrorView() {
        super.hideNetworkErrorView();
        // Retrying after a network error reloads only the IPv6 info, not the IPv4 WAN info.
        this.loadIPv6Info();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 16 is the request code used in onClickInternetType. A missing extra
        // keeps the current type.
        if (Activity.RESULT_OK == resultCode && 16 == requestCode) {
            if (data != null) {
                String temp = data.getStringExtra("extraInternetSettingType");
                if (temp != null) {
                    this.internetType = temp;
                }
            }

            // Null info makes the fragment reuse the cached IPv6 settings with the newly chosen
            // type.
            this.updateInternetTypeText(this.internetType, null);
        }

    }

    /**
     * Opens the type picker with the current type and the ipv6 protocol; onActivityResult picks up
     * its answer under request code 16.
     */
    public final void onClickInternetType(View view) {
        Intent intent = new Intent(this, InternetSettingsActivity.class);
        intent.putExtra("extraInternetSettingType", this.internetType);
        intent.putExtra("extraInternetProtocolType", "ipv6");
        this.startActivityForResult(intent, 16);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_ipv6);
        View view = this.findViewById(R.id.switch_ipv6);
        this.ipv6Switch = (SlideSwitch) view;
        this.ipv6Switch.setSlideListener(this);
        view = this.findViewById(R.id.layout_notice);
        this.noticeLayout = view;
        view = this.findViewById(R.id.layout_fragment);
        this.fragmentLayout = view;
        view = this.findViewById(R.id.text_internet_type);
        this.internetTypeTextView = (TextView) view;
        view = this.findViewById(R.id.layout_internet_type);
        this.internetTypeLayout = view;
        // Starts the two-step load: WAN info first, IPv6 info from its cleanup.
        this.loadWanNetInfo();
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
