/*
 * Edits the DMZ setting of the shown mesh, using a switch for on/off and a field for the host IP.
 * onCreate loads the current setting through fetchDmz, whose cleanup calls refreshDmzState to sync
 * the switch, the field and Save with the loaded DMZ. Turning the switch off while the server
 * state is enabled sends an update with enabled false. Save validates the IP, sends enabled true
 * and closes the screen on success. Each request field blocks duplicate sends, and onPause cancels
 * and clears both.
 */
package com.dalratra.dalratra.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.laki.wifi.R;
import com.dalratra.dalratra.model.response.DMZ;
import com.dalratra.dalratra.model.response.DMZResponse;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.view.SlideSwitch;

import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.lang3.StringUtils;

public final class DmzActivity extends TitleBarActivity implements SlideSwitch.SlideListener {
    private SlideSwitch slideSwitch;
    private ViewGroup dmzIpLayout;
    private EditText ipEditText;
    private TextView invalidIpTextView;
    private View saveView;
    /**
     * Last DMZ loaded from the server, null until a load returns one. It supplies the IP shown
     * when the switch opens and decides whether switching off needs a save.
     */
    private DMZ dmz;

    /**
     * Non-null while the load or update request is pending. Cleanup and onPause reset it so later
     * calls are not blocked.
     */
    private BaseRequest<?> dmzGetRequest;
    private BaseRequest<?> dmzUpdateRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dmz);

        slideSwitch = (SlideSwitch) findViewById(R.id.switch_dmz);
        dmzIpLayout = (ViewGroup) findViewById(R.id.layout_dmz_ip);
        ipEditText = (EditText) findViewById(R.id.ipEdit_dmz_ip);
        invalidIpTextView = (TextView) findViewById(R.id.text_invalid_ip);
        saveView = findViewById(R.id.text_save);
        ipEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Any edit clears the warning colour and message. Here Save follows only the
                // StringUtils.isEmpty result. The full IP checks run when focus leaves the field or when
                // Save is pressed.
                saveView.setEnabled(!StringUtils.isEmpty(ipEditText.getText().toString()));
                ipEditText.setTextColor(ContextCompat.getColor(DmzActivity.this, R.color.text_title));
                invalidIpTextView.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        saveView.setOnClickListener(
            v -> validateAndSave()
        );
        ipEditText.setOnFocusChangeListener(
            (v, hasFocus) -> {
                // Acts only when focus leaves the field. Non-empty text gets only the static IP
                // check here, not the isValidIpv4 check that validateIp adds. Empty text hides the
                // warning but still disables Save.
                if (!ipEditText.hasFocus()) {
                    if (!ipEditText.getText().toString().isEmpty()) {
                        if (NetworkUtils2.INSTANCE.isValidStaticIp(
                                ipEditText.getText().toString(),
                                "staticInternetIp"
                            )
                        ) {
                            invalidIpTextView.setVisibility(View.GONE);
                            ipEditText.setTextColor(
                                ContextCompat.getColor(
                                    DmzActivity.this,
                                    R.color.text_title
                                )
                            );
                            saveView.setEnabled(true);
                        } else {
                            invalidIpTextView.setVisibility(View.VISIBLE);
                            ipEditText.setTextColor(
                                ContextCompat.getColor(
                                    DmzActivity.this,
                                    R.color.text_warning
                                )
                            );
                            saveView.setEnabled(false);
                        }
                    } else {
                        invalidIpTextView.setVisibility(View.GONE);
                        ipEditText.setTextColor(
                            ContextCompat.getColor(
                                DmzActivity.this,
                                R.color.text_title
                            )
                        );
                        saveView.setEnabled(false);
                    }
                }
            }
        );
        slideSwitch.setSlideListener(this);
        // Save starts disabled. Setting the field's text later fires onTextChanged, which enables
        // Save again whenever the text is non-empty.
        saveView.setEnabled(false);
        fetchDmz(true, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the fields here keeps a pending guard from blocking the loads and saves made
        // after the activity resumes.
        if (dmzGetRequest != null) dmzGetRequest.cancel();
        dmzGetRequest = null;
        if (dmzUpdateRequest != null) dmzUpdateRequest.cancel();
        dmzUpdateRequest = null;
    }

    @Override
    public void open(View view) {
        // Opening only shows the field. Nothing is sent until Save is pressed.
        setIpLayoutVisible(true);
    }

    @Override
    public void close(View view) {
        setIpLayoutVisible(false);
        // A save is sent only when the loaded state is enabled. If DMZ is already off on the
        // server, or nothing was loaded, the switch only hides the field.
        if (dmz != null && dmz.isEnabled()) saveDmzSettings(false);
    }

    /**
     * With loadOnly true this only loads the settings and refreshes the view. With false, a
     * successful load is followed by a save with the given enabled value.
     */
    private void fetchDmz(boolean loadOnly, boolean enabled) {
        // As in saveDmzSettings, the popup is shown before the guard returns, so a repeat call
        // during a pending load only shows the popup.
        showLoadingPopup(this.saveView);

        if (dmzGetRequest != null) return;

        String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();

        dmzGetRequest = (BaseRequest<?>) Server.Companion.getInstance().meshDMZGet(
            meshId, new DefaultAuthVolleyListener<DMZResponse>(this, false) {
                @Override
                public void cleanup() {
                    // refreshDmzState runs here whether the load succeeded or not, using whatever
                    // dmz now holds.
                    dmzGetRequest = null;
                    refreshDmzState();
                }

                @Override
                public void onSuccess(DMZResponse response) {
                    // A response without a DMZ keeps the earlier value and skips any follow-up
                    // save.
                    if (response.getDmz() != null) {
                        dmz = response.getDmz();
                        if (!loadOnly) {
                            saveDmzSettings(enabled);
                        }
                    }

                    // When a save follows, the popup stays up and the save's cleanup dismisses it.
                    if (loadOnly) DmzActivity.this.dismissPopup();
                }

                @Override
                public void onFailure(ErrorPrompt errorPrompt) {
                    super.onFailure(errorPrompt);
                    DmzActivity.this.dismissPopup();
                }
            });
    }

    private String buildDmzJson(boolean enabled) {
        JSONObject obj = new JSONObject();
        String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        String ip = "";
        try {
            obj.put("mesh_id", meshId);
            if (enabled) {
                ip = ipEditText.getText().toString();
            } else if (dmz != null) {
                ip = dmz.getIp();
            }
            obj.put("enabled", enabled);
            obj.put("ip", ip);
        } catch (JSONException ex) {
            // If put throws, the exception is only printed and the object built so far is still
            // returned.
            ex.printStackTrace();
        }

        return obj.toString();
    }

    private void saveDmzSettings(boolean enabled) {
        showLoadingPopup(saveView);

        // The popup is raised before this check, so a call made while an update is pending shows
        // the popup but sends nothing.
        if (dmzUpdateRequest != null) return;

        dmzUpdateRequest = (BaseRequest<?>) Server.Companion.getInstance().meshDMZUpdate(
            buildDmzJson(enabled), new DefaultAuthVolleyListener<String>(this, false) {
                @Override
                public void cleanup() {
                    super.cleanup();
                    DmzActivity.this.dismissPopup();
                    dmzUpdateRequest = null;
                }

                @Override
                public void onSuccess(String response) {
                    DmzActivity.this.showToast(DmzActivity.this.getString(R.string.trans0040));
                    // Only an enabling save closes the screen. A disabling save leaves it open
                    // with the switch off.
                    if (enabled) DmzActivity.this.finish();
                }

                @Override
                public void onFailure(String errorMsg) {
                    super.onFailure(errorMsg);
                    // A failed disable puts the switch back on, since the server state is
                    // unchanged. A failed enable leaves the switch as it is.
                    restoreSwitch(enabled);
                }
            });
    }

    private void validateAndSave() {
        // validateIp has already shown the warning when it returns false.
        if (!validateIp()) return;
        saveDmzSettings(true);
    }

    private void setIpLayoutVisible(boolean visible) {
        if (visible) {
            dmzIpLayout.setVisibility(View.VISIBLE);
            if (dmz != null) {
                ipEditText.setText(dmz.getIp());
            }
            saveView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the hidden views' space, so the layout does not shift when the
            // switch toggles.
            dmzIpLayout.setVisibility(View.INVISIBLE);
            saveView.setVisibility(View.INVISIBLE);
        }
    }

    private void restoreSwitch(boolean enabled) {
        if (!enabled) slideSwitch.setState(true);
    }

    private void refreshDmzState() {
        if (dmz == null) {
            saveView.setEnabled(false);
            slideSwitch.setState(false);
            setIpLayoutVisible(false);
            return;
        }

        if (dmz.isEnabled()) {
            // The setText calls that follow fire onTextChanged, which enables Save again when the
            // loaded IP is non-empty.
            saveView.setEnabled(false);
            slideSwitch.setState(true);
            setIpLayoutVisible(true);
            ipEditText.setText(dmz.getIp());
            ipEditText.setSelection(
                ipEditText.getText().toString().trim().length()
            );
        } else {
            saveView.setEnabled(false);
            slideSwitch.setState(false);
            setIpLayoutVisible(false);
        }
    }

    /**
     * Passes only when StringUtils.isEmpty is false for the text, the text is valid IPv4 and it passes
     * the static IP rules. Any failure shows the warning and returns false.
     */
    private boolean validateIp() {
        boolean result = false;
        String ip = ipEditText.getText().toString();
        // The checks are nested: isEmpty first, then isValidIpv4, then the static IP rule. Only
        // the innermost pass clears the warning.
        if (!StringUtils.isEmpty(ip)) {
            if (NetworkUtils2.INSTANCE.isValidIpv4(ip)) {
                if (NetworkUtils2.INSTANCE.isValidStaticIp(ip, "staticInternetIp")) {
                    result = true;
                    ipEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
                    invalidIpTextView.setVisibility(View.GONE);
                } else {
                    ipEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
                    invalidIpTextView.setVisibility(View.VISIBLE);
                }
            } else {
                ipEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
                invalidIpTextView.setVisibility(View.VISIBLE);
            }
        } else {
            ipEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
            invalidIpTextView.setVisibility(View.VISIBLE);
        }
        return result;
    }
}
