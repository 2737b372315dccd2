/*
 * Edits one reserved-IP entry (name, MAC and IP) for the shown mesh and sends it to the server as
 * an add or an update. onCreate wires focus listeners that check a field when it loses focus, and
 * text watchers that enable the save control only while all three trimmed fields are non-empty; it
 * can also prefill the fields from a Gson-serialized RSVDIP extra. A device picked in
 * JoinedDeviceListActivity under request code 23 overwrites all three fields. onSave runs the full
 * validation chain, then calls submitUpdate or addRsvdIp depending on whether an entry was passed
 * in; both post buildRsvdIpJson and finish on success, while onStop cancels any pending request.
 */
package com.dalratra.dalratra.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.android.volley.Request
import com.laki.wifi.R
import com.dalratra.dalratra.listener.MacAddressWatcher
import com.dalratra.dalratra.listener.RegexTextWatcher
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.RSVDIP
import com.dalratra.dalratra.model.response.DevicesResponse
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.util.NetworkUtils2
import org.apache.commons.lang3.StringUtils
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class MacIpDetailActivity : TitleBarActivity() {
    /**
     * Pending update call; while non-null, submitUpdate returns early, cleanup resets it and
     * onStop cancels it.
     */
    private var updateRequest: Request<*>? = null
    /**
     * Pending add call, guarded, reset and cancelled the same way as updateRequest.
     */
    private var addRequest: Request<*>? = null
    /**
     * Entry being edited, decoded from the launching intent; null selects the add path in onSave,
     * and its id is copied into the JSON that is sent.
     */
    private var rsvdIp: RSVDIP? = null

    private lateinit var nameEditText: EditText
    private lateinit var invalidNameTextView: TextView
    private lateinit var macEditText: EditText
    private lateinit var invalidMacTextView: TextView
    private lateinit var ipEditText: EditText
    private lateinit var invalidIpTextView: TextView
    private lateinit var saveTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dalratra_activity_mac_ip_detail)

        nameEditText = findViewById(R.id.edit_text_name)
        invalidNameTextView = findViewById(R.id.text_invalid_name)
        macEditText = findViewById(R.id.edit_text_mac)
        invalidMacTextView = findViewById(R.id.text_invalid_mac)
        ipEditText = findViewById(R.id.edit_text_ip)
        invalidIpTextView = findViewById(R.id.text_invalid_ip)
        saveTextView = findViewById(R.id.text_save_rsvdip)

        // Each listener fires on both gaining and losing focus; the update methods clear the
        // warning on gain and run the full check on loss.
        nameEditText.onFocusChangeListener = View.OnFocusChangeListener { _, _ -> updateNameValidation() }
        macEditText.onFocusChangeListener = View.OnFocusChangeListener { _, _ -> updateMacValidation() }
        ipEditText.onFocusChangeListener = View.OnFocusChangeListener { _, _ -> updateIpValidation() }

        // These three watchers are registered before the prefill below, so the setText calls for
        // an existing entry also run updateSaveButton and enable the button.
        ipEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                /// unused
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateSaveButton()
            }

            override fun afterTextChanged(s: Editable) {
                /// unused
            }
        })
        macEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                /// unused
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateSaveButton()
            }

            override fun afterTextChanged(s: Editable) {
                /// unused
            }
        })
        nameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                /// unused
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateSaveButton()
            }

            override fun afterTextChanged(s: Editable) {
                /// unused
            }
        })

        // text_save_rsvdip is the same view held in saveTextView, so its enabled state from
        // updateSaveButton gates these taps.
        findViewById<View>(R.id.layout_devices).setOnClickListener { view -> openDeviceSelector() }
        findViewById<View>(R.id.text_save_rsvdip).setOnClickListener { view -> onSave() }

        //Get the selected reserved IP entry if one was passed
        if (intent != null) {
            // The entry arrives as a Gson-serialized RSVDIP string. When StringUtils.isEmpty holds for it,
            // rsvdIp stays null and saving adds a new entry.
            val selectedRsvdIpStr = intent.getStringExtra("extraSelectedReleaseTime")
            if (!StringUtils.isEmpty(selectedRsvdIpStr))
                rsvdIp = GsonUtils.INSTANCE.gson().fromJson(selectedRsvdIpStr, RSVDIP::class.java)
        }

        if (rsvdIp != null) {
            nameEditText.setText(rsvdIp!!.getName())
            // A null MAC is formatted as an empty string instead of being passed through, so the
            // field is left empty.
            macEditText.setText(NetworkUtils2.formatMacAddress(rsvdIp!!.getMac() ?: ""))
            ipEditText.setText(rsvdIp!!.getIp())
        }

        // These formatting watchers are added after the prefill, so the prefilled text is not
        // passed through them, only later edits; the pattern matches any character that is not a
        // digit or a dot.
        macEditText.addTextChangedListener(MacAddressWatcher(macEditText))
        ipEditText.addTextChangedListener(RegexTextWatcher(ipEditText, "[^0-9.]"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 23 is the code openDeviceSelector starts the picker with, so only picker results are
        // handled; a cancelled pick or a result without data leaves the fields as they were.
        if (RESULT_OK == resultCode && requestCode == 23 && data != null) {
            val device = data.getParcelableExtra<DevicesResponse>("extraDevice")
            if (device != null) {
                nameEditText.setText(device.name)
                macEditText.setText(NetworkUtils2.formatMacAddress(device.mac ?: ""))
                ipEditText.setText(device.ip)
                // Only the IP and MAC warnings are cleared here; the name field keeps whatever
                // warning state it had.
                invalidIpTextView.visibility = View.GONE
                ipEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title))
                invalidMacTextView.visibility = View.GONE
                macEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title))
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen mid-save drops the call; nulling the fields lets a later save send
        // again.
        updateRequest?.cancel()
        updateRequest = null
        addRequest?.cancel()
        addRequest = null
    }

    private fun updateSaveButton() {
        // The button depends only on StringUtils.isEmpty for each trimmed field. The format, multicast and name
        // checks run only on tap, through isInputValid.
        val hasName = !StringUtils.isEmpty(nameEditText.getText().toString().trim { it <= ' ' })
        val hasIp = !StringUtils.isEmpty(ipEditText.getText().toString().trim { it <= ' ' })
        val hasMac = !StringUtils.isEmpty(macEditText.getText().toString().trim { it <= ' ' })
        saveTextView.isEnabled = hasName and hasIp and hasMac
    }

    /**
     * Validate entered IP address.
     */
    private fun updateIpValidation() {
        // No focus means the listener fired on focus loss, so the check runs now and its result is
        // ignored.
        if (!ipEditText.hasFocus()) {
            isIpValid()
        } else {
            // clear invalid state until unfocused
            invalidIpTextView.visibility = View.GONE
            ipEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title))
        }
    }

    private fun isIpValid(): Boolean {
        var retValue: Boolean
        val ip = ipEditText.getText().toString().trim { it <= ' ' }
        // Both NetworkUtils2 checks must pass: a well-formed IPv4 string and the isValidStaticIp
        // check under the "staticInternetIp" key; the same result sets the warning and is returned
        // to isInputValid.
        if (NetworkUtils2.isValidIpv4(ip) && NetworkUtils2.isValidStaticIp(ip, "staticInternetIp")) {
            // set valid state
            invalidIpTextView.visibility = View.GONE
            ipEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title))
            retValue = true
        } else {
            // set invalid state
            invalidIpTextView.visibility = View.VISIBLE
            ipEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning))
            retValue = false
        }
        return retValue
    }

    /**
     * Validate entered MAC address.
     */
    private fun updateMacValidation() {
        if (!macEditText.hasFocus()) {
            isMacValid()
        } else {
            // clear invalid state until unfocused
            invalidMacTextView.visibility = View.GONE
            macEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title))
        }
    }

    /**
     * Validate entered MAC address.
     */
    private fun isMacValid(): Boolean {
        val macAddress = macEditText.getText().toString()
        val isValidMac = NetworkUtils2.formatMacAddressValid(macAddress.trim { it <= ' ' })
        // The multicast check gets the trimmed text split on colons, with trailing empty pieces
        // dropped; for example "AA:BB:" becomes ["AA","BB"].
        val isMulticast = NetworkUtils2.isMulticastMac(macEditText.getText().toString().trim { it <= ' ' }.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray())
        // A well-formed but multicast MAC still shows the warning: isValidMac true and isMulticast
        // true give the warning colour, a visible message and a false result.
        if (isValidMac) {
            // set valid state
            macEditText.setTextColor(if (isMulticast) ContextCompat.getColor(this, R.color.text_warning) else ContextCompat.getColor(this, R.color.text_title))
            invalidMacTextView.visibility = if (isMulticast) View.VISIBLE else View.GONE
        } else {
            // set invalid state
            macEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning))
            invalidMacTextView.visibility = View.VISIBLE
        }
        // True only when the MAC is well formed and not multicast.
        return if (!isValidMac || isMulticast) false else true
    }

    /**
     * Validate entered device name.
     */
    private fun updateNameValidation() {
        if (!nameEditText.hasFocus()) {
            isNameValid()
        } else {
            // clear invalid state until unfocused
            invalidNameTextView.visibility = View.GONE
            nameEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title))
        }
    }

    /**
     * Validate entered device name.
     */
    private fun isNameValid(): Boolean {
        // An empty name hides the warning but still returns false, so saving stops at this field
        // without a message.
        if (!StringUtils.isEmpty(nameEditText.getText().toString().trim { it <= ' ' })) {
            // getAliasError receives the trimmed name and 16; a non-empty result is shown as the
            // warning text, and an empty one counts as valid.
            val invalidNameDetail = NetworkUtils2.getAliasError(this, nameEditText.getText().toString().trim { it <= ' ' }, 16)
            if (!StringUtils.isEmpty(invalidNameDetail)) {
                // set invalid state
                invalidNameTextView.visibility = View.VISIBLE
                invalidNameTextView.text = invalidNameDetail
                nameEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning))
                return false
            } else {
                // set valid state
                nameEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title))
                invalidNameTextView.visibility = View.GONE
                return true
            }
        } else {
            invalidNameTextView.visibility = View.GONE
            nameEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title))
            return false
        }
    }

    /**
     * Open Joined Device List activity to choose existing device
     */
    private fun openDeviceSelector() {
        val addRsvdIPIntent = Intent(this, JoinedDeviceListActivity::class.java)
        // Only fields that pass the StringUtils.isEmpty check are passed on to the selector.
        if (!StringUtils.isEmpty(nameEditText.getText().toString().trim { it <= ' ' })) addRsvdIPIntent.putExtra("extraDeviceName", nameEditText.getText().toString().trim { it <= ' ' })
        if (!StringUtils.isEmpty(macEditText.getText().toString().trim { it <= ' ' })) addRsvdIPIntent.putExtra("extraMacAddress", macEditText.getText().toString().trim { it <= ' ' })
        if (!StringUtils.isEmpty(ipEditText.getText().toString().trim { it <= ' ' })) addRsvdIPIntent.putExtra("extraIpAddress", ipEditText.getText().toString().trim { it <= ' ' })
        // The pick comes back in onActivityResult, which matches on this same code 23.
        startActivityForResult(addRsvdIPIntent, 23)
    }

    /**
     * Save (update / add) staticIP on server.
     * Updates when an existing entry was passed in, otherwise adds a new one.
     */
    private fun onSave() {
        if (isInputValid()) {
            // The choice depends only on whether an entry arrived in the intent, not on whether
            // the fields changed.
            if (rsvdIp != null) submitUpdate()
            else addRsvdIp()
        }
    }

    /**
     * Validate Input
     *
     * @return isValid
     */
    private fun isInputValid(): Boolean {
        // The && chain stops at the first failure, so later fields are neither checked nor have
        // their warnings refreshed; for example, with a bad name and a bad IP, only the name
        // warning appears.
        return isNameValid() && isIpValid() && isMacValid()
    }

    /**
     * Update devices static ip
     */
    private fun submitUpdate() {
        // A non-null request means a save is in flight, so repeated taps are ignored until cleanup
        // runs.
        if (updateRequest != null) return

        // The loading popup is anchored on the save view; cleanup dismisses it and clears
        // updateRequest so another save can be sent.
        showLoadingPopup(saveTextView)
        updateRequest = Server.getInstance().meshRSVDIPUpdate(buildRsvdIpJson(), object : DefaultAuthVolleyListener<String>(this@MacIpDetailActivity, false) {
            override fun onSuccess(response: String) {
                // The activity closes without setting a result for its caller.
                finish()
            }

            override fun cleanup() {
                super.cleanup()
                updateRequest = null
                dismissPopup()
            }
        })
    }

    /**
     * Add devices static ip
     */
    private fun addRsvdIp() {
        // Same single-flight guard as submitUpdate, using addRequest.
        if (addRequest != null) return

        showLoadingPopup(saveTextView)
        addRequest = Server.getInstance().meshRSVDIPAdd(buildRsvdIpJson(), object : DefaultAuthVolleyListener<String>(this@MacIpDetailActivity, false) {
            override fun onSuccess(response: String) {
                val map = HashMap<String, String>()
                map.put("value", nameEditText.getText().toString())
                finish()
            }

            override fun cleanup() {
                super.cleanup()
                addRequest = null
                dismissPopup()
            }
        })
    }

    /***
     * @return The JSON attribute that defines the static ip entries.
     * never null.
     */
    private fun buildRsvdIpJson(): String {
        // The fields are read and trimmed again here, apart from the values validation saw.
        val name = nameEditText.getText().toString().trim { it <= ' ' }
        // Colons are stripped before sending; for example "AA:BB:CC:DD:EE:FF" becomes
        // "AABBCCDDEEFF".
        val mac = macEditText.getText().toString().trim { it <= ' ' }.replace(":".toRegex(), "")
        val ip = ipEditText.getText().toString().trim { it <= ' ' }
        var rsvdIP = RSVDIP()
        // The existing id is copied only on the edit path; on the add path the new RSVDIP keeps
        // its default id.
        if (rsvdIp != null) rsvdIP.setId(rsvdIp!!.getId())
        rsvdIP.setName(name)
        rsvdIP.setMac(mac)
        rsvdIP.setIp(ip)
        // mesh_id from UtilsManager's shown mesh is added as an extra key next to the
        // Gson-serialized RSVDIP fields.
        val meshID = UtilsManager.getInstance(this@MacIpDetailActivity).getShownMeshId()
        var rsvdIPJson: JSONObject? = null
        try {
            rsvdIPJson = JSONObject(GsonUtils.INSTANCE.gson().toJson(rsvdIP))
            rsvdIPJson.put("mesh_id", meshID)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return rsvdIPJson.toString()
    }
}
