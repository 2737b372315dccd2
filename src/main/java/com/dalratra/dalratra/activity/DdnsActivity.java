/*
 * Shows a mesh network's DDNS settings in a form behind a slide switch and writes changes back to
 * the server. onCreate binds the views, hides the form and starts a load through getRouterDdns.
 * When the load ends, its cleanup calls refreshSwitchState, which sets the switch and fills the
 * fields from the cached mDdns. Edits to the text fields call updateBtnState, which enables save
 * only when isSave finds complete, changed values. Saving checks field lengths and then calls
 * updateRouterDdns(true), and turning the switch off sends a disable built from mDdns. The two
 * request fields keep one request of each kind in flight, and onPause cancels both.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.model.response.DDNS;
import com.dalratra.dalratra.model.response.DDNSResponse;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.view.SlideSwitch;

import org.apache.commons.lang3.StringUtils;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate registers this class as the switch's listener, so open and close are the switch
 * callbacks it overrides.
 */
public final class DdnsActivity extends TitleBarActivity implements SlideSwitch.SlideListener {
    private SlideSwitch mSwitchView;
    private ViewGroup mDetailLayoutView;
    private TextView mServicesTextView;
    private EditText mDomainEditView;
    private EditText mUsernameEditView;
    private EditText mPasswordEditView;
    private ImageView mPasswordImageView;
    private TextView mSaveTextView;
    /**
     * Holds the router's last loaded settings. It is null until a load succeeds and becomes null
     * again after every update request succeeds.
     */
    private DDNS mDdns;
    /**
     * Non-null while a load is in flight. getRouterDdns returns early while it is set, the
     * listener's cleanup clears it, and onPause cancels the request and clears it.
     */
    private BaseRequest<?> mDdnsGetRequest;
    /**
     * Same guard for update requests: updateRouterDdns skips sending while it is set, and cleanup
     * and onPause clear it.
     */
    private BaseRequest<?> mDdnsUpdateRequest;

    /**
     * Builds the body for meshDDNSUpdate. When enable is true the on-screen values are sent with
     * enabled=true. When false the stored values are sent with enabled=false, or empty strings if
     * nothing was ever loaded. A JSONException is only logged, so the returned JSON may lack the
     * later keys.
     */
    private final String createDdnsRequestObj(boolean enable) {
        String service = "";
        boolean enabled;
        String password;
        String username;
        String domain;
        JSONObject jSONObject = new JSONObject();
        // Each body targets the mesh whose id UtilsManager reports as shown, in both the enable
        // and the disable case.
        String shownMeshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        try {
            jSONObject.put("mesh_id", shownMeshId);
            if (enable) {
                TextView textView = this.mServicesTextView;
                Intrinsics.checkNotNull(textView);
                String obj = textView.getText().toString();
                // Trims characters at or below a space from both ends. For " ab " the loop first
                // moves i to 1, then lowers length from 3 to 2 and stops, so subSequence(1, 3)
                // gives "ab". An empty or all-blank string ends with i past length and yields "".
                int length = obj.length() - 1;
                boolean z3 = false;
                int i = 0;
                while (i <= length) {
                    boolean z4 = obj.charAt(!z3 ? i : length) <= ' ';
                    if (!z3) {
                        if (!z4) {
                            z3 = true;
                        } else {
                            i++;
                        }
                    } else if (!z4) {
                        break;
                    } else {
                        length--;
                    }
                }
                // Only the exact trans0437 label maps to "dyndns". Any other text, including an
                // empty label, is sent as "oray".
                service = Intrinsics.areEqual(obj.subSequence(i, length + 1).toString(), getString(R.string.trans0437)) ? "dyndns" : "oray";
                EditText editText = this.mDomainEditView;
                Intrinsics.checkNotNull(editText);
                String obj2 = editText.getText().toString();
                int length2 = obj2.length() - 1;
                boolean z5 = false;
                int i2 = 0;
                while (i2 <= length2) {
                    boolean z6 = obj2.charAt(!z5 ? i2 : length2) <= ' ';
                    if (!z5) {
                        if (!z6) {
                            z5 = true;
                        } else {
                            i2++;
                        }
                    } else if (!z6) {
                        break;
                    } else {
                        length2--;
                    }
                }
                // The domain and username are sent trimmed in the same way as the label.
                domain = obj2.subSequence(i2, length2 + 1).toString();
                EditText editText2 = this.mUsernameEditView;
                Intrinsics.checkNotNull(editText2);
                String obj3 = editText2.getText().toString();
                int length3 = obj3.length() - 1;
                boolean z7 = false;
                int i3 = 0;
                while (i3 <= length3) {
                    boolean z8 = obj3.charAt(!z7 ? i3 : length3) <= ' ';
                    if (!z7) {
                        if (!z8) {
                            z7 = true;
                        } else {
                            i3++;
                        }
                    } else if (!z8) {
                        break;
                    } else {
                        length3--;
                    }
                }
                username = obj3.subSequence(i3, length3 + 1).toString();
                EditText editText3 = this.mPasswordEditView;
                Intrinsics.checkNotNull(editText3);
                // The password is sent as typed, with no trimming, so spaces at its ends reach the
                // server.
                password = editText3.getText().toString();
                enabled = true;
            } else {
                // When nothing was ever loaded, or after a successful update cleared mDdns,
                // service keeps its initial "" and the other three fields are sent as "".
                DDNS dDNS = this.mDdns;
                if (dDNS != null) {
                    Intrinsics.checkNotNull(dDNS);
                    service = dDNS.getService();
                    DDNS dDNS2 = this.mDdns;
                    Intrinsics.checkNotNull(dDNS2);
                    domain = dDNS2.getDomain();
                    DDNS dDNS3 = this.mDdns;
                    Intrinsics.checkNotNull(dDNS3);
                    username = dDNS3.getUsername();
                    DDNS dDNS4 = this.mDdns;
                    Intrinsics.checkNotNull(dDNS4);
                    password = dDNS4.getPassword();
                } else {
                    domain = "";
                    username = "";
                    password = "";
                }
                enabled = false;
            }
            // The keys are put in this order, so a JSONException at any put leaves out that key
            // and all keys after it.
            jSONObject.put("enabled", enabled);
            jSONObject.put("service", service);
            jSONObject.put("domain", domain);
            jSONObject.put("username", username);
            jSONObject.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jSONObject2 = jSONObject.toString();
        Intrinsics.checkNotNullExpressionValue(jSONObject2, "obj.toString()");
        return jSONObject2;
    }

    /**
     * With loadOnly true the settings are only loaded and shown. With loadOnly false a successful
     * load is followed by an update with enabled=enable.
     */
    private final void getRouterDdns(boolean loadOnly, boolean enable) {
        // The popup is shown before the guard check, so a call made while a load is pending still
        // shows it but sends no second request.
        showLoadingPopup(this.mSaveTextView);
        if (this.mDdnsGetRequest != null) {
            return;
        }
        String shownMeshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        // The request is kept so onPause can cancel it and so the guard above can see that a load
        // is in flight.
        this.mDdnsGetRequest = (BaseRequest) Server.Companion.getInstance().meshDDNSGet(shownMeshId, new DefaultAuthVolleyListener<DDNSResponse>(this, false) {
            @Override
            public void cleanup() {
                // Cleanup redraws the switch and form from whatever mDdns now holds, then clears
                // the guard so a later load can be sent.
                super.cleanup();
                DdnsActivity.this.refreshSwitchState();
                DdnsActivity.this.mDdnsGetRequest = null;
            }

            @Override
            public void onFailure(ErrorPrompt errorPrompt) {
                Intrinsics.checkNotNullParameter(errorPrompt, "errorPrompt");
                super.onFailure(errorPrompt);
                // On failure mDdns is left as it was, so the cleanup redraw uses the previous
                // settings, or none.
                DdnsActivity.this.dismissPopup();
            }

            @Override
            public void onSuccess(DDNSResponse response) {
                Intrinsics.checkNotNullParameter(response, "response");
                // A response without settings leaves mDdns unchanged and starts no update.
                if (response.getDdns() != null) {
                    if (DdnsActivity.this.mDdns == null) {
                        DdnsActivity.this.mDdns = new DDNS();
                    }
                    DdnsActivity.this.mDdns = response.getDdns();
                    // With loadOnly false, the loaded values become the stored values used by a
                    // disable. The popup is then left for the update's cleanup to dismiss. The
                    // only call here, in onCreate, passes loadOnly true.
                    if (!loadOnly) {
                        DdnsActivity.this.updateRouterDdns(enable);
                    }
                }
                if (loadOnly) {
                    DdnsActivity.this.dismissPopup();
                }
            }
        });
    }

    /**
     * Makes the switch and form match mDdns. The switch is on and the form visible only when the
     * cached settings are enabled. The save view is disabled in every branch, since freshly loaded
     * values have nothing to save.
     */
    private final void refreshSwitchState() {
        if (this.mDdns == null) {
            TextView textView = this.mSaveTextView;
            Intrinsics.checkNotNull(textView);
            textView.setEnabled(false);
            SlideSwitch slideSwitch = this.mSwitchView;
            Intrinsics.checkNotNull(slideSwitch);
            slideSwitch.setState(false);
            updateDetailVisible(false);
            return;
        }
        Intrinsics.checkNotNull(this.mDdns);
        if (this.mDdns.isEnabled()) {
            TextView textView2 = this.mSaveTextView;
            Intrinsics.checkNotNull(textView2);
            textView2.setEnabled(false);
            SlideSwitch slideSwitch2 = this.mSwitchView;
            Intrinsics.checkNotNull(slideSwitch2);
            slideSwitch2.setState(true);
            updateDetailVisible(true);
        } else {
            TextView textView3 = this.mSaveTextView;
            Intrinsics.checkNotNull(textView3);
            textView3.setEnabled(false);
            SlideSwitch slideSwitch3 = this.mSwitchView;
            Intrinsics.checkNotNull(slideSwitch3);
            slideSwitch3.setState(false);
            updateDetailVisible(false);
        }
        // Filling the edit fields fires their text watchers. Once the last field is set, every
        // field equals mDdns, so isSave returns true and the save view stays disabled, unless a
        // field was blank or the label maps to a different service.
        showDdnsInfo();
    }

    private final void showDdnsInfo() {
        if (this.mDdns == null) {
            return;
        }
        Intrinsics.checkNotNull(this.mDdns);
        // trans0437 is the label for "dyndns" and the default. A null service also shows it, and
        // any other non-null service shows trans0438.
        String string = getString(R.string.trans0437);
        Intrinsics.checkNotNullExpressionValue(string, "{\n                getString(R.string.trans0437)\n            }");
        if (this.mDdns.getService() != null) {
            DDNS dDNS = this.mDdns;
            Intrinsics.checkNotNull(dDNS);
            if (!Intrinsics.areEqual("dyndns", dDNS.getService())) {
                string = getString(R.string.trans0438);
                Intrinsics.checkNotNullExpressionValue(string, "{\n                getString(R.string.trans0438)\n            }");
            }
        }
        TextView textView = this.mServicesTextView;
        Intrinsics.checkNotNull(textView);
        textView.setText(string);
        EditText editText = this.mDomainEditView;
        Intrinsics.checkNotNull(editText);
        DDNS dDNS2 = this.mDdns;
        Intrinsics.checkNotNull(dDNS2);
        // Null values from the cache are shown as empty fields rather than being passed to
        // setText.
        editText.setText(dDNS2.getDomain() == null ? "" : this.mDdns.getDomain());
        EditText editText2 = this.mUsernameEditView;
        Intrinsics.checkNotNull(editText2);
        DDNS dDNS3 = this.mDdns;
        Intrinsics.checkNotNull(dDNS3);
        editText2.setText(dDNS3.getUsername() == null ? "" : this.mDdns.getUsername());
        EditText editText3 = this.mPasswordEditView;
        Intrinsics.checkNotNull(editText3);
        DDNS dDNS4 = this.mDdns;
        Intrinsics.checkNotNull(dDNS4);
        editText3.setText(dDNS4.getPassword() == null ? "" : this.mDdns.getPassword());
    }

    // True when a field is blank or nothing differs from the router's current settings.
    private final boolean isSave() {
        TextView textView = this.mServicesTextView;
        Intrinsics.checkNotNull(textView);
        String obj = textView.getText().toString();
        int length = obj.length() - 1;
        boolean z = false;
        int i = 0;
        while (i <= length) {
            boolean z2 = obj.charAt(!z ? i : length) <= ' ';
            if (!z) {
                if (!z2) {
                    z = true;
                } else {
                    i++;
                }
            } else if (!z2) {
                break;
            } else {
                length--;
            }
        }
        // The label, domain and username are trimmed the same way createDdnsRequestObj trims them,
        // so the comparison matches what would be sent.
        String obj2 = obj.subSequence(i, length + 1).toString();
        EditText editText = this.mDomainEditView;
        Intrinsics.checkNotNull(editText);
        String obj3 = editText.getText().toString();
        int length2 = obj3.length() - 1;
        boolean z3 = false;
        int i2 = 0;
        while (i2 <= length2) {
            boolean z4 = obj3.charAt(!z3 ? i2 : length2) <= ' ';
            if (!z3) {
                if (!z4) {
                    z3 = true;
                } else {
                    i2++;
                }
            } else if (!z4) {
                break;
            } else {
                length2--;
            }
        }
        String obj4 = obj3.subSequence(i2, length2 + 1).toString();
        EditText editText2 = this.mUsernameEditView;
        Intrinsics.checkNotNull(editText2);
        String obj5 = editText2.getText().toString();
        int length3 = obj5.length() - 1;
        boolean z5 = false;
        int i3 = 0;
        while (i3 <= length3) {
            boolean z6 = obj5.charAt(!z5 ? i3 : length3) <= ' ';
            if (!z5) {
                if (!z6) {
                    z5 = true;
                } else {
                    i3++;
                }
            } else if (!z6) {
                break;
            } else {
                length3--;
            }
        }
        String obj6 = obj5.subSequence(i3, length3 + 1).toString();
        EditText editText3 = this.mPasswordEditView;
        Intrinsics.checkNotNull(editText3);
        // The password is compared untrimmed, just as it is sent.
        String obj7 = editText3.getText().toString();
        // StringUtils.isEmpty is true for null or "". Because of the trim, a field holding only
        // spaces counts as blank here, and the save view stays disabled.
        if (StringUtils.isEmpty(obj2) || StringUtils.isEmpty(obj4) || StringUtils.isEmpty(obj6) || StringUtils.isEmpty(obj7)) {
            return true;
        }
        // With no cached settings and all four fields filled, the method returns false, which
        // enables saving. For example, if the cache holds service "oray", domain "host1", username
        // "u" and password "p" and the screen shows the trans0438 label with the same three
        // values, every check matches and the result is true. Changing the password to "q" makes
        // it false.
        if (this.mDdns != null) {
            DDNS dDNS = this.mDdns;
            Intrinsics.checkNotNull(dDNS);
            // The label stands for the service as createDdnsRequestObj sends it.
            if (Intrinsics.areEqual(Intrinsics.areEqual(obj2, getString(R.string.trans0437)) ? "dyndns" : "oray", dDNS.getService())) {
                DDNS dDNS2 = this.mDdns;
                Intrinsics.checkNotNull(dDNS2);
                if (Intrinsics.areEqual(obj4, dDNS2.getDomain())) {
                    DDNS dDNS3 = this.mDdns;
                    Intrinsics.checkNotNull(dDNS3);
                    if (Intrinsics.areEqual(obj6, dDNS3.getUsername())) {
                        DDNS dDNS4 = this.mDdns;
                        Intrinsics.checkNotNull(dDNS4);
                        if (Intrinsics.areEqual(obj7, dDNS4.getPassword())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * INVISIBLE rather than GONE keeps the space of the hidden views in the layout.
     */
    private final void updateDetailVisible(boolean visible) {
        if (visible) {
            ViewGroup viewGroup = this.mDetailLayoutView;
            Intrinsics.checkNotNull(viewGroup);
            viewGroup.setVisibility(View.VISIBLE);
            TextView textView = this.mSaveTextView;
            Intrinsics.checkNotNull(textView);
            textView.setVisibility(View.VISIBLE);
            return;
        }
        ViewGroup viewGroup2 = this.mDetailLayoutView;
        Intrinsics.checkNotNull(viewGroup2);
        viewGroup2.setVisibility(View.INVISIBLE);
        TextView textView2 = this.mSaveTextView;
        Intrinsics.checkNotNull(textView2);
        textView2.setVisibility(View.INVISIBLE);
    }

    /**
     * The save view is enabled exactly when isSave is false. The three text watchers, open and
     * close call this method.
     */
    private final void updateBtnState() {
        TextView textView = this.mSaveTextView;
        Intrinsics.checkNotNull(textView);
        textView.setEnabled(!isSave());
    }

    private final void updateRouterDdns(boolean enable) {
        // Same pattern as getRouterDdns: the popup always appears, but a second update is not sent
        // while one is pending.
        showLoadingPopup(this.mSaveTextView);
        if (this.mDdnsUpdateRequest != null) {
            return;
        }
        // The body is built when this runs. With enable true it takes the on-screen values, and
        // with enable false it takes the cached ones.
        this.mDdnsUpdateRequest = (BaseRequest) Server.Companion.getInstance().meshDDNSUpdate(createDdnsRequestObj(enable), new DefaultAuthVolleyListener<String>(this, false) {
            @Override
            public void cleanup() {
                super.cleanup();
                // Cleanup dismisses the popup and clears the guard for both outcomes. It is also
                // the only place that dismisses the popup left open by a chained load.
                DdnsActivity.this.dismissPopup();
                DdnsActivity.this.mDdnsUpdateRequest = null;
            }

            @Override
            public void onFailure(String str) {
                Intrinsics.checkNotNullParameter(str, "errorMsg");
                super.onFailure(str);
                // Only a failed disable (enable false) changes the switch: it is put back on.
                DdnsActivity.this.updateSwitchState(enable);
            }

            @Override
            public void onSuccess(String str) {
                Intrinsics.checkNotNullParameter(str, "response");
                // A successful update drops the cached settings. After this, close() sends no
                // disable request and isSave has nothing to compare against until mDdns is set
                // again. A failed one keeps them, so the switch can be turned off once more.
                DdnsActivity.this.mDdns = null;
                DdnsActivity ddnsActivity = DdnsActivity.this;
                String string = ddnsActivity.getString(R.string.trans0040);
                Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.trans0040)");
                ddnsActivity.showToast(string);
                // Only a successful enable closes the screen. After a successful disable the
                // screen stays open with the switch off.
                if (enable) {
                    DdnsActivity.this.finish();
                }
            }
        });
    }

    /**
     * The three fields are checked in order (domain, username, password) against a limit of 64
     * passed to NetworkUtils2.exceedsByteLength. The first field that fails shows its own message
     * and stops before any request is sent.
     */
    private final void saveDdns() {
        NetworkUtils2 networkUtils2 = NetworkUtils2.INSTANCE;
        EditText editText4 = this.mDomainEditView;
        Intrinsics.checkNotNull(editText4);
        Editable text = editText4.getText();
        Intrinsics.checkNotNullExpressionValue(text, "mDomainEditView!!.text");
        // The domain and username are trimmed with StringsKt.trim before the check, matching what
        // is sent. The password is checked as typed.
        if (networkUtils2.exceedsByteLength(StringsKt.trim(text).toString(), 64)) {
            showToast((String) getText(R.string.trans0228));
            return;
        }
        EditText editText5 = this.mUsernameEditView;
        Intrinsics.checkNotNull(editText5);
        Editable text2 = editText5.getText();
        Intrinsics.checkNotNullExpressionValue(text2, "mUsernameEditView!!.text");
        if (networkUtils2.exceedsByteLength(StringsKt.trim(text2).toString(), 64)) {
            showToast((String) getText(R.string.trans0261));
            return;
        }
        EditText editText6 = this.mPasswordEditView;
        Intrinsics.checkNotNull(editText6);
        if (networkUtils2.exceedsByteLength(editText6.getText().toString(), 64)) {
            showToast((String) getText(R.string.trans0125));
            return;
        }
        updateRouterDdns(true);
    }

    /**
     * The click lambdas set up in onCreate forward here, passing the activity explicitly as
     * ddnsActivity.
     */
    private static final void onPasswordImageClick(DdnsActivity ddnsActivity, View view) {
        Intrinsics.checkNotNullParameter(ddnsActivity, "this$0");
        ddnsActivity.updatePasswordState();
    }

    /**
     * The services row click opens the service picker.
     */
    private static final void onServicesClick(DdnsActivity ddnsActivity, View view) {
        Intrinsics.checkNotNullParameter(ddnsActivity, "this$0");
        ddnsActivity.openServicePicker();
    }

    /**
     * The save click runs the length checks, which then lead to the update.
     */
    private static final void onSaveClick(DdnsActivity ddnsActivity, View view) {
        Intrinsics.checkNotNullParameter(ddnsActivity, "this$0");
        ddnsActivity.saveDdns();
    }

    /**
     * The image's selected state tracks whether the password is shown. Selected means the
     * visible-password input type, and unselected means the masked one.
     */
    private final void updatePasswordState() {
        ImageView imageView = this.mPasswordImageView;
        Intrinsics.checkNotNull(imageView);
        if (imageView.isSelected()) {
            ImageView imageView2 = this.mPasswordImageView;
            Intrinsics.checkNotNull(imageView2);
            imageView2.setSelected(false);
            EditText editText = this.mPasswordEditView;
            Intrinsics.checkNotNull(editText);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            ImageView imageView3 = this.mPasswordImageView;
            Intrinsics.checkNotNull(imageView3);
            imageView3.setSelected(true);
            EditText editText2 = this.mPasswordEditView;
            Intrinsics.checkNotNull(editText2);
            editText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        EditText editText3 = this.mPasswordEditView;
        Intrinsics.checkNotNull(editText3);
        // Changing the input type can change the font, so the default typeface is set again to
        // keep the text the same in both states.
        editText3.setTypeface(Typeface.DEFAULT);
        try {
            EditText editText4 = this.mPasswordEditView;
            Intrinsics.checkNotNull(editText4);
            EditText editText5 = this.mPasswordEditView;
            Intrinsics.checkNotNull(editText5);
            // Reapplying the input type can move the cursor, so it is put back at the end of the
            // text. An exception here is only logged.
            editText4.setSelection(editText5.getText().toString().length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the current service key to the picker. The key comes from the label when it is not
     * blank, otherwise from the cached service when there is one. Otherwise no extra is added, and
     * the picker gets no preselection from here.
     */
    private final void openServicePicker() {
        Intent intent = new Intent(this, DdnsServicesPopupActivity.class);
        TextView textView = this.mServicesTextView;
        Intrinsics.checkNotNull(textView);
        String obj = textView.getText().toString();
        int length = obj.length() - 1;
        boolean z = false;
        int i = 0;
        while (i <= length) {
            boolean z2 = obj.charAt(!z ? i : length) <= ' ';
            if (!z) {
                if (!z2) {
                    z = true;
                } else {
                    i++;
                }
            } else if (!z2) {
                break;
            } else {
                length--;
            }
        }
        String str;
        if (!StringUtils.isEmpty(obj.subSequence(i, length + 1).toString())) {
            TextView textView2 = this.mServicesTextView;
            Intrinsics.checkNotNull(textView2);
            String obj2 = textView2.getText().toString();
            int length2 = obj2.length() - 1;
            boolean z3 = false;
            int i2 = 0;
            while (i2 <= length2) {
                boolean z4 = obj2.charAt(!z3 ? i2 : length2) <= ' ';
                if (!z3) {
                    if (!z4) {
                        z3 = true;
                    } else {
                        i2++;
                    }
                } else if (!z4) {
                    break;
                } else {
                    length2--;
                }
            }
            // The label is turned back into a key the same way createDdnsRequestObj does it.
            String str2 = Intrinsics.areEqual(obj2.subSequence(i2, length2 + 1).toString(), getString(R.string.trans0437)) ? "dyndns" : "oray";
            intent.putExtra("extraDdnsServices", str2);
        } else {
            DDNS dDNS = this.mDdns;
            if (dDNS != null) {
                Intrinsics.checkNotNull(dDNS);
                if (dDNS.getService() != null) {
                    DDNS dDNS2 = this.mDdns;
                    Intrinsics.checkNotNull(dDNS2);
                    str = dDNS2.getService();
                    intent.putExtra("extraDdnsServices", str);
                }
            }
        }
        // Request code 21 is the one onActivityResult matches to take the picked service.
        startActivityForResult(intent, 21);
    }

    // A failed attempt to switch DDNS off puts the switch back on.
    private final void updateSwitchState(boolean enable) {
        if (!enable) {
            SlideSwitch slideSwitch = this.mSwitchView;
            Intrinsics.checkNotNull(slideSwitch);
            slideSwitch.setState(true);
        }
    }

    /**
     * Called when the switch is turned off. It hides the form, refreshes the save view, and sends
     * a disable request only when the cached settings are enabled.
     */
    @Override
    public void close(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        updateDetailVisible(false);
        updateBtnState();
        // If nothing is cached (never loaded, or cleared by a successful update), turning the
        // switch off sends nothing to the server.
        if (this.mDdns != null) {
            Intrinsics.checkNotNull(this.mDdns);
            if (this.mDdns.isEnabled()) {
                // The disable request sends the cached values with enabled=false. If it fails,
                // updateSwitchState puts the switch back on.
                updateRouterDdns(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK result is expected to carry an Intent, and
        // checkNotNull throws if it doesn't.
        if (resultCode == Activity.RESULT_OK && requestCode == 21) {
            Intrinsics.checkNotNull(data);
            // A missing extra is treated as "".
            String stringExtra = data.getStringExtra("extraDdnsServices") == null ? "" : data.getStringExtra("extraDdnsServices");
            if (Intrinsics.areEqual("dyndns", stringExtra)) {
                TextView textView = this.mServicesTextView;
                Intrinsics.checkNotNull(textView);
                textView.setText(getString(R.string.trans0437));
            } else if (Intrinsics.areEqual("oray", stringExtra)) {
                TextView textView2 = this.mServicesTextView;
                Intrinsics.checkNotNull(textView2);
                textView2.setText(getString(R.string.trans0438));
            } else {
                TextView textView3 = this.mServicesTextView;
                Intrinsics.checkNotNull(textView3);
                textView3.setText(stringExtra);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The views are looked up once here. Every later method asserts them non-null with
        // checkNotNull.
        setContentView(R.layout.activity_ddns);
        this.mSwitchView = findViewById(R.id.switch_ddns);
        this.mDetailLayoutView = findViewById(R.id.layout_ddns_detail);
        this.mServicesTextView = findViewById(R.id.text_services);
        this.mDomainEditView = findViewById(R.id.edit_domain);
        this.mUsernameEditView = findViewById(R.id.edit_username);
        this.mPasswordEditView = findViewById(R.id.edit_password);
        this.mPasswordImageView = findViewById(R.id.image_password);
        this.mSaveTextView = findViewById(R.id.text_save);
        EditText editText = this.mDomainEditView;
        if (editText != null) {
            // Each edit to the domain, username or password recomputes whether saving is allowed.
            // The services label has no such watcher.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    DdnsActivity.this.updateBtnState();
                }
            });
        }
        EditText editText2 = this.mUsernameEditView;
        if (editText2 != null) {
            editText2.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    DdnsActivity.this.updateBtnState();
                }
            });
        }
        EditText editText3 = this.mPasswordEditView;
        if (editText3 != null) {
            editText3.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    DdnsActivity.this.updateBtnState();
                }
            });
        }
        ImageView imageView = this.mPasswordImageView;
        if (imageView != null) {
            imageView.setOnClickListener(view -> onPasswordImageClick(this, view));
        }
        // This view is looked up and used directly, with no null check.
        findViewById(R.id.layout_services).setOnClickListener(view -> onServicesClick(this, view));
        TextView textView = this.mSaveTextView;
        if (textView != null) {
            textView.setOnClickListener(view -> onSaveClick(this, view));
        }
        SlideSwitch slideSwitch = this.mSwitchView;
        Intrinsics.checkNotNull(slideSwitch);
        // Registers this class so the switch's open and close callbacks reach it.
        slideSwitch.setSlideListener(this);
        SlideSwitch slideSwitch2 = this.mSwitchView;
        Intrinsics.checkNotNull(slideSwitch2);
        // The switch starts off and the form and save view start hidden until the load's cleanup
        // calls refreshSwitchState.
        slideSwitch2.setState(false);
        ViewGroup viewGroup = this.mDetailLayoutView;
        Intrinsics.checkNotNull(viewGroup);
        viewGroup.setVisibility(View.INVISIBLE);
        TextView textView2 = this.mSaveTextView;
        Intrinsics.checkNotNull(textView2);
        textView2.setVisibility(View.INVISIBLE);
        // Load only (loadOnly true), so the enable argument is not used. In the code here this is
        // the only place a load is started, so it runs once per creation.
        getRouterDdns(true, false);
    }

    @Override
    protected void onPause() {
        // Cancels both pending requests and clears their guards, so a later call can send again.
        // This class does not start a new load when the screen resumes.
        super.onPause();
        BaseRequest<?> baseRequest = this.mDdnsGetRequest;
        if (baseRequest != null) {
            Intrinsics.checkNotNull(baseRequest);
            baseRequest.cancel();
            this.mDdnsGetRequest = null;
        }
        BaseRequest<?> baseRequest2 = this.mDdnsUpdateRequest;
        if (baseRequest2 != null) {
            Intrinsics.checkNotNull(baseRequest2);
            baseRequest2.cancel();
            this.mDdnsUpdateRequest = null;
        }
    }

    @Override
    public void open(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        updateDetailVisible(true);
        updateBtnState();
    }
}
