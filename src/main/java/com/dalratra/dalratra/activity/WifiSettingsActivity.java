/*
 * Screen for editing the mesh Wi-Fi settings. onCreate binds the views, then loadMeshMeta fetches
 * mesh metadata: its smart-connect flag picks and fills either the single-SSID or the dual-SSID
 * fragment, and it also sets the compatibility switch. The smart-connect switch gets its listener
 * only in that fetch's cleanup, after its state is set; from then on, open and close swap
 * fragments and carry the edited values across by turning one fragment's JSON into a WifiResponse
 * for the other. Done runs validateAndSave, which queries the current fragment through
 * SettingsPage and confirms in a dialog before applyWifiSettings posts the JSON, with
 * ConfigUpdateListener handling the reply.
 */
package com.dalratra.dalratra.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;

import com.laki.wifi.R;
import com.dalratra.dalratra.feature.ModelFeatures;
import com.dalratra.dalratra.fragment.DoubleSsidSettingFragment;
import com.dalratra.dalratra.fragment.SingleSsidFragment;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.MeshMetaResponse;
import com.dalratra.dalratra.model.response.WifiResponse;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.view.CenterPopupDialog;
import com.dalratra.dalratra.view.SlideSwitch;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class WifiSettingsActivity extends TitleBarActivity implements SlideSwitch.SlideListener {
    /**
     * Static accessors for the option lists below; other code reads them without an activity
     * instance.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Static and filled in onCreate from string resources, so it stays empty until an instance has
     * been created.
     */
    private static final ArrayList<String> MODE_LABELS = new ArrayList<>();
    /**
     * Fixed option lists exposed only through the Companion getters.
     */
    private static final ArrayList<String> REBOOT_OPTIONS = CollectionsKt.arrayListOf(new String[]{"on_reboot", "in_time", "in_time"});
    private static final ArrayList<String> FREQUENCY_OPTIONS = CollectionsKt.arrayListOf(new String[]{"1", "2", "3"});
    private static final ArrayList<String> RATE_LIMIT_OPTIONS = CollectionsKt.arrayListOf(new String[]{"1Mbps", "5Mbps", "10Mbps"});
    private SlideSwitch mSmartConnectSwitch;
    private SlideSwitch mCompatibilitySwitch;
    private Group mCompatibilityGroup;
    private Group mTitleGroup;
    private TextView mDoneBtn;
    /**
     * The in-flight mesh-meta request, kept so onStop can cancel it when the activity finishes.
     */
    private Request<?> mRequest;
    /**
     * The fragment currently shown in layout_fragment. It is set only after a successful
     * transaction in showFragment, and validateAndSave and applyWifiSettings act on it through
     * SettingsPage.
     */
    private Fragment mCurrentFragment;
    /**
     * Both fragments are created once and reused, so swapping between them keeps the same
     * instances.
     */
    private final SingleSsidFragment mSingleSsidFragment = new SingleSsidFragment();
    private final DoubleSsidSettingFragment mDoubleSsidFragment = new DoubleSsidSettingFragment();

    /**
     * Looks up the switches, the Done button and the two groups, wires Done, and hides the title
     * and compatibility groups until loadMeshMeta succeeds. Each null branch throws Kotlin's
     * UninitializedPropertyAccessException naming the field.
     */
    private final void bindViews() {
        View findViewById = findViewById(R.id.switch_double_frequency);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.switch_double_frequency)");
        this.mSmartConnectSwitch = (SlideSwitch) findViewById;
        View findViewById2 = findViewById(R.id.switch_compatibility);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.switch_compatibility)");
        this.mCompatibilitySwitch = (SlideSwitch) findViewById2;
        View findViewById3 = findViewById(R.id.button_done);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.button_done)");
        TextView textView = (TextView) findViewById3;
        this.mDoneBtn = textView;
        if (textView != null) {
            // Done never saves directly; it always goes through the checks in validateAndSave.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    validateAndSave();
                }
            });
            View findViewById4 = findViewById(R.id.group_title);
            Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(R.id.group_title)");
            this.mTitleGroup = (Group) findViewById4;
            View findViewById5 = findViewById(R.id.group_compatibility);
            Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(R.id.group_compatibility)");
            this.mCompatibilityGroup = (Group) findViewById5;
            Group group = this.mTitleGroup;
            if (group != null) {
                group.setVisibility(View.GONE);
                Group group2 = this.mCompatibilityGroup;
                if (group2 != null) {
                    group2.setVisibility(View.GONE);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mCompatibilityGroup");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mTitleGroup");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mDoneBtn");
            throw null;
        }
    }

    /**
     * Shows a loading popup anchored on Done and requests the metadata for the shown mesh id. It
     * must run after bindViews, because it throws when mDoneBtn is still null. It is also run
     * again by hideNetworkErrorView.
     */
    private final void loadMeshMeta() {
        String shownMeshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        TextView textView = this.mDoneBtn;
        if (textView != null) {
            showLoadingPopup(textView);
            this.mRequest = Server.Companion.getInstance().meshMetaGet(shownMeshId, new DefaultAuthVolleyListener<MeshMetaResponse>(this, false) {
                @Override
                public void onSuccess(MeshMetaResponse meshMetaResponse) {
                    Intrinsics.checkNotNullParameter(meshMetaResponse, "response");
                    SlideSwitch commonSwitch = WifiSettingsActivity.this.mSmartConnectSwitch;
                    Object obj = null;
                    if (commonSwitch != null) {
                        WifiResponse wifiResponse = meshMetaResponse.getWifiResponse();
                        // A missing WifiResponse counts as smart connect off: the switch is set
                        // off, isSmartConnect below is false, and the dual-SSID fragment is shown
                        // and given null.
                        commonSwitch.setState(wifiResponse == null ? false : wifiResponse.isSmartConnect());
                        WifiResponse wifiResponse2 = meshMetaResponse.getWifiResponse();
                        Boolean valueOf = wifiResponse2 == null ? null : Boolean.valueOf(wifiResponse2.isSmartConnect());
                        // areEqual against true turns a null Boolean into false instead of failing
                        // on unboxing.
                        boolean isSmartConnect = Intrinsics.areEqual(valueOf, true);
                        // Smart connect uses a single SSID, otherwise each band has its own
                        if (isSmartConnect) {
                            WifiSettingsActivity wifiSettingsActivity = WifiSettingsActivity.this;
                            wifiSettingsActivity.showFragment(wifiSettingsActivity.mSingleSsidFragment);
                            WifiSettingsActivity.this.mSingleSsidFragment.populate(meshMetaResponse.getWifiResponse());
                        } else if (!isSmartConnect) {
                            WifiSettingsActivity wifiSettingsActivity2 = WifiSettingsActivity.this;
                            wifiSettingsActivity2.showFragment(wifiSettingsActivity2.mDoubleSsidFragment);
                            WifiSettingsActivity.this.mDoubleSsidFragment.applyWifiResponse(meshMetaResponse.getWifiResponse());
                        }
                        SlideSwitch commonSwitch2 = WifiSettingsActivity.this.mCompatibilitySwitch;
                        if (commonSwitch2 != null) {
                            WifiResponse wifiResponse3 = meshMetaResponse.getWifiResponse();
                            if (wifiResponse3 != null) {
                                obj = wifiResponse3.getMCompatibilityMode();
                            }
                            // Only an explicit true turns the compatibility switch on; a null or
                            // false mode leaves it off.
                            commonSwitch2.setState(Intrinsics.areEqual(obj, true));
                            // A successful load clears any earlier network error view.
                            WifiSettingsActivity.this.toggleNetworkError(false);
                            Group group = WifiSettingsActivity.this.mTitleGroup;
                            if (group != null) {
                                group.setVisibility(View.VISIBLE);
                                // The gateway id from preferences decides whether this model shows
                                // the compatibility row.
                                String gatewayId = UtilsManager.Companion.getInstance(getWeakReference().get()).getGatewayId();
                                Group group2 = WifiSettingsActivity.this.mCompatibilityGroup;
                                if (group2 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("mCompatibilityGroup");
                                    throw null;
                                } else if (ModelFeatures.INSTANCE.isFeatureSupported(gatewayId, "wifi 5 compatibility mode")) {
                                    group2.setVisibility(View.VISIBLE);
                                    TextView button_done = WifiSettingsActivity.this.mDoneBtn;
                                    if (button_done != null) {
                                        button_done.setVisibility(View.VISIBLE);
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("mDoneBtn");
                                        throw null;
                                    }
                                } else {
                                    group2.setVisibility(View.GONE);
                                    TextView button_done2 = WifiSettingsActivity.this.mDoneBtn;
                                    if (button_done2 != null) {
                                        button_done2.setVisibility(View.VISIBLE);
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("mDoneBtn");
                                        throw null;
                                    }
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mTitleGroup");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mCompatibilitySwitch");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mSmartConnectSwitch");
                        throw null;
                    }
                }

                @Override
                public void onFailure(ErrorPrompt errorPrompt) {
                    Intrinsics.checkNotNullParameter(errorPrompt, "errorPrompt");
                    super.onFailure(errorPrompt);
                    WifiSettingsActivity.this.toggleNetworkError(true);
                    Group group = WifiSettingsActivity.this.mTitleGroup;
                    if (group != null) {
                        group.setVisibility(View.GONE);
                        Group group2 = WifiSettingsActivity.this.mCompatibilityGroup;
                        if (group2 != null) {
                            group2.setVisibility(View.GONE);
                            TextView textView = WifiSettingsActivity.this.mDoneBtn;
                            if (textView == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("mDoneBtn");
                                throw null;
                            }
                            textView.setVisibility(View.GONE);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mCompatibilityGroup");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mTitleGroup");
                        throw null;
                    }
                }

                @Override
                public void cleanup() {
                    super.cleanup();
                    SlideSwitch commonSwitch = WifiSettingsActivity.this.mSmartConnectSwitch;
                    if (commonSwitch != null) {
                        commonSwitch.setSlideListener(WifiSettingsActivity.this);
                        WifiSettingsActivity.this.dismissPopup();
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("mSmartConnectSwitch");
                    throw null;
                }
            });
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mDoneBtn");
        throw null;
    }

    /**
     * Does nothing unless the current fragment is a SettingsPage. Otherwise it sends that
     * fragment's JSON, plus compatibility_mode on supported models, and passes the same JSONObject
     * to ConfigUpdateListener so the listener can read ssid back on success.
     */
    private final void applyWifiSettings() {
        Fragment fragment = this.mCurrentFragment;
        SettingsPage settingsPage = fragment instanceof SettingsPage ? (SettingsPage) fragment : null;
        if (settingsPage != null) {
            JSONObject jsonObj = settingsPage.buildConfigJson();
            TextView textView = this.mDoneBtn;
            if (textView != null) {
                // Shows a loading popup on Done; ConfigUpdateListener.cleanup dismisses it.
                showLoadingPopup(textView);
                String gatewayId = UtilsManager.Companion.getInstance(this).getGatewayId();
                // Only models that support it receive the compatibility flag
                if (ModelFeatures.INSTANCE.isFeatureSupported(gatewayId, "wifi 5 compatibility mode")) {
                    SlideSwitch commonSwitch = this.mCompatibilitySwitch;
                    if (commonSwitch != null) {
                        try {
                            // put declares the checked JSONException, which sneakyThrow rethrows
                            // without a throws clause.
                            jsonObj.put("compatibility_mode", commonSwitch.getState());
                        } catch (JSONException e) {
                            throw sneakyThrow(e);
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mCompatibilitySwitch");
                        throw null;
                    }
                }
                Server instance = Server.Companion.getInstance();
                String configJson = jsonObj.toString();
                Intrinsics.checkNotNullExpressionValue(configJson, "jsonObj.toString()");
                instance.meshConfigWifiUpdate(configJson, new ConfigUpdateListener(jsonObj, this));
                return;
            }
            Intrinsics.throwUninitializedPropertyAccessException("mDoneBtn");
            throw null;
        }
    }

    @Override
    public void close(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        int id = view.getId();
        if (id == R.id.switch_double_frequency) {
            showFragment(this.mDoubleSsidFragment);
            JSONObject jsonObj = this.mSingleSsidFragment.buildConfigJson();
            DoubleSsidSettingFragment doubleSsidSettingFragment = this.mDoubleSsidFragment;
            String configJson = jsonObj.toString();
            doubleSsidSettingFragment.applyWifiResponse((WifiResponse) GsonUtils.INSTANCE.gson().fromJson(configJson, new WifiResponseTypeToken().getType()));
        }
    }

    @Override
    public void hideNetworkErrorView() {
        super.hideNetworkErrorView();
        loadMeshMeta();
    }

    @Override
    public void open(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        int id = view.getId();
        if (id == R.id.switch_double_frequency) {
            showFragment(this.mSingleSsidFragment);
            JSONObject jsonObj = this.mDoubleSsidFragment.buildConfigJson();
            SingleSsidFragment singleSsidFragment = this.mSingleSsidFragment;
            String configJson = jsonObj.toString();
            singleSsidFragment.populate((WifiResponse) GsonUtils.INSTANCE.gson().fromJson(configJson, new SmartWifiResponseTypeToken().getType()));
        }
    }

    /**
     * No-op when the fragment is already current. commitNowAllowingStateLoss replaces the
     * container at once, even after the state has been saved. mCurrentFragment is updated only
     * after the commit, so if the transaction throws it keeps pointing at the old fragment.
     */
    private final void showFragment(Fragment fragment) {
        if (!Intrinsics.areEqual(fragment, this.mCurrentFragment)) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                Intrinsics.checkNotNullExpressionValue(transaction, "supportFragmentManager.beginTransaction()");
                transaction.replace(R.id.layout_fragment, fragment);
                transaction.commitNowAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                this.mCurrentFragment = fragment;
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Enables or disables Done; calling it before bindViews throws because mDoneBtn is unset.
     */
    public final void setDoneEnabled(boolean enabled) {
        TextView textView = this.mDoneBtn;
        if (textView != null) {
            textView.setEnabled(enabled);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mDoneBtn");
            throw null;
        }
    }

    /**
     * Returns at once when no fragment has been shown yet. The checks run in order (SSID error,
     * password error, unchanged), and the first non-blank error is shown as a toast and stops the
     * save: an SSID error of " " passes, while a password error "too short" is shown and ends
     * there. An unchanged page returns silently. Anything else asks for confirmation, and the
     * positive button dismisses the dialog and runs applyWifiSettings.
     */
    public final void validateAndSave() {
        Object obj = this.mCurrentFragment;
        if (obj == null) {
            return;
        }
        SettingsPage settingsPage = obj instanceof SettingsPage ? (SettingsPage) obj : null;
        String ssidError = settingsPage == null ? null : settingsPage.getSsidError();
        if (ssidError != null && !StringsKt.isBlank(ssidError)) {
            showToast(ssidError);
            return;
        }
        Object obj2 = this.mCurrentFragment;
        String passwordError;
        if (obj2 instanceof SettingsPage) {
            passwordError = ((SettingsPage) obj2).getPasswordError();
        } else {
            passwordError = null;
        }
        if (passwordError != null && !StringsKt.isBlank(passwordError)) {
            showToast(passwordError);
            return;
        }
        Object obj3 = this.mCurrentFragment;
        boolean isUnchanged;
        if (obj3 instanceof SettingsPage) {
            // A fragment that is not a SettingsPage counts as changed, so it still reaches the
            // dialog, where applyWifiSettings then sends nothing.
            isUnchanged = ((SettingsPage) obj3).isUnchanged();
        } else {
            isUnchanged = false;
        }
        if (isUnchanged) {
            return;
        }
        CenterPopupDialog centerPopupDialog = new CenterPopupDialog(this, null, Integer.valueOf(R.drawable.img_warning), null, getString(R.string.trans0229), getString(R.string.trans0024), getString(R.string.trans0025), false);
        centerPopupDialog.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                centerPopupDialog.dismiss();
                applyWifiSettings();
            }
        });
        centerPopupDialog.show();
    }

    @Override
    public void onBackPressed() {
        if (isPopupShowing()) {
            dismissPopup();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.dalratra_activity_wifi_settings);
        // MODE_LABELS is static, so without this clear each new instance would append again,
        // giving 6, then 9 entries.
        MODE_LABELS.clear();
        MODE_LABELS.add(getString(R.string.trans0786));
        MODE_LABELS.add(getString(R.string.trans0787));
        MODE_LABELS.add(getString(R.string.trans0788));
        bindViews();
        loadMeshMeta();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isFinishing()) {
            Request<?> request = this.mRequest;
            if (request != null) {
                request.cancel();
            }
            this.mRequest = null;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased at run time, so the original exception propagates unchanged;
        // the RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    /**
     * getModeLabels returns the shared static list, which is empty until an instance's onCreate
     * has filled it.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final ArrayList<String> getFrequencyOptions() {
            return WifiSettingsActivity.FREQUENCY_OPTIONS;
        }

        public final ArrayList<String> getModeLabels() {
            return WifiSettingsActivity.MODE_LABELS;
        }

        public final ArrayList<String> getRateLimitOptions() {
            return WifiSettingsActivity.RATE_LIMIT_OPTIONS;
        }

        public final ArrayList<String> getRebootOptions() {
            return WifiSettingsActivity.REBOOT_OPTIONS;
        }
    }

    /**
     * What the activity needs from the fragment shown in layout_fragment. A fragment that does not
     * implement it yields no errors and no JSON, so nothing is sent.
     */
    public interface SettingsPage {
        /**
         * True makes Done do nothing, with no dialog or request.
         */
        boolean isUnchanged();

        /**
         * A non-blank result is shown as a toast and blocks saving; null or blank means valid.
         */
        String getPasswordError();

        /**
         * Sent as the Wi-Fi config and also used to carry values between the two fragments;
         * ConfigUpdateListener reads its ssid key.
         */
        JSONObject buildConfigJson();

        /**
         * Checked before the password; a non-blank result is shown as a toast and stops the save.
         */
        String getSsidError();
    }
}
