/*
 * Lets the user set a new admin password for the shown mesh and sends it to the server. The done
 * button is enabled only while the password field is non-empty, the eye icon toggles between
 * masked and visible input, and submitPassword validates locally before sending the mesh id and
 * password as JSON. After a successful update, if a gateway id is stored, the password is
 * encrypted and saved under that id before the screen closes.
 */
package com.dalratra.dalratra.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.listener.FocusHighlighter;
import com.dalratra.dalratra.listener.RegexTextWatcher;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.AesCipher;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.util.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.lang3.StringUtils;

public final class AdminSettingsActivity extends TitleBarActivity {

    private ImageView eyeIcon;
    private EditText passwordField;
    private TextView doneButton;
    /**
     * Mesh id read once in onCreate and sent as mesh_id with each update.
     */
    private String meshId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dalratra_activity_admin_settings);

        eyeIcon = findViewById(R.id.image_eye);
        passwordField = findViewById(R.id.edit_text_password);
        doneButton = findViewById(R.id.button_done);

        if (passwordField != null) {
            passwordField.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Re-checks emptiness on every edit so the done button follows the field's
                    // contents.
                    updateDoneEnabled();
                }
            });
        }

        View divider = findViewById(R.id.divider_password);

        if (passwordField != null) {
            passwordField.setOnFocusChangeListener(new FocusHighlighter(divider));
        }

        if (eyeIcon != null) {
            eyeIcon.setOnClickListener((view) -> onEyeClick(this, view));
        }

        if (doneButton != null) {
            doneButton.setOnClickListener((view) -> onDoneClick(this, view));
        }

        // Starts with the eye unselected, matching masked input, and the done button disabled
        // until text is typed.
        eyeIcon.setSelected(false);
        doneButton.setEnabled(false);

        meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();

        // A second watcher on the same field; both the emptiness check above and this one receive
        // each change.
        passwordField.addTextChangedListener(new RegexTextWatcher(passwordField));

        // Sets the default typeface; togglePasswordVisibility sets it again after every input-type
        // change.
        passwordField.setTypeface(Typeface.DEFAULT);
    }

    private void updateDoneEnabled() {
        doneButton.setEnabled(!StringUtils.isEmpty(passwordField.getText().toString()));
    }

    public final void submitPassword() {
        // Local validation runs first. Depending on the StringUtils.isEmpty check of its result, the message is
        // shown as a toast and no request is sent.
        String error = NetworkUtils2.INSTANCE.getWifiPasswordError(this,
                passwordField.getText().toString(), true);
        if (!StringUtils.isEmpty(error)) {
            showToast(error);
            return;
        }
        // The popup is shown only after validation passes, so a rejected password shows just the
        // toast.
        showLoadingPopup(eyeIcon);
        Server.Companion.getInstance().meshConfigAdminUpdate(buildUpdateJson(meshId), new DefaultAuthVolleyListener<String>(this) {
            @Override
            public void onSuccess(String response) {
                String gatewayId = UtilsManager.Companion.getInstance(AdminSettingsActivity.this).getGatewayId();
                // Without a gateway id nothing is stored, but the screen still closes and the
                // success toast is shown.
                if (gatewayId != null) {
                    String encryptedAdminPassword = AesCipher.INSTANCE.encrypt(null, passwordField.getText().toString());
                    PrefsStore.INSTANCE.put(gatewayId, encryptedAdminPassword);
                }
                finish();
                dismissPopup();
                showToast(getString(R.string.trans0040));
            }

            @Override
            public void cleanup() {
                // Hides the loading popup when the request ends, after the base listener's own
                // cleanup.
                super.cleanup();
                dismissPopup();
            }
        });
    }

    /**
     * Builds {"mesh_id": ..., "password": ...} from the current field text; a JSONException is
     * printed and whatever was put so far is returned.
     */
    private String buildUpdateJson(String meshId) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("mesh_id", meshId);
            obj.put("password", passwordField.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * The eye's selected state records whether the password is visible: selected switches to
     * visible-password input, unselected back to masked text.
     */
    private void togglePasswordVisibility() {
        if (eyeIcon.isSelected()) {
            eyeIcon.setSelected(false);
            passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        } else {
            eyeIcon.setSelected(true);
            passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        passwordField.setTypeface(Typeface.DEFAULT);
        try {
            // Moves the cursor to the end of the text after the input type changes; any exception
            // is printed and ignored.
            passwordField.setSelection(passwordField.getText().toString().length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static bridges called from the click lambdas in onCreate.
     */
    private static void onEyeClick(AdminSettingsActivity activity, View view) {
        activity.togglePasswordVisibility();
    }

    private static void onDoneClick(AdminSettingsActivity activity, View view) {
        activity.submitPassword();
    }
}
