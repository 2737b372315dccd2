/*
 * Edits one port-forwarding rule in a form and sends it to the server, either as a new rule or as
 * an update to an existing one. onCreate reads an optional JSON extra. When it is present,
 * populateForm fills the fields and Save takes the update path; otherwise Save takes the add path.
 * Focus listeners run the per-field validators, which show inline error text and warning colours,
 * while text watchers enable Save only when the required fields are non-empty. On save,
 * validateForm runs the full check chain, then readForm and buildAddJson or buildUpdateJson
 * produce the request body. A successful request returns the rule JSON as the activity result, and
 * onStop cancels any pending request.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;

import com.laki.wifi.R;
import com.dalratra.dalratra.config.ResourceLabelMap;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.PortForward;
import com.dalratra.dalratra.model.response.PortForwardUnit;
import com.dalratra.dalratra.model.response.PortRange;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.NetworkUtils2;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class PortForwardDetailActivity extends TitleBarActivity {
    /**
     * The add request currently in flight. While it is non-null, addPortForward returns at once,
     * so repeated taps cannot send duplicates; the listener's cleanup and onStop clear it.
     */
    private Request<?> addCall;
    /**
     * The update request currently in flight; it guards updatePortForward in the same way that
     * addCall guards the add path.
     */
    private Request<?> updateCall;
    /**
     * The rule parsed in onCreate from the "extraPortForwardJson" intent extra. Non-null puts the
     * screen in edit mode: onSave sends an update, and buildUpdateJson copies this rule's id and
     * enabled flag. Null means a new rule is being created.
     */
    private PortForward portForward;
    private EditText nameEditText;
    private TextView wanIpDescriptionTextView;
    private EditText wanIpEditText;
    private TextView invalidWanIpTextView;
    private EditText wanPortFromEditText;
    private EditText wanPortToEditText;
    private EditText localIpEditText;
    private TextView invalidLocalIpTextView;
    private EditText localPortFromEditText;
    private EditText localPortToEditText;
    private TextView protocolTypeTextView;
    private TextView saveTextView;
    private TextView invalidWanPortTextView;
    private TextView invalidLocalPortTextView;
    private TextView invalidNameTextView;

    /**
     * Serializes the form's rule with the shared Gson instance, parses the result into a
     * JSONObject and adds the mesh id from UtilsManager to form the add request body. If the Gson
     * output cannot be parsed, json stays null and String.valueOf returns the text "null".
     */
    private final String buildAddJson(PortForward portForward) {
        JSONObject json = null;
        try {
            json = new JSONObject(GsonUtils.INSTANCE.gson().toJson(portForward));
            json.put("mesh_id", UtilsManager.Companion.getInstance(this).getShownMeshId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return String.valueOf(json);
    }

    /**
     * Builds the update body in the same way as buildAddJson, then adds id and enabled. readForm
     * never sets these two values, so they are taken from the rule loaded in onCreate; onSave only
     * reaches this path when that rule is non-null.
     */
    private final String buildUpdateJson(PortForward portForward) {
        JSONObject json = null;
        try {
            json = new JSONObject(GsonUtils.INSTANCE.gson().toJson(portForward));
            json.put("mesh_id", UtilsManager.Companion.getInstance(this).getShownMeshId());
            // With org.json, putting a null value removes the key, so neither id nor enabled
            // appears when no rule was loaded.
            json.put("id", this.portForward != null ? this.portForward.getId() : null);
            Object enabled = this.portForward != null ? this.portForward.isEnabled() : null;
            json.put("enabled", enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return String.valueOf(json);
    }

    /**
     * Runs the checks in a fixed order and, through &&, stops at the first failure, so fields
     * after it keep their previous error state. validatePortRangeSizes must stay last: it parses
     * all four port fields with Integer.valueOf and is only reached once validateWanPorts and
     * validateLocalPorts have both returned true. The chain also needs a non-empty name and local
     * IP, because those validators return false for empty input.
     */
    private final boolean validateForm() {
        return this.validateName() && this.validateWanIp() && this.validateWanPorts() && this.validateLocalIp() && this.validateLocalPorts() && this.validatePortRangeSizes();
    }

    /**
     * Returns true only when getAliasError, with 16 as its length argument, gives no
     * message.
     */
    private final boolean validateName() {
        // The text is trimmed first, so a name made only of spaces counts as empty.
        String name = this.nameEditText.getText().toString().trim();
        boolean valid = true;

        if (!StringUtils.isEmpty(name)) {
            // The error message, if any, comes from getAliasError; the text shown under the field
            // is whatever that call returns.
            String error = NetworkUtils2.INSTANCE.getAliasError(this, name, 16);
            if (StringUtils.isEmpty(error)) {
                this.invalidNameTextView.setVisibility(View.GONE);
                this.nameEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
            } else {
                this.invalidNameTextView.setVisibility(View.VISIBLE);
                this.invalidNameTextView.setText(error);
                this.nameEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
                valid = false;
            }
            return valid;
        }

        // An empty name hides the error and restores the normal colour, yet still returns false.
        // updateSaveState keeps Save disabled in that case, so this branch mostly runs from the
        // name focus handler.
        this.invalidNameTextView.setVisibility(View.GONE);
        this.nameEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
        return false;
    }

    /**
     * The WAN IP is optional: an empty value passes, and only a non-empty value has to satisfy
     * isValidStaticIp in the "staticInternetIp" mode. On failure the WAN error view becomes
     * visible and the field turns the warning colour.
     */
    private final boolean validateWanIp() {
        String ipAddress = this.wanIpEditText.getText().toString().trim();
        boolean valid = true;
        if (!TextUtils.isEmpty(ipAddress) && !NetworkUtils2.INSTANCE.isValidStaticIp(ipAddress, "staticInternetIp")) {
            this.invalidLocalIpTextView.setText(this.getResources().getString(R.string.trans0231));
            this.invalidWanIpTextView.setVisibility(View.VISIBLE);
            this.wanIpEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
            valid = false;
        } else {
            this.invalidWanIpTextView.setVisibility(View.GONE);
            this.wanIpEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
        }
        return valid;
    }

    private final boolean validateLocalIp() {
        String localIp = this.localIpEditText.getText().toString().trim();
        boolean valid = true;
        if (!StringUtils.isEmpty(localIp)) {
            if (NetworkUtils2.INSTANCE.isValidStaticIp(this.localIpEditText.getText().toString(), "staticInternetIp")) {
                String wanIp = this.wanIpEditText.getText().toString().trim();
                // The local address must differ from the WAN address
                if (localIp.equals(wanIp)) {
                    this.invalidLocalIpTextView.setText(this.getText(R.string.trans0430));
                    this.invalidLocalIpTextView.setVisibility(View.VISIBLE);
                    this.localIpEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
                    valid = false;
                } else {
                    this.invalidLocalIpTextView.setVisibility(View.GONE);
                    this.localIpEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
                }
                return valid;
            }

            // Reached when a non-empty local value fails the format check. It shows the same
            // invalid-address text that the WAN field uses.
            this.invalidLocalIpTextView.setText(this.getResources().getString(R.string.trans0231));
            this.invalidLocalIpTextView.setVisibility(View.VISIBLE);
            this.localIpEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
            return false;
        }

        this.invalidLocalIpTextView.setVisibility(View.GONE);
        this.localIpEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
        return false;
    }

    /**
     * Returns true only when both WAN port fields hold numbers in 1..65535 with "to" at least
     * "from". For example, 80 and 90 pass, while 90 and 80 show trans0471 with the "to" field
     * coloured as a warning. When one field is still empty and the other is valid or empty, errors
     * are cleared but false is returned, so an incomplete range blocks saving without showing a
     * message.
     */
    private final boolean validateWanPorts() {
        String fromPort = this.wanPortFromEditText.getText().toString().trim();
        String toPort = this.wanPortToEditText.getText().toString().trim();

        if (!StringUtils.isEmpty(fromPort)) {
            NetworkUtils2 utils = NetworkUtils2.INSTANCE;
            // Integer.valueOf is only evaluated after isNumeric has accepted the text, because &&
            // short-circuits.
            if (utils.isNumeric(fromPort) && Integer.valueOf(fromPort) >= 1 && Integer.valueOf(fromPort) <= 65535) {
                if (StringUtils.isEmpty(toPort)) {
                    this.invalidWanPortTextView.setVisibility(View.GONE);
                    this.wanPortFromEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
                    this.wanPortToEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
                    return false;
                }
                if (utils.isNumeric(toPort) && Integer.valueOf(toPort) >= 1 && Integer.valueOf(toPort) <= 65535) {
                    // Only "to" below "from" is rejected, so a single-port range such as 443 to
                    // 443 passes.
                    if (Integer.valueOf(toPort) < Integer.valueOf(fromPort)) {
                        this.invalidWanPortTextView.setVisibility(View.VISIBLE);
                        this.invalidWanPortTextView.setText(this.getResources().getString(R.string.trans0471));
                        this.wanPortFromEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
                        this.wanPortToEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
                        return false;
                    }
                    this.invalidWanPortTextView.setVisibility(View.GONE);
                    this.wanPortFromEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
                    this.wanPortToEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
                    return true;
                }
                // The "from" value is fine but "to" is non-numeric or outside 1..65535, so only
                // the "to" field takes the warning colour.
                this.invalidWanPortTextView.setVisibility(View.VISIBLE);
                this.invalidWanPortTextView.setText(this.getResources().getString(R.string.trans0478));
                this.wanPortFromEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
                this.wanPortToEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
                return false;
            }
            // The "from" value itself is bad. Only that field is recoloured, and the "to" field
            // keeps the colour it had.
            this.invalidWanPortTextView.setVisibility(View.VISIBLE);
            this.invalidWanPortTextView.setText(this.getResources().getString(R.string.trans0478));
            this.wanPortFromEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
            return false;
        }

        // "From" is empty. Whether "to" is empty or valid, the error is cleared, and both cases
        // return false because the range is incomplete.
        if (StringUtils.isEmpty(toPort)) {
            this.invalidWanPortTextView.setVisibility(View.GONE);
            this.wanPortFromEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
            this.wanPortToEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
            return false;
        }
        if (NetworkUtils2.INSTANCE.isNumeric(toPort) && Integer.valueOf(toPort) >= 1 && Integer.valueOf(toPort) <= 65535) {
            this.invalidWanPortTextView.setVisibility(View.GONE);
            this.wanPortFromEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
            this.wanPortToEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
            return false;
        }
        // "From" is empty and "to" is invalid, so the message points at the "to" field.
        this.invalidWanPortTextView.setVisibility(View.VISIBLE);
        this.invalidWanPortTextView.setText(this.getResources().getString(R.string.trans0478));
        this.wanPortFromEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
        this.wanPortToEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
        return false;
    }

    /**
     * Focus handler for the WAN "from" field. It rechecks the local range too and runs the span
     * comparison only when both ranges are complete and valid, which keeps validatePortRangeSizes
     * from parsing empty or non-numeric text. If the WAN check fails, && skips the local check.
     */
    private final void validateWanPortFrom() {
        if (this.validateWanPorts() && this.validateLocalPorts()) {
            this.validatePortRangeSizes();
        }
    }

    /**
     * Same sequence as validateWanPortFrom, triggered by the WAN "to" field.
     */
    private final void validateWanPortTo() {
        if (this.validateWanPorts() && this.validateLocalPorts()) {
            this.validatePortRangeSizes();
        }
    }

    /**
     * Mirrors validateWanPorts for the local fields and returns true only for two values in
     * 1..65535 with "to" at least "from". invalidLocalPortTextView is shared with
     * validatePortRangeSizes, so whichever of the two runs later can replace or hide the other's
     * message.
     */
    private final boolean validateLocalPorts() {
        String fromPort = this.localPortFromEditText.getText().toString().trim();
        String toPort = this.localPortToEditText.getText().toString().trim();

        if (!StringUtils.isEmpty(fromPort)) {
            NetworkUtils2 utils = NetworkUtils2.INSTANCE;
            if (utils.isNumeric(fromPort) && Integer.valueOf(fromPort) >= 1 && Integer.valueOf(fromPort) <= 65535) {
                if (StringUtils.isEmpty(toPort)) {
                    this.invalidLocalPortTextView.setVisibility(View.GONE);
                    this.localPortFromEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
                    this.localPortToEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
                    return false;
                }
                if (utils.isNumeric(toPort) && Integer.valueOf(toPort) >= 1 && Integer.valueOf(toPort) <= 65535) {
                    if (Integer.valueOf(toPort) < Integer.valueOf(fromPort)) {
                        this.invalidLocalPortTextView.setVisibility(View.VISIBLE);
                        this.invalidLocalPortTextView.setText(this.getResources().getString(R.string.trans0471));
                        this.localPortFromEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
                        this.localPortToEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
                        return false;
                    }
                    this.invalidLocalPortTextView.setVisibility(View.GONE);
                    this.localPortFromEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
                    this.localPortToEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
                    return true;
                }
                this.invalidLocalPortTextView.setVisibility(View.VISIBLE);
                this.invalidLocalPortTextView.setText(this.getResources().getString(R.string.trans0478));
                this.localPortFromEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
                this.localPortToEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
                return false;
            }
            this.invalidLocalPortTextView.setVisibility(View.VISIBLE);
            this.invalidLocalPortTextView.setText(this.getResources().getString(R.string.trans0478));
            this.localPortFromEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
            return false;
        }

        if (StringUtils.isEmpty(toPort)) {
            this.invalidLocalPortTextView.setVisibility(View.GONE);
            this.localPortFromEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
            this.localPortToEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
            return false;
        }
        if (NetworkUtils2.INSTANCE.isNumeric(toPort) && Integer.valueOf(toPort) >= 1 && Integer.valueOf(toPort) <= 65535) {
            this.invalidLocalPortTextView.setVisibility(View.GONE);
            this.localPortFromEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
            this.localPortToEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
            return false;
        }
        this.invalidLocalPortTextView.setVisibility(View.VISIBLE);
        this.invalidLocalPortTextView.setText(this.getResources().getString(R.string.trans0478));
        this.localPortFromEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
        this.localPortToEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
        return false;
    }

    /**
     * Focus handler on the local side. It checks the local range first, then the WAN range, and
     * compares spans only when both pass.
     */
    private final void validateLocalPortFrom() {
        if (this.validateLocalPorts() && this.validateWanPorts()) {
            this.validatePortRangeSizes();
        }
    }

    /**
     * Same sequence as validateLocalPortFrom, triggered by the local "to" field.
     */
    private final void validateLocalPortTo() {
        if (this.validateLocalPorts() && this.validateWanPorts()) {
            this.validatePortRangeSizes();
        }
    }

    // The WAN and local port ranges must span the same number of ports
    private final boolean validatePortRangeSizes() {
        // All four fields must already hold integers: Integer.valueOf throws NumberFormatException
        // on empty or non-numeric text, so every caller runs this only after both range validators
        // have returned true.
        String wanPortFrom = this.wanPortFromEditText.getText().toString().trim();
        String wanPortTo = this.wanPortToEditText.getText().toString().trim();
        String localPortFrom = this.localPortFromEditText.getText().toString().trim();
        String localPortTo = this.localPortToEditText.getText().toString().trim();
        boolean valid = true;

        int wanFrom = Integer.valueOf(wanPortFrom);
        int wanDiff = wanFrom - Integer.valueOf(wanPortTo);
        int localFrom = Integer.valueOf(localPortFrom);
        // Compares "from" minus "to" on each side, so equal differences mean equal spans. For
        // example, WAN 8000–8010 gives −10 and local 9000–9010 gives −10, which passes; local
        // 9000–9005 gives −5 and shows trans0429.
        if (wanDiff == localFrom - Integer.valueOf(localPortTo)) {
            // Only the local error view and the local "to" colour change; the WAN fields keep
            // whatever state their own validator set.
            this.invalidLocalPortTextView.setVisibility(View.GONE);
            this.localPortToEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
        } else {
            this.invalidLocalPortTextView.setVisibility(View.VISIBLE);
            this.invalidLocalPortTextView.setText(this.getResources().getString(R.string.trans0429));
            this.localPortToEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
            valid = false;
        }
        return valid;
    }

    /**
     * Builds a fresh PortForward from trimmed field values. It carries no id or enabled flag,
     * which buildUpdateJson adds separately. Long.valueOf throws on empty or non-numeric port
     * text, so this must run only after validateForm has passed, as it does in onSave. An empty
     * WAN field becomes an empty IP string.
     */
    private final PortForward readForm() {
        PortForward result = new PortForward();
        result.setName(this.nameEditText.getText().toString().trim());

        String wan = this.wanIpEditText.getText().toString().trim();
        String wanPortFrom = this.wanPortFromEditText.getText().toString().trim();
        String wanPortTo = this.wanPortToEditText.getText().toString().trim();
        result.setRemote(new PortForwardUnit(wan, new PortRange(Long.valueOf(wanPortFrom), Long.valueOf(wanPortTo))));

        String local = this.localIpEditText.getText().toString().trim();
        String localPortFrom = this.localPortFromEditText.getText().toString().trim();
        String localPortTo = this.localPortToEditText.getText().toString().trim();
        result.setLocal(new PortForwardUnit(local, new PortRange(Long.valueOf(localPortFrom), Long.valueOf(localPortTo))));

        String protocolLabel = this.protocolTypeTextView.getText().toString().trim();
        // The protocol view holds a display label. findKeyByLabel maps it back to the key that
        // getLabel turned into this label in populateForm or onActivityResult.
        result.setProtocol(ResourceLabelMap.INSTANCE.findKeyByLabel(protocolLabel));
        return result;
    }

    /**
     * Copies the loaded rule into the fields and skips each part that is null, so a partial rule
     * leaves the remaining fields blank. The text watchers are attached before this runs in
     * onCreate, so each setText also reruns updateSaveState.
     */
    private final void populateForm() {
        PortForward current = this.portForward;
        if (!StringUtils.isEmpty(current == null ? null : current.getName())) {
            this.nameEditText.setText(this.portForward.getName());
            String name = this.portForward.getName();
            // Places the cursor after the last character, so typing continues the existing name.
            this.nameEditText.setSelection(name.length());
        }

        current = this.portForward;
        if ((current == null ? null : current.getRemote()) != null) {
            PortForwardUnit remote = this.portForward.getRemote();
            // An empty or default WAN address is shown as a hint instead of text
            if (!StringUtils.isEmpty(remote.getIp())
                    && !this.getResources().getString(R.string.default_ip).equalsIgnoreCase(remote.getIp())) {
                this.wanIpEditText.setText(remote.getIp());
            } else {
                // Only the hint is set and the field text stays empty, so readForm sends an empty
                // WAN IP unless the user types one.
                this.wanIpEditText.setHint(this.getResources().getString(R.string.trans0492));
            }
            PortRange portRange = remote.getPortRange();
            // Port bounds are written as decimal text so that the validators and readForm can
            // parse them back.
            this.wanPortFromEditText.setText(String.valueOf(portRange.getFrom()));
            this.wanPortToEditText.setText(String.valueOf(portRange.getTo()));
        }

        current = this.portForward;
        if ((current == null ? null : current.getLocal()) != null) {
            PortForwardUnit local = this.portForward.getLocal();
            this.localIpEditText.setText(local.getIp());
            PortRange portRange = local.getPortRange();
            this.localPortFromEditText.setText(String.valueOf(portRange.getFrom()));
            this.localPortToEditText.setText(String.valueOf(portRange.getTo()));
        }

        current = this.portForward;
        if ((current == null ? null : current.getProtocol()) != null) {
            String protocol = this.portForward.getProtocol();
            // When getLabel has no label for the key, the trans0556 string is shown instead.
            CharSequence label = ResourceLabelMap.INSTANCE.getLabel(protocol == null ? "" : protocol);
            this.protocolTypeTextView.setText(label == null ? this.getText(R.string.trans0556) : label);
        }
    }

    /**
     * Sends the edited rule as an update. The updateCall guard drops repeated saves while a
     * request is pending, and the loading popup is anchored to the name field. On success, the
     * same "extraPortForwardJson" key that onCreate reads carries the rule back to the caller with
     * RESULT_OK, and the screen finishes.
     */
    private final void updatePortForward() {
        if (this.updateCall != null) {
            return;
        }

        this.showLoadingPopup(this.nameEditText);
        PortForward portForward = this.readForm();
        this.updateCall = Server.Companion.getInstance().meshPortForwardUpdate(this.buildUpdateJson(portForward),
                new DefaultAuthVolleyListener<String>(this, false) {
                    @Override
                    public void onSuccess(String response) {
                        Intent intent = PortForwardDetailActivity.this.getIntent();
                        // The returned JSON is the readForm result: name, addresses, ports and
                        // protocol, with no id or enabled value.
                        intent.putExtra("extraPortForwardJson", GsonUtils.INSTANCE.gson().toJson(portForward));
                        PortForwardDetailActivity.this.setResult(Activity.RESULT_OK, intent);
                        PortForwardDetailActivity.this.finish();
                    }

                    @Override
                    public void cleanup() {
                        super.cleanup();
                        updateCall = null;
                        PortForwardDetailActivity.this.dismissPopup();
                    }
                });
    }

    /**
     * Same flow as updatePortForward, but it uses the add endpoint, the buildAddJson body and the
     * addCall guard.
     */
    private final void addPortForward() {
        if (this.addCall != null) {
            return;
        }

        this.showLoadingPopup(this.nameEditText);
        PortForward portForward = this.readForm();
        this.addCall = Server.Companion.getInstance().meshPortForwardAdd(this.buildAddJson(portForward),
                new DefaultAuthVolleyListener<String>(this, false) {
                    @Override
                    public void onSuccess(String response) {
                        Intent intent = PortForwardDetailActivity.this.getIntent();
                        intent.putExtra("extraPortForwardJson", GsonUtils.INSTANCE.gson().toJson(portForward));
                        PortForwardDetailActivity.this.setResult(Activity.RESULT_OK, intent);
                        PortForwardDetailActivity.this.finish();
                    }

                    @Override
                    public void cleanup() {
                        super.cleanup();
                        addCall = null;
                        PortForwardDetailActivity.this.dismissPopup();
                    }
                });
    }

    /**
     * Does nothing when any check fails; the failing validator has already shown its message where
     * it has one. Whether a rule was loaded in onCreate decides between update and add.
     */
    private final void onSave() {
        if (this.validateForm()) {
            if (this.portForward != null) {
                this.updatePortForward();
            } else {
                this.addPortForward();
            }
        }
    }

    /**
     * While the name field has focus, its error is hidden so a name being typed is not flagged.
     * The full check runs once focus leaves the field.
     */
    private final void updateNameValidation() {
        if (!this.nameEditText.hasFocus()) {
            this.validateName();
        } else {
            this.invalidNameTextView.setVisibility(View.GONE);
            this.nameEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
        }
    }

    // Validates the WAN and local IP fields together
    private final boolean validateWanAndLocalIp() {
        String wanIp = this.wanIpEditText.getText().toString().trim();
        String localIp = this.localIpEditText.getText().toString().trim();

        if (!StringUtils.isEmpty(wanIp)) {
            NetworkUtils2 utils = NetworkUtils2.INSTANCE;
            if (!utils.isValidStaticIp(wanIp, "staticInternetIp")) {
                this.invalidWanIpTextView.setText(this.getText(R.string.trans0231));
                this.invalidWanIpTextView.setVisibility(View.VISIBLE);
                this.wanIpEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
                // Even with a bad WAN address, the local field is still checked, so both errors
                // can show at once.
                if (!StringUtils.isEmpty(localIp) && !utils.isValidStaticIp(localIp, "staticInternetIp")) {
                    this.invalidLocalIpTextView.setText(this.getText(R.string.trans0231));
                    this.invalidLocalIpTextView.setVisibility(View.VISIBLE);
                    this.localIpEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
                } else {
                    this.invalidLocalIpTextView.setVisibility(View.GONE);
                    this.localIpEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
                }
                return false;
            }

            this.invalidWanIpTextView.setVisibility(View.GONE);
            this.wanIpEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
            if (!StringUtils.isEmpty(localIp)) {
                if (!utils.isValidStaticIp(localIp, "staticInternetIp")) {
                    this.invalidLocalIpTextView.setText(this.getText(R.string.trans0231));
                    this.invalidLocalIpTextView.setVisibility(View.VISIBLE);
                    this.localIpEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
                    return false;
                }
                this.invalidLocalIpTextView.setVisibility(View.GONE);
                this.localIpEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
                return true;
            }

            this.invalidWanIpTextView.setVisibility(View.GONE);
            this.wanIpEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
            return false;
        }

        // An empty WAN address is allowed, so its error is cleared before the local field is
        // checked.
        this.invalidWanIpTextView.setVisibility(View.GONE);
        this.wanIpEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
        if (!StringUtils.isEmpty(localIp)) {
            if (!NetworkUtils2.INSTANCE.isValidStaticIp(localIp, "staticInternetIp")) {
                this.invalidLocalIpTextView.setText(this.getText(R.string.trans0231));
                this.invalidLocalIpTextView.setVisibility(View.VISIBLE);
                this.localIpEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning));
                return false;
            }
            this.invalidLocalIpTextView.setVisibility(View.GONE);
            this.localIpEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
            return true;
        }

        this.invalidLocalIpTextView.setVisibility(View.GONE);
        this.localIpEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title));
        return false;
    }

    /**
     * Targets of the lambdas wired in onCreate; each one forwards to the instance method and
     * ignores the view.
     */
    private static final void onSaveClick(PortForwardDetailActivity this$0, View it) {
        this$0.onSave();
    }

    private static final void onProtocolClick(PortForwardDetailActivity this$0, View it) {
        this$0.openProtocolPicker();
    }

    /**
     * Android calls focus listeners both when a field gains focus and when it loses it. These
     * handlers ignore hasFocus, so validation runs on every change; updateNameValidation reads
     * focus from the field itself.
     */
    private static final void onNameFocusChange(PortForwardDetailActivity this$0, View v, boolean hasFocus) {
        this$0.updateNameValidation();
    }

    private static final void onWanIpFocusChange(PortForwardDetailActivity this$0, View v, boolean hasFocus) {
        this$0.validateWanAndLocalIp();
    }

    private static final void onWanPortFromFocusChange(PortForwardDetailActivity this$0, View v, boolean hasFocus) {
        this$0.validateWanPortFrom();
    }

    private static final void onWanPortToFocusChange(PortForwardDetailActivity this$0, View v, boolean hasFocus) {
        this$0.validateWanPortTo();
    }

    private static final void onLocalIpFocusChange(PortForwardDetailActivity this$0, View v, boolean hasFocus) {
        this$0.validateWanAndLocalIp();
    }

    private static final void onLocalPortFromFocusChange(PortForwardDetailActivity this$0, View v, boolean hasFocus) {
        this$0.validateLocalPortFrom();
    }

    private static final void onLocalPortToFocusChange(PortForwardDetailActivity this$0, View v, boolean hasFocus) {
        this$0.validateLocalPortTo();
    }

    /**
     * Opens the protocol popup and passes the current protocol key under
     * "extraPortFwdProtocolType". Request code 22 must match the check in onActivityResult, so the
     * two must change together.
     */
    private final void openProtocolPicker() {
        Intent intent = new Intent(this, PortForwardProtocolTypePopupActivity.class);
        String protocolLabel = this.protocolTypeTextView.getText().toString().trim();
        intent.putExtra("extraPortFwdProtocolType", ResourceLabelMap.INSTANCE.findKeyByLabel(protocolLabel));
        this.startActivityForResult(intent, 22);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, a different request code or missing data keeps the
        // current protocol.
        if (Activity.RESULT_OK == resultCode && requestCode == 22 && data != null) {
            // The popup returns a key under the same extra name; a null key leaves the protocol
            // unchanged.
            String protocol = data.getStringExtra("extraPortFwdProtocolType");
            if (protocol == null) {
                return;
            }

            // The key is turned back into a display label; a key with no label shows trans0556.
            CharSequence newValue = ResourceLabelMap.INSTANCE.getLabel(protocol);
            this.protocolTypeTextView.setText(newValue == null ? this.getText(R.string.trans0556) : newValue);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listeners are attached before the intent extra is read and populateForm runs, so the
        // watchers see the populated text. The WAN IP field gets no text watcher because
        // updateSaveState does not use it.
        this.setContentView(R.layout.dalratra_activity_port_forward_detail);
        this.nameEditText = (EditText) this.findViewById(R.id.edit_text_name);
        this.wanIpDescriptionTextView = (TextView) this.findViewById(R.id.text_wan_ip_description);
        this.wanIpEditText = (EditText) this.findViewById(R.id.edit_text_wan_ip);
        this.invalidWanIpTextView = (TextView) this.findViewById(R.id.text_invalid_wan_ip);
        this.wanPortFromEditText = (EditText) this.findViewById(R.id.edit_text_wan_port_from);
        this.wanPortToEditText = (EditText) this.findViewById(R.id.edit_text_wan_port_to);
        this.localIpEditText = (EditText) this.findViewById(R.id.edit_text_local_ip);
        this.invalidLocalIpTextView = (TextView) this.findViewById(R.id.text_invalid_local_ip);
        this.localPortFromEditText = (EditText) this.findViewById(R.id.edit_text_local_port_from);
        this.localPortToEditText = (EditText) this.findViewById(R.id.edit_text_local_port_to);
        this.protocolTypeTextView = (TextView) this.findViewById(R.id.text_protocol_type);
        this.saveTextView = (TextView) this.findViewById(R.id.text_save);
        this.invalidWanPortTextView = (TextView) this.findViewById(R.id.text_invalid_wan_port);
        this.invalidLocalPortTextView = (TextView) this.findViewById(R.id.text_invalid_local_port);
        this.invalidNameTextView = (TextView) this.findViewById(R.id.text_invalid_name);

        this.saveTextView.setOnClickListener(view -> onSaveClick(this, view));
        this.findViewById(R.id.layout_protocol).setOnClickListener(view -> onProtocolClick(this, view));

        // Each watcher recomputes only the Save enabled state, once per text change; the other two
        // callbacks are empty.
        this.nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.wanPortFromEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.localIpEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.wanPortToEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.localPortFromEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.localPortToEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Focus changes drive the inline validators; see the static handlers above for which
        // validator each field runs.
        this.nameEditText.setOnFocusChangeListener((view, hasFocus) -> onNameFocusChange(this, view, hasFocus));
        this.wanIpEditText.setOnFocusChangeListener((view, hasFocus) -> onWanIpFocusChange(this, view, hasFocus));
        this.wanPortFromEditText.setOnFocusChangeListener((view, hasFocus) -> onWanPortFromFocusChange(this, view, hasFocus));
        this.wanPortToEditText.setOnFocusChangeListener((view, hasFocus) -> onWanPortToFocusChange(this, view, hasFocus));
        this.localIpEditText.setOnFocusChangeListener((view, hasFocus) -> onLocalIpFocusChange(this, view, hasFocus));
        this.localPortFromEditText.setOnFocusChangeListener((view, hasFocus) -> onLocalPortFromFocusChange(this, view, hasFocus));
        this.localPortToEditText.setOnFocusChangeListener((view, hasFocus) -> onLocalPortToFocusChange(this, view, hasFocus));

        if (this.getIntent() != null) {
            // A non-empty JSON extra puts the screen in edit mode. A missing or empty extra leaves
            // portForward null and the form blank for a new rule.
            String portForwardJson = this.getIntent().getStringExtra("extraPortForwardJson");
            if (!StringUtils.isEmpty(portForwardJson)) {
                this.portForward = GsonUtils.INSTANCE.gson().fromJson(portForwardJson, PortForward.class);
            }
        }

        if (this.portForward != null) {
            this.populateForm();
        }

        // The description joins two strings with a single space.
        this.wanIpDescriptionTextView.setText(this.getText(R.string.trans0425) + " " + this.getText(R.string.trans0411));
        // Focusing the name field fires its focus listener, which hides any name error.
        this.nameEditText.requestFocus();
        // Needed in add mode, where no setText has fired the watchers, so that Save starts
        // disabled while the fields are empty.
        this.updateSaveState();
    }

    // Saving is enabled only when every required field has a value
    private void updateSaveState() {
        // Values are only checked for emptiness, and the WAN IP is not among the fields checked.
        // Format, range and span errors are caught by validateForm when Save is tapped.
        String name = this.nameEditText.getText().toString().trim();
        String fromPort = this.wanPortFromEditText.getText().toString().trim();
        String toPort = this.wanPortToEditText.getText().toString().trim();
        String localIp = this.localIpEditText.getText().toString().trim();
        String localPortFrom = this.localPortFromEditText.getText().toString().trim();
        String localPortTo = this.localPortToEditText.getText().toString().trim();

        boolean enabled = !(StringUtils.isEmpty(name) || StringUtils.isEmpty(fromPort) || StringUtils.isEmpty(toPort) || StringUtils.isEmpty(localIp) || StringUtils.isEmpty(localPortFrom) || StringUtils.isEmpty(localPortTo));
        this.saveTextView.setEnabled(enabled);
    }

    @Override
    protected void onStop() {
        // Cancels any pending add or update request when the screen stops. With Volley, a
        // cancelled request does not deliver its response, so onSuccess will not finish the
        // activity later. Clearing the fields here lets a later save send a fresh request.
        super.onStop();
        Request<?> call = this.addCall;
        if (call != null) {
            call.cancel();
            this.addCall = null;
        }

        call = this.updateCall;
        if (call != null) {
            call.cancel();
            this.updateCall = null;
        }
    }

}
