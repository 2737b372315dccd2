/*
 * Edits a guest Wi-Fi network. It reads a GuestWifi from the launching intent's JSON extra, fills
 * the name, password, encryption label, duration label and dual-band switch from its 2.4G band,
 * and keeps the Done button enabled only while the inputs allow saving. Duration and encryption
 * are chosen in two picker activities, and onActivityResult writes their results back into the
 * displayed labels. On Done, confirmSave checks the name and password and asks for confirmation;
 * buildUpdateJson then maps the displayed labels back to keys and values, and submitUpdate sends
 * them. The request field marks an update in flight, so a second submit sends nothing and onStop
 * can cancel the call when the activity finishes.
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

import com.android.volley.Request;

import com.laki.wifi.R;
import com.dalratra.dalratra.config.ResourceLabelMap;
import com.dalratra.dalratra.listener.FocusHighlighter;
import com.dalratra.dalratra.listener.RegexTextWatcher;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.Bands;
import com.dalratra.dalratra.model.response.GuestWifi;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.view.CenterPopupDialog;
import com.dalratra.dalratra.view.SlideSwitch;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SlideSwitch.SlideListener so the dual-band switch's open and close callbacks can hide
 * or show the per-band rows.
 */
public final class GuestWifiSettingsActivity extends TitleBarActivity implements SlideSwitch.SlideListener {

    /**
     * The two request codes tell onActivityResult which picker returned, so they must differ from
     * each other.
     */
    private static final int REQUEST_DURATION_PICKER = 25;
    private static final int REQUEST_PROTOCOL_PICKER = 26;

    private EditText wifiNameEditText;
    private ViewGroup passwordLayout;
    private EditText passwordEditText;
    private ImageView eyeImageView;
    private TextView durationTextView;
    private TextView encryptTextView;
    private SlideSwitch doubleFrequencySwitch;
    private ViewGroup frequencyDetailLayout;
    private TextView lowFrequencyTextView;
    private TextView highFrequencyTextView;
    private TextView doneBtn;
    private View dividerNameView;
    private View passwordDividerView;

    /**
     * Parsed in onCreate from the "extraGuestWifiJson" extra and null when that extra is absent.
     * populateFields tolerates null, but buildUpdateJson asserts non-null.
     */
    private GuestWifi guestWifi;
    private String meshId;
    /**
     * The 2.4G SSID as loaded, or "Example Guest" when the band or its SSID is null;
     * populateFields uses it for the band labels when smart connect is off.
     */
    private String ssid;
    private String password;
    /**
     * Holds the encryption key as loaded (default "open"), not its display label; populateFields
     * uses it to decide whether the password rows are shown.
     */
    private String encrypt;
    private boolean doneEnabled;
    /**
     * Non-null while an update call is in flight. The listener's cleanup clears it, and onStop
     * clears it after cancelling.
     */
    private Request<?> request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_wifi_setting);

        wifiNameEditText = findViewById(R.id.text_wifi_name);
        passwordLayout = findViewById(R.id.layout_password);
        eyeImageView = findViewById(R.id.image_eye);
        passwordEditText = findViewById(R.id.text_password);
        dividerNameView = findViewById(R.id.divider_encrypt);
        encryptTextView = findViewById(R.id.text_encrypt_name);
        durationTextView = findViewById(R.id.text_duration_name);
        doubleFrequencySwitch = findViewById(R.id.switch_double_frequency);
        frequencyDetailLayout = findViewById(R.id.layout_frequency_detail);
        lowFrequencyTextView = findViewById(R.id.text_low_frequency);
        highFrequencyTextView = findViewById(R.id.text_high_frequency);
        doneBtn = findViewById(R.id.button_done);
        passwordDividerView = findViewById(R.id.divider_password);

        // Every edit of the name refreshes the two band labels with the trimmed name and
        // re-evaluates Done. The method reads the field itself rather than the CharSequence passed
        // in.
        wifiNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onWifiNameTextChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Password edits only re-evaluate Done. A RegexTextWatcher is attached to the same field
        // later, so each change runs both watchers.
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onPasswordTextChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Each lambda hands this to a static helper that null-checks it and then delegates to an
        // instance method.
        eyeImageView.setOnClickListener(view -> onEyeClick(this, view));
        doneBtn.setOnClickListener(view -> onDoneClick(this, view));
        findViewById(R.id.layout_duration).setOnClickListener(view -> onDurationClick(this, view));
        findViewById(R.id.layout_encrypt).setOnClickListener(view -> onEncryptClick(this, view));

        Intent intent = getIntent();
        String guestWifiJson = intent.getStringExtra("extraGuestWifiJson");
        // finish() only requests closing, so onCreate keeps running. guestWifi then stays null and
        // populateFields returns without filling anything.
        if (guestWifiJson == null) {
            finish();
        } else {
            guestWifi = GsonUtils.INSTANCE.gson().fromJson(guestWifiJson, GuestWifi.class);
        }

        // Starts with the password hidden and Done disabled. Because the watchers are already
        // registered, the setText calls in populateFields recompute Done, so this disabled state
        // lasts only when guestWifi is null.
        eyeImageView.setSelected(false);
        doneEnabled = false;
        doneBtn.setEnabled(false);

        meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();

        passwordEditText.addTextChangedListener(new RegexTextWatcher(passwordEditText));
        wifiNameEditText.setOnFocusChangeListener(new FocusHighlighter(dividerNameView));
        // A password input type can switch the field to another typeface, so the default is set
        // here and again after each visibility toggle.
        passwordEditText.setTypeface(Typeface.DEFAULT);
        // These placeholder labels show only the band name and a colon; updateFrequencyLabels
        // later replaces them with "band: name".
        lowFrequencyTextView.setText(getString(R.string.trans0255) + ":");
        highFrequencyTextView.setText(getString(R.string.trans0256) + ":");
        doubleFrequencySwitch.setSlideListener(this);

        // Must run last, after every watcher and listener is attached, because its setText calls
        // rely on the watchers to refresh the labels and the Done state.
        populateFields();
    }

    private static final void onEyeClick(GuestWifiSettingsActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.togglePasswordVisibility();
    }

    private static final void onDoneClick(GuestWifiSettingsActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.confirmSave();
    }

    private static final void onDurationClick(GuestWifiSettingsActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.openDurationPicker();
    }

    private static final void onEncryptClick(GuestWifiSettingsActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.openEncryptPicker();
    }

    private void onPasswordTextChanged() {
        updateDoneButton();
    }

    /**
     * Example of the trim loop: "  Home  " has endIndex 7. The front scan moves startIndex to 2 at
     * 'H', and the back scan moves endIndex down to 5 at 'e', so subSequence(2, 6) gives "Home".
     * An all-blank name pushes startIndex past endIndex, which yields "".
     */
    private void onWifiNameTextChanged() {
        String nameText = wifiNameEditText.getText().toString();
        int startIndex = 0;
        int endIndex = nameText.length() - 1;
        boolean startFound = false;

        // Trim characters <= ' ' from both ends
        while (startIndex <= endIndex) {
            // startFound switches which end is inspected: the front until a non-blank character is
            // found, then the back.
            boolean isWhitespace = Intrinsics.compare(nameText.charAt(startFound ? endIndex : startIndex), ' ') <= 0;
            if (!startFound) {
                if (isWhitespace) {
                    startIndex++;
                } else {
                    startFound = true;
                }
            } else {
                if (!isWhitespace) {
                    break;
                }
                endIndex--;
            }
        }

        String trimmedName = nameText.subSequence(startIndex, endIndex + 1).toString();
        updateFrequencyLabels(trimmedName);
        updateDoneButton();
    }

    /**
     * Done is enabled when StringUtils.isEmpty is false for the trimmed name and, unless the trimmed encryption
     * label equals trans0554 ignoring case, also false for the untrimmed password.
     */
    private void updateDoneButton() {
        // The trimmed encryption label, not a key, decides whether a password is required. So the
        // label set by populateFields or onActivityResult has to be in place before this runs to
        // give the right result.
        String encryptText = encryptTextView.getText().toString();
        int startIndex = 0;
        int endIndex = encryptText.length() - 1;
        boolean startFound = false;

        // Trim characters <= ' ' from both ends
        while (startIndex <= endIndex) {
            boolean isWhitespace = Intrinsics.compare(encryptText.charAt(startFound ? endIndex : startIndex), ' ') <= 0;
            if (!startFound) {
                if (isWhitespace) {
                    startIndex++;
                } else {
                    startFound = true;
                }
            } else {
                if (!isWhitespace) {
                    break;
                }
                endIndex--;
            }
        }

        String encryptName = encryptText.subSequence(startIndex, endIndex + 1).toString();
        boolean nameEnabled;
        
        // Labels other than trans0554 need both a non-empty trimmed name and a non-empty password.
        // For example, name " a " with password "" gives false, while a password of only spaces
        // counts as filled.
        if (!StringsKt.equals(encryptName, getString(R.string.trans0554), true)) {
            String nameText = wifiNameEditText.getText().toString();
            int nameStart = 0;
            int nameEnd = nameText.length() - 1;
            boolean nameStartFound = false;

            while (nameStart <= nameEnd) {
                boolean isWhitespace = Intrinsics.compare(nameText.charAt(nameStartFound ? nameEnd : nameStart), ' ') <= 0;
                if (!nameStartFound) {
                    if (isWhitespace) {
                        nameStart++;
                    } else {
                        nameStartFound = true;
                    }
                } else {
                    if (!isWhitespace) {
                        break;
                    }
                    nameEnd--;
                }
            }

            if (StringUtils.isEmpty(nameText.subSequence(nameStart, nameEnd + 1).toString())) {
                nameEnabled = false;
            } else {
                String password = passwordEditText.getText().toString();
                nameEnabled = !StringUtils.isEmpty(password);
            }
        } else {
            // Label equal to trans0554: only the trimmed name matters, so a blank password does
            // not block Done.
            String nameText = wifiNameEditText.getText().toString();
            int nameStart = 0;
            int nameEnd = nameText.length() - 1;
            boolean nameStartFound = false;

            while (nameStart <= nameEnd) {
                boolean isWhitespace = Intrinsics.compare(nameText.charAt(nameStartFound ? nameEnd : nameStart), ' ') <= 0;
                if (!nameStartFound) {
                    if (isWhitespace) {
                        nameStart++;
                    } else {
                        nameStartFound = true;
                    }
                } else {
                    if (!isWhitespace) {
                        break;
                    }
                    nameEnd--;
                }
            }

            nameEnabled = !StringUtils.isEmpty(nameText.subSequence(nameStart, nameEnd + 1).toString());
        }

        // doneEnabled mirrors the button state.
        doneEnabled = nameEnabled;
        doneBtn.setEnabled(nameEnabled);
    }

    /**
     * Fills every view from guestWifi, always reading the 2.4G band for the name, encryption and
     * password. It returns at once when guestWifi is null.
     */
    private void populateFields() {
        GuestWifi guest = guestWifi;
        if (guest == null) {
            return;
        }

        // Fallback used when the bands object or its 2.4G SSID is null.
        String defaultSsid = "Example Guest";
        String resolvedSsid = defaultSsid;
        
        Bands bands = guest.getBands();
        if (bands != null) {
            String ssidStr = bands.getBand2G().getSsid();
            if (ssidStr != null) {
                resolvedSsid = ssidStr;
            }
        }
        ssid = resolvedSsid;

        // This setText fires the name watcher, which updates the band labels and Done before the
        // rest of the fields are filled.
        wifiNameEditText.setText(resolvedSsid);
        EditText nameEditText = wifiNameEditText;
        String currentText = resolvedSsid;
        // The selection is the trimmed length, counted from the start of the untrimmed text. For
        // "Guest " the trimmed length is 5, so the cursor sits just before the trailing space.
        int lastIndex = currentText.length() - 1;
        int startIdx = 0;
        boolean startFound = false;
        
        // Place the cursor after the trimmed name
        while (startIdx <= lastIndex) {
            boolean isWhitespace = Intrinsics.compare(currentText.charAt(startFound ? lastIndex : startIdx), ' ') <= 0;
            if (!startFound) {
                if (isWhitespace) {
                    startIdx++;
                } else {
                    startFound = true;
                }
            } else {
                if (!isWhitespace) {
                    break;
                }
                lastIndex--;
            }
        }

        int length = currentText.subSequence(startIdx, lastIndex + 1).toString().length();
        nameEditText.setSelection(length);

        String defaultEncrypt = "open";
        String resolvedEncrypt = defaultEncrypt;
        
        Bands bands2 = guest.getBands();
        if (bands2 != null) {
            String encryptStr = bands2.getBand2G().getEncrypt();
            if (encryptStr != null) {
                resolvedEncrypt = encryptStr;
            }
        }
        encrypt = resolvedEncrypt;

        TextView encryptView = encryptTextView;
        // Key-to-label lookup. When no label maps to the key, the trans0556 text is shown instead.
        CharSequence label = ResourceLabelMap.INSTANCE.getLabel(resolvedEncrypt);
        CharSequence displayText;
        if (label == null) {
            displayText = getText(R.string.trans0556);
        } else {
            displayText = label;
        }
        encryptView.setText(displayText);

        // values and limitLabels are read as parallel arrays: the index of the stored duration in
        // values picks the label at the same index. limitLabels must therefore have at least as
        // many entries as values.
        String[] values = NetworkUtils2.INSTANCE.getDurationValues();
        String[] limitLabels = NetworkUtils2.INSTANCE.getLimitLabels(this);
        int valueIndex = 0;
        int lastValueIdx = values.length - 1;
        
        if (lastValueIdx >= 0) {
            int idx = 0;
            while (true) {
                int currentIndex = idx++;
                // The duration is turned into a String because values holds strings. If no entry
                // matches, or values is empty, valueIndex stays 0 and the first label is shown.
                if (Intrinsics.areEqual(values[currentIndex], String.valueOf(guestWifi.getDuration()))) {
                    valueIndex = currentIndex;
                    break;
                }
                if (idx > lastValueIdx) {
                    break;
                }
            }
        }

        durationTextView.setText(limitLabels[valueIndex]);
        String currentEncrypt = encrypt;
        Intrinsics.checkNotNull(currentEncrypt);
        // The "open" key, compared ignoring case, hides the password row and its divider; any
        // other key shows them.
        if (StringsKt.equals("open", currentEncrypt, true)) {
            passwordLayout.setVisibility(View.GONE);
            passwordDividerView.setVisibility(View.GONE);
        } else {
            passwordLayout.setVisibility(View.VISIBLE);
            passwordDividerView.setVisibility(View.VISIBLE);
        }

        String defaultPassword = "";
        String resolvedPassword = defaultPassword;
        
        Bands bands3 = guest.getBands();
        if (bands3 != null) {
            String passwordStr = bands3.getBand2G().getPassword();
            if (passwordStr != null) {
                resolvedPassword = passwordStr;
            }
        }
        password = resolvedPassword;

        // This setText fires both password watchers, so Done is recomputed once the encryption
        // label has been set above.
        passwordEditText.setText(resolvedPassword);
        EditText passwordText = passwordEditText;
        int textLength = passwordEditText.getText().toString().length();
        passwordText.setSelection(textLength);

        // Smart connect on turns the switch on and hides the per-band rows. Off shows the rows and
        // labels them from the loaded SSID, with "-5G" added for the high band.
        boolean isSmartConnect = guestWifi.isSmartConnect();
        if (isSmartConnect) {
            frequencyDetailLayout.setVisibility(View.GONE);
            doubleFrequencySwitch.setState(true);
        } else {
            frequencyDetailLayout.setVisibility(View.VISIBLE);
            doubleFrequencySwitch.setState(false);
            
            String currentSsid = ssid;
            String ssidToUse = currentSsid != null ? currentSsid : defaultPassword;
            updateFrequencyLabels(ssidToUse);
        }
    }

    /**
     * Builds the update body from what the views show now; only id comes from guestWifi. The shape
     * is mesh_id (optional), id, enabled true, duration, smart_connect, and bands holding "2.4G"
     * and "5G" objects with ssid, encrypt and, for non-open keys, password. On a JSONException the
     * trace is printed and whatever was put so far is returned.
     */
    private final String buildUpdateJson() {
        JSONObject root = new JSONObject();
        String meshIdValue = UtilsManager.Companion.getInstance(this).getShownMeshId();
        
        try {
            // mesh_id is added only when StringsKt.isBlank is false for the value.
            if (!StringsKt.isBlank(meshIdValue)) {
                root.put("mesh_id", meshIdValue);
            }

            GuestWifi guest = guestWifi;
            // Fails with a NullPointerException when guestWifi was never parsed.
            Intrinsics.checkNotNull(guest);
            root.put("id", guest.getId());
            root.put("enabled", true);

            NetworkUtils2 utils = NetworkUtils2.INSTANCE;
            String[] limitLabels = utils.getLimitLabels(this);
            String durationDisplay = durationTextView.getText().toString();
            String trimmedDuration = durationDisplay;
            int startIdx = 0;
            int lastIdx = trimmedDuration.length() - 1;
            boolean durationStartFound = false;
            
            while (startIdx <= lastIdx) {
                boolean isWhitespace = Intrinsics.compare(trimmedDuration.charAt(durationStartFound ? lastIdx : startIdx), ' ') <= 0;
                if (!durationStartFound) {
                    if (isWhitespace) {
                        startIdx++;
                    } else {
                        durationStartFound = true;
                    }
                } else {
                    if (!isWhitespace) {
                        break;
                    }
                    lastIdx--;
                }
            }
            
            String cleanDuration = trimmedDuration.subSequence(startIdx, lastIdx + 1).toString();
            String[] values = utils.getDurationValues();
            int labelIndex = 0;
            int labelCount = limitLabels.length - 1;
            
            // Map the displayed label back to its duration value
            if (labelCount >= 0) {
                int idx = 0;
                while (true) {
                    int currentIdx = idx++;
                    if (Intrinsics.areEqual(limitLabels[currentIdx], cleanDuration)) {
                        labelIndex = currentIdx;
                        break;
                    }
                    if (idx > labelCount) {
                        break;
                    }
                }
            }
            
            // A non-numeric entry would throw NumberFormatException, which the JSONException
            // handler does not catch.
            int duration = Integer.parseInt(values[labelIndex]);
            root.put("duration", duration);
            
            boolean smartConnectState = doubleFrequencySwitch.getState();
            root.put("smart_connect", smartConnectState);

            JSONObject bands = new JSONObject();
            JSONObject band2G = new JSONObject();
            JSONObject band5G = new JSONObject();

            String encryptDisplay = encryptTextView.getText().toString();
            String trimmedEncrypt = encryptDisplay;
            int encryptStartIdx = 0;
            int encryptLastIdx = trimmedEncrypt.length() - 1;
            boolean encryptStartFound = false;
            
            while (encryptStartIdx <= encryptLastIdx) {
                boolean isWhitespace = Intrinsics.compare(trimmedEncrypt.charAt(encryptStartFound ? encryptLastIdx : encryptStartIdx), ' ') <= 0;
                if (!encryptStartFound) {
                    if (isWhitespace) {
                        encryptStartIdx++;
                    } else {
                        encryptStartFound = true;
                    }
                } else {
                    if (!isWhitespace) {
                        break;
                    }
                    encryptLastIdx--;
                }
            }
            
            String cleanEncrypt = trimmedEncrypt.subSequence(encryptStartIdx, encryptLastIdx + 1).toString();
            ResourceLabelMap labelMap = ResourceLabelMap.INSTANCE;
            // Turns the displayed label back into its key. A null result makes JSONObject.put
            // remove "encrypt", and because null does not equal "open", both passwords are then
            // added.
            String encryptKey = labelMap.findKeyByLabel(cleanEncrypt);
            
            String nameDisplay = wifiNameEditText.getText().toString();
            // The name is sent untrimmed, even though Done and the band labels use the trimmed
            // form.
            band2G.put("ssid", nameDisplay);
            band2G.put("encrypt", encryptKey);
            
            String ssid5GValue;
            boolean smartConnect = doubleFrequencySwitch.getState();
            // With smart connect both bands share one SSID. Otherwise the 5G SSID is the name plus
            // "-5G", so "Home" becomes "Home-5G", matching the high-frequency label.
            if (smartConnect) {
                ssid5GValue = wifiNameEditText.getText().toString();
            } else {
                String baseName = wifiNameEditText.getText().toString();
                StringBuilder builder = new StringBuilder();
                String baseNameBuilder = builder.append(baseName).append("-5G").toString();
                ssid5GValue = baseNameBuilder;
            }
            
            band5G.put("ssid", ssid5GValue);
            band5G.put("encrypt", encryptKey);
            
            // This is an exact, case-sensitive match against "open", unlike the ignore-case checks
            // used for the password rows.
            boolean isOpen = Intrinsics.areEqual("open", encryptKey);
            if (!isOpen) {
                String passwordValue = passwordEditText.getText().toString();
                band2G.put("password", passwordValue);
                String passwordValue5G = passwordEditText.getText().toString();
                band5G.put("password", passwordValue5G);
            }
            
            bands.put("2.4G", band2G);
            bands.put("5G", band5G);
            root.put("bands", bands);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        String finalJson = root.toString();
        Intrinsics.checkNotNullExpressionValue(finalJson, "obj.toString()");
        return finalJson;
    }

    /**
     * Validates the name, then the password unless the label equals trans0554 ignoring case, and
     * only then asks for confirmation. Any validation message is shown as a toast and stops the
     * save.
     */
    private final void confirmSave() {
        NetworkUtils2 utils = NetworkUtils2.INSTANCE;
        String deviceNameError = utils.getDeviceNameError(this, wifiNameEditText.getText().toString());
        String errorMsg = deviceNameError;
        // The name message is shown and the save stops when StringsKt.isBlank is false for it.
        if (!StringsKt.isBlank(errorMsg)) {
            showToast(errorMsg);
            return;
        }

        String encryptValue = encryptTextView.getText().toString();
        String trimmedEncrypt = encryptValue;
        int startIdx = 0;
        int lastIdx = trimmedEncrypt.length() - 1;
        boolean startFound = false;
        
        while (startIdx <= lastIdx) {
            boolean isWhitespace = Intrinsics.compare(trimmedEncrypt.charAt(startFound ? lastIdx : startIdx), ' ') <= 0;
            if (!startFound) {
                if (isWhitespace) {
                    startIdx++;
                } else {
                    startFound = true;
                }
            } else {
                if (!isWhitespace) {
                    break;
                }
                lastIdx--;
            }
        }
        
        String encryptLabel = trimmedEncrypt.subSequence(startIdx, lastIdx + 1).toString();
        boolean isOpen = StringsKt.equals(encryptLabel, getString(R.string.trans0554), true);
        if (!isOpen) {
            // The last argument is the default value, false
            String passwordError = utils.getWifiPasswordError(this,
                    passwordEditText.getText().toString(), false);
            String errorMessage = passwordError;
            if (!StringUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
                return;
            }
        }

        // Nothing is sent here; the update starts only from the positive-click listener attached
        // below.
        CenterPopupDialog dialog = new CenterPopupDialog(this, null, Integer.valueOf(R.drawable.img_warning), null,
                getString(R.string.trans0229), getString(R.string.trans0024),
                getString(R.string.trans0025), false);
        dialog.setPositiveClickListener(v -> onConfirmDialogClick(dialog, this, v));
        dialog.show();
    }

    /**
     * Closes the dialog before submitting, so the loading popup from submitUpdate is not shown
     * under it.
     */
    private static final void onConfirmDialogClick(CenterPopupDialog dialog, GuestWifiSettingsActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(dialog, "$dialog");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        dialog.dismiss();
        this$0.submitUpdate();
    }

    /**
     * The eye's selected state mirrors visibility: selected means plain text, unselected means
     * masked.
     */
    private void togglePasswordVisibility() {
        boolean currentlySelected = eyeImageView.isSelected();
        if (currentlySelected) {
            eyeImageView.setSelected(false);
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            eyeImageView.setSelected(true);
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        
        passwordEditText.setTypeface(Typeface.DEFAULT);
        
        // setSelection throws when the index is out of range, so a failure here is logged instead
        // of crashing the toggle.
        try {
            EditText passwordText = passwordEditText;
            int textLength = passwordEditText.getText().toString().length();
            passwordText.setSelection(textLength);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Passes the trimmed duration label as the current choice. The picker's result is also a
     * label, which onActivityResult shows directly and buildUpdateJson later maps back to a value.
     */
    private void openDurationPicker() {
        Intent intent = new Intent(this, GuestWifiDurationActivity.class);
        String durationText = durationTextView.getText().toString();
        int startIdx = 0;
        int lastIdx = durationText.length() - 1;
        boolean startFound = false;

        while (startIdx <= lastIdx) {
            boolean isWhitespace = Intrinsics.compare(durationText.charAt(startFound ? lastIdx : startIdx), ' ') <= 0;
            if (!startFound) {
                if (isWhitespace) {
                    startIdx++;
                } else {
                    startFound = true;
                }
            } else {
                if (!isWhitespace) {
                    break;
                }
                lastIdx--;
            }
        }

        String intentDuration = durationText.subSequence(startIdx, lastIdx + 1).toString();
        intent.putExtra("extraSelectedGuestWifiDuration", intentDuration);
        startActivityForResult(intent, REQUEST_DURATION_PICKER);
    }

    private void openEncryptPicker() {
        Intent intent = new Intent(this, WifiProtocolPopupActivity.class);
        String currentEncryptText = encryptTextView.getText().toString();
        String trimmedEncrypt = currentEncryptText;
        int startIdx = 0;
        int lastIdx = trimmedEncrypt.length() - 1;
        boolean startFound = false;
        
        while (startIdx <= lastIdx) {
            boolean isWhitespace = Intrinsics.compare(trimmedEncrypt.charAt(startFound ? lastIdx : startIdx), ' ') <= 0;
            if (!startFound) {
                if (isWhitespace) {
                    startIdx++;
                } else {
                    startFound = true;
                }
            } else {
                if (!isWhitespace) {
                    break;
                }
                lastIdx--;
            }
        }
        
        String cleanEncrypt = trimmedEncrypt.subSequence(startIdx, lastIdx + 1).toString();
        // When StringUtils.isEmpty is false for the label, its key is passed as the current choice, or "open" if
        // no key maps to it.
        if (!StringUtils.isEmpty(cleanEncrypt)) {
            String encryptKey = ResourceLabelMap.INSTANCE.findKeyByLabel(cleanEncrypt);
            if (encryptKey == null) {
                encryptKey = "open";
            }
            intent.putExtra("extraGuestWifiProtocol", encryptKey);
        }
        startActivityForResult(intent, REQUEST_PROTOCOL_PICKER);
    }

    /**
     * For prefix "Home" the labels become the trans0255 text plus ": Home" and the trans0256 text
     * plus ": Home-5G". The name watcher and populateFields both call this.
     */
    private void updateFrequencyLabels(String prefix) {
        String lowFreq = getString(R.string.trans0255);
        String lowLabel = lowFreq + ": " + prefix;
        
        String highFreq = getString(R.string.trans0256);
        String nameStr = prefix + "-5G";
        String highLabel = highFreq + ": " + nameStr;
        
        lowFrequencyTextView.setText(lowLabel);
        highFrequencyTextView.setText(highLabel);
    }

    /**
     * Shows the loading popup, then sends the update only when no request is already in flight.
     */
    private void submitUpdate() {
        showLoadingPopup(dividerNameView);
        if (request != null) {
            return;
        }

        String updateJson = buildUpdateJson();
        Server server = Server.Companion.getInstance();
        DefaultAuthVolleyListener listener = new DefaultAuthVolleyListener<String>(this, false) {
            @Override
            public void onSuccess(String response) {
                Intrinsics.checkNotNullParameter(response, "response");
                Intent intent = new Intent(GuestWifiSettingsActivity.this, RebootCountDownPopupActivity.class);
                UtilsManager instance = UtilsManager.Companion.getInstance(GuestWifiSettingsActivity.this);
                String gatewayId = instance.getGatewayId();
                intent.putExtra("extraRouterSn", gatewayId);
                GuestWifiSettingsActivity.this.startActivity(intent);
                GuestWifiSettingsActivity.this.finish();
            }

            @Override
            public void cleanup() {
                super.cleanup();
                request = null;
                dismissPopup();
            }
        };

        // Storing the returned request marks the call as in flight and lets onStop cancel it.
        request = (BaseRequest) server.meshGuestWifiUpdate(updateJson, listener);
    }

    @Override
    public void open(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        int id = view.getId();
        if (id == R.id.switch_double_frequency) {
            frequencyDetailLayout.setVisibility(View.GONE);
            updateDoneButton();
        }
    }

    @Override
    public void close(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        int id = view.getId();
        if (id == R.id.switch_double_frequency) {
            frequencyDetailLayout.setVisibility(View.VISIBLE);
            updateDoneButton();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the fields as they were.
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode != REQUEST_DURATION_PICKER) {
                if (requestCode == REQUEST_PROTOCOL_PICKER) {
                    String selectedProtocol = data == null ? null : data.getStringExtra("extraGuestWifiProtocol");
                    if (selectedProtocol != null) {
                        // The extra is read a second time; the null check above guarantees it is
                        // present.
                        String encryptKey = data.getStringExtra("extraGuestWifiProtocol");
                        Intrinsics.checkNotNull(encryptKey);
                        String label = encryptKey;
                        ResourceLabelMap labelMap = ResourceLabelMap.INSTANCE;
                        CharSequence labelText = labelMap.getLabel(label);
                        encryptTextView.setText(labelText);
                        
                        boolean isOpen = StringsKt.equals("open", encryptKey, true);
                        if (isOpen) {
                            passwordLayout.setVisibility(View.GONE);
                            passwordDividerView.setVisibility(View.GONE);
                        } else {
                            passwordLayout.setVisibility(View.VISIBLE);
                            passwordDividerView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Runs for every OK protocol result, because the new label may change whether
                    // a password is required.
                    updateDoneButton();
                }
            } else {
                String selectedDuration = data == null ? null : data.getStringExtra("extraSelectedGuestWifiDuration");
                if (selectedDuration != null) {
                    String durationValue = data.getStringExtra("extraSelectedGuestWifiDuration");
                    durationTextView.setText(durationValue);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The request is cancelled only when the activity is finishing. Stopping because a picker
        // opened on top keeps an in-flight update alive.
        if (isFinishing()) {
            Request<?> pendingRequest = request;
            if (pendingRequest != null) {
                Intrinsics.checkNotNull(pendingRequest);
                pendingRequest.cancel();
                request = null;
            }
        }
    }
}
