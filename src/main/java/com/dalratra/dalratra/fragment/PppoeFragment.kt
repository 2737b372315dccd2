/*
 * Shows a form for PPPoE WAN settings (account, password, optional manual DNS and an optional VLAN
 * tag) and prefills it from a PPPoE JSON string passed in the fragment arguments. Each edit or
 * switch change calls updateSaveButtonState, which enables Save only when the required fields are
 * filled, while losing focus runs per-field validation that recolours the text and toggles error
 * labels. Save runs onSaveClicked, which checks lengths, DNS and VLAN ID and then either sends a
 * full mesh config through submitInternetConfig (router being added) or, after a confirm dialog,
 * sends only the WAN part through updateWanConfig. Both paths share the request field as an
 * in-flight guard, cleared in each listener's cleanup and cancelled in onStop. Popup choices come
 * back through onActivityResult under request codes 24 (DNS type) and 37 (VLAN priority).
 */
package com.dalratra.dalratra.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat

import com.laki.wifi.R
import com.dalratra.dalratra.activity.BindInternetSettingSuccessfulActivity
import com.dalratra.dalratra.activity.DnsConfigurationPopupActivity
import com.dalratra.dalratra.activity.InternetSettingActivity
import com.dalratra.dalratra.activity.InternetSettingsActivity
import com.dalratra.dalratra.activity.RebootCountDownPopupActivity
import com.dalratra.dalratra.activity.SelectWheelPopupActivity
import com.dalratra.dalratra.activity.BaseActivity
import com.dalratra.dalratra.feature.ModelFeatures
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.util.NetworkUtils2
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.response.AdminResponse
import com.dalratra.dalratra.model.response.PPPoe
import com.dalratra.dalratra.model.response.Port
import com.dalratra.dalratra.model.response.Router
import com.dalratra.dalratra.model.response.WifiResponse
import com.dalratra.dalratra.net.BaseRequest
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.view.SlideSwitch
import com.dalratra.dalratra.view.CenterPopupDialog

import org.json.JSONException
import org.json.JSONObject

/**
 * Fragment holding the PPPoE form; view fields are lateinit and bound in onCreateView, so no
 * method touching them may run before that.
 */
class PppoeFragment : BaseFragment() {
    /**
     * Parsed from the "extraPppoeFragment" argument; the source for prefilling account, password,
     * DNS and VLAN. It stays null when the argument is absent or Gson returns null.
     */
    private var pppoe: PPPoe? = null
    /**
     * Save request in flight; while non-null, both submitInternetConfig and updateWanConfig refuse
     * to start another. Reset in each listener's cleanup and in onStop.
     */
    private var request: BaseRequest<*>? = null
    /**
     * Cancelled and cleared in onStop alongside request.
     */
    private var secondRequest: BaseRequest<*>? = null
    /**
     * Chooses the save path in onSaveClicked: true sends the full config at once, false asks for
     * confirmation first and then sends only the WAN config.
     */
    private var isAddRouter = false
    private var router: Router? = null
    /**
     * 0 hides the DNS inputs and sends no DNS values; 1 shows them and sends their contents. Set
     * by loadDnsFromPppoe or by the DNS popup result.
     */
    private var dnsType = 0

    /**
     * Only RESULT_OK results are handled. Code 24 is the one used by openDnsTypeSelector and 37
     * the one used by openPrioritySelector. Code 16 is started on the host activity, so its result
     * goes there rather than here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                24 -> {
                    data?.let {
                        // A missing extra falls back to 0, which hides the DNS inputs.
                        dnsType = it.getIntExtra("extraDnsType", 0)
                        updateDnsType(dnsType)
                        // Save must be re-evaluated because switching to manual DNS with an empty
                        // primary field disables it.
                        updateSaveButtonState()
                    }
                }
                37 -> {
                    data?.let {
                        val value = it.getIntExtra(
                            "firstWheelValue",
                            0
                        )
                        // The wheel returns an int, but it is kept only as label text;
                        // openPrioritySelector and putVlanConfig parse it back.
                        setPriorityText(value.toString())
                    }
                }

                else -> {}
            }
        }
    }

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        val view = layoutInflater.inflate(R.layout.dalratra_activity_pppoe, viewGroup, false)

        // Account and password watchers re-evaluate the Save state on every keystroke, so the
        // button tracks whether both are filled.
        accountEditText = view.findViewById<EditText>(R.id.edit_text_account).apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    updateSaveButtonState()
                }
            })
        }
        accountInvalidTextView = view.findViewById(R.id.text_account_invalid)

        passwordEditText = view.findViewById<EditText>(R.id.edit_text_password).apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    updateSaveButtonState()
                }
            })
        }
        passwordInvalidTextView = view.findViewById(R.id.text_password_invalid)
        eyeView = view.findViewById(R.id.image_password)

        dnsTypeTextView = view.findViewById(R.id.text_dns_type)
        saveTextView = view.findViewById(R.id.text_save)
        dnsLayout = view.findViewById(R.id.layout_dns)
        dnsOptionalLayout = view.findViewById(R.id.layout_dns_optional)

         // While typing, DNS watchers only clear the error once the field is emptied; full
         // validation waits until focus is lost.
         dnsEditText = view.findViewById<EditText>(R.id.edit_text_dns).apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    clearDnsError()
                }
            })
        }
        dnsOptionalEditText = view.findViewById<EditText>(R.id.edit_text_dns_optional).apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    clearDnsOptionalError()
                }
            })
        }
        invalidDnsTextView = view.findViewById(R.id.text_dns_invalid)
        invalidDnsOptionalTextView = view.findViewById(R.id.text_dns_optional_invalid)
        dnsDividerView = view.findViewById(R.id.divider_dns_configuration)

        // VLAN
        vlanLayout = view.findViewById(R.id.layout_VLAN)
        priorityTextView = view.findViewById(R.id.text_priority_value)
        vlanIdInvalidTextView = view.findViewById(R.id.text_vlan_id_invalid)
        vlanIdEditText = view.findViewById<EditText>(R.id.edit_text_vlan_id).apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    clearVlanIdError()
                }
            })
        }
        taggedSwitch = view.findViewById(R.id.switch_tagged)
        ispSwitch = view.findViewById(R.id.switch_isp)
        ispGroup = view.findViewById(R.id.group_ISP)
        // The listener fires on both focus gain and focus loss. validateDns returns early while
        // the field is focused, so only loss of focus validates.
        dnsEditText.setOnFocusChangeListener { _, _ -> validateDns() }
        dnsOptionalEditText.setOnFocusChangeListener { _, _ -> validateDnsOptional() }

        // Each click handler clears focus first, so a focused field's focus-loss validation runs
        // before the click's action.
        view.findViewById<View>(R.id.layout_pppoe_enter).setOnClickListener {
            clearAllFocus()
            openInternetSettings()
        }
        view.findViewById<View>(R.id.layout_dns_configuration).setOnClickListener {
            clearAllFocus()
            openDnsTypeSelector()
        }
        view.findViewById<View>(R.id.text_priority_value).setOnClickListener {
            clearAllFocus()
            openPrioritySelector()
        }
        vlanIdEditText.setOnFocusChangeListener { _, _ -> validateVlanId() }
        // Both switch directions do the same work: the required-field check and the VLAN
        // visibility both read ispSwitch.state.
        ispSwitch.setSlideListener(object : SlideSwitch.SlideListener {
            override fun open(switch: View) {
                clearAllFocus()
                updateSaveButtonState()
                updateVlanVisibility()
            }

            override fun close(switch: View) {
                clearAllFocus()
                updateSaveButtonState()
                updateVlanVisibility()
            }
        })

        eyeView.setOnClickListener {
            clearAllFocus()
            togglePasswordVisibility()
        }

        saveTextView.setOnClickListener {
            clearAllFocus()
            onSaveClicked()
        }

        // Keys match those written by newInstance. Without arguments the form starts empty with
        // isAddRouter false.
        arguments?.let {
            isAddRouter = it.getBoolean("extraIsAddRouter", false)
            router = it.getParcelable("extraRouter")
            val extraPppoe = it.getString("extraPppoeFragment")
            if (null != extraPppoe) {
                pppoe = GsonUtils.INSTANCE.gson().fromJson(extraPppoe, PPPoe::class.java)
                // Account and password are filled only when both are present in the saved
                // settings. DNS and VLAN still load from pppoe afterwards.
                if (null != pppoe && !pppoe!!.account.isNullOrEmpty() && !pppoe!!.password.isNullOrEmpty()) {
                    accountEditText.setText(pppoe!!.account)
                    // Puts the cursor at the end of the prefilled account, e.g. after "user1" the
                    // cursor sits at 5.
                    accountEditText.setSelection(pppoe!!.account?.length ?: 0)
                    passwordEditText.setText(pppoe!!.password)
                }
            }
        }
        // These must run after pppoe is parsed. updateSaveButtonState comes last so it sees the
        // dnsType and switch state the loaders set.
        loadDnsFromPppoe()
        loadVlanSettings()
        updateSaveButtonState()
        return view
    }

    /**
     * Cancelling here means no save callback runs after the fragment stops. Nulling the fields
     * lets a later Save start a new request.
     */
    override fun onStop() {
        super.onStop()
        request?.cancel()
        request = null

        this.secondRequest?.cancel()
        this.secondRequest = null
    }

    /**
     * Opens the settings screen with the "pppoe" type extra, started from the host activity under
     * code 16.
     */
    private fun openInternetSettings() {
        val intent = Intent(activity, InternetSettingsActivity::class.java)
        intent.putExtra(
            "extraInternetSettingType",
            "pppoe"
        )
        activity?.startActivityForResult(intent, 16)
    }

    /**
     * The eye view's selected state records whether the password is shown. Selected means shown,
     * so a click returns to masked text; otherwise it switches to the visible-password variation.
     */
    private fun togglePasswordVisibility() {
        val inputType = if (eyeView.isSelected) {
            eyeView.isSelected = false
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else {
            eyeView.isSelected = true
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }
        passwordEditText.inputType = inputType
        try {
            // Changing inputType can move the cursor, so it is put back at the end. Any exception
            // is only printed.
            passwordEditText.setSelection(passwordEditText.text.toString().length)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks for confirmation before changing an existing router's WAN settings. Only the positive
     * button is wired here: it dismisses the dialog and starts updateWanConfig.
     */
    private fun showWarningDialog() {
        activity?.let { activity ->
            val dialog = CenterPopupDialog(
                activity,
                null,
                R.drawable.img_warning,
                null,
                getString(R.string.trans0229),
                getString(R.string.trans0024),
                getString(R.string.trans0025)
            )
            dialog.setPositiveClickListener {
                dialog.dismiss()
                updateWanConfig()
            }
            dialog.show()
        }
    }

    /**
     * Checks run in order and the first failure returns, showing a toast for every case except
     * blank input. The account is trimmed of spaces and control characters, but the password is
     * used as typed. Blank input returns silently because Save is normally disabled then.
     */
    private fun onSaveClicked() {
        val account = accountEditText.text.toString().trim { it <= ' ' }
        val password = passwordEditText.text.toString()
        if (account.isBlank() || password.isBlank()) return
        val activity = activity ?: return

        // The 64 limit is checked through NetworkUtils2.exceedsByteLength, first for the account
        // and then for the password.
        if (NetworkUtils2.exceedsByteLength(account, 64)) {
            (activity as? BaseActivity)?.showToast(getText(R.string.trans0261) as String)
            return
        }
        if (NetworkUtils2.exceedsByteLength(password, 64)) {
            (activity as? BaseActivity)?.showToast(getText(R.string.trans0125) as String)
            return
        }
        // With manual DNS, the primary must pass isValidDns and the secondary must be blank or
        // also pass. For example, a valid primary with an empty secondary is accepted.
        if (dnsType == 1) {
            val valid = isValidDns(dnsEditText) && (dnsOptionalEditText.text.isNullOrBlank()
                    || isValidDns(dnsOptionalEditText))
            if (!valid) {
                (activity as? BaseActivity)?.showToast(getString(R.string.trans0241))
                return
            }
        }
        // isVlanIdValid is always true when the VLAN switch is off, so this check matters only
        // with VLAN on.
        if (!isVlanIdValid()) {
            (activity as? BaseActivity)?.showToast(getString(R.string.trans0687))
            return
        }
        if (isAddRouter) {
            submitInternetConfig()
        } else {
            showWarningDialog()
        }
    }

    /**
     * Refuses to start while a request is pending or the fragment is detached. The loading popup
     * is anchored to the Save view and dismissed in cleanup.
     */
    private fun submitInternetConfig() {
        val activity = activity
        if (null != request || activity == null) return

        (activity as? BaseActivity)?.showLoadingPopup(saveTextView)
        // Sends the JSON from buildConfigJson, which holds Wi-Fi and admin values from the host
        // plus the WAN block.
        request = Server.getInstance().meshConfigUpdate(
            true, buildConfigJson(), object :
                DefaultAuthVolleyListener<String>(this.activity, isAddRouter) {
                override fun onSuccess(response: String) {
                    this@PppoeFragment.activity?.let {
                        // Assumes the host is InternetSettingActivity, as buildConfigJson does.
                        val activity = it as InternetSettingActivity
                        val abnormalType = activity.isAbnormalUpperLayer
                        val wifiName = activity.wifiName
                        val wifiPassword = activity.wifiPassword
                        val adminPassword = activity.adminPassword
                        val intent = Intent(
                            activity,
                            BindInternetSettingSuccessfulActivity::class.java
                        )
                        intent.putExtra("extraInternetAbnormalUpperLayerActivity", abnormalType)
                        // Wi-Fi, admin and router details are forwarded only when the host reports
                        // the abnormal upper-layer flag; otherwise only the flag itself is sent.
                        if (abnormalType) {
                            intent.putExtra("extraWifiName", wifiName)
                            intent.putExtra("extraWifiPassword", wifiPassword)
                            intent.putExtra("extraAdminPassword", adminPassword)
                            intent.putExtra("extraRouter", activity.router)
                        }
                        startActivity(intent)
                        activity.finish()
                    }
                }

                // Clearing request here is what lets Save be used again after success or failure.
                override fun cleanup() {
                    (this@PppoeFragment.activity as? BaseActivity)?.dismissPopup()
                    request = null
                }

                override fun onFailure(errorPrompt: ErrorPrompt) {
                    val activity = this@PppoeFragment.activity as? BaseActivity ?: return
                    // Error code 999 gets its own message; any other failure shows the message
                    // resource carried by the ErrorPrompt.
                    val msg = if (null != errorPrompt.errorCode && 999 == errorPrompt.errorCode) {
                        getString(R.string.trans0039)
                    } else {
                        getString(errorPrompt.messageId)
                    }
                    activity.showToast(msg)
                }
            }) as BaseRequest<*>
    }

    /**
     * Sends only the WAN settings for the mesh shown in UtilsManager. It uses the same request
     * guard as submitInternetConfig, so the two can never run at once.
     */
    private fun updateWanConfig() {
        val activity = activity
        if (request == null && activity != null) {
            (activity as BaseActivity).showLoadingPopup(saveTextView)
            val meshId = UtilsManager.getInstance(activity).getShownMeshId()
            request = Server.getInstance().meshConfigWanNetUpdate(
                false, buildWanConfig(meshId), object :
                    DefaultAuthVolleyListener<String>(this.activity) {
                    // On success, opens the reboot countdown with the gateway id as
                    // "extraRouterSn" and closes the host activity. No onFailure override exists
                    // here, so failures get DefaultAuthVolleyListener's handling.
                    override fun onSuccess(response: String) {
                        val intent = Intent(this@PppoeFragment.activity, RebootCountDownPopupActivity::class.java)
                        intent.putExtra(
                            "extraRouterSn",
                            UtilsManager.getInstance(this@PppoeFragment.activity).getGatewayId()
                        )
                        startActivity(intent)
                        this@PppoeFragment.activity?.finish()
                    }

                    override fun cleanup() {
                        request = null
                        (this@PppoeFragment.activity as? BaseActivity)?.dismissPopup()
                    }
                }) as BaseRequest<*>
        }
    }

    /**
     * Produces {"mesh_id", "type":"pppoe", "pppoe":{account, password, dns, optional vlan}}. dns
     * is always present and is an empty array when dnsType is 0. For example, manual DNS with
     * primary "a" and a blank secondary gives ["a"]. A JSONException is printed and whatever was
     * built so far is returned.
     */
    private fun buildWanConfig(meshId: String?): String {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("mesh_id", meshId)
            jsonObject.put("type", "pppoe")
            val pppoeJson = JSONObject()
            pppoeJson.put("account", accountEditText.text.toString().trim { it <= ' ' })
            pppoeJson.put("password", passwordEditText.text.toString())
            val dnsArr = org.json.JSONArray()
            if (1 == dnsType) {
                dnsArr.put(dnsEditText.text.toString().trim { it <= ' ' })
                val optional = dnsOptionalEditText.text.toString().trim { it <= ' ' }
                if (optional.isNotEmpty()) dnsArr.put(optional)
            }
            pppoeJson.put("dns", dnsArr)
            // VLAN data is added only when the switch is on; putVlanConfig parses the VLAN ID.
            if (ispSwitch.state) putVlanConfig(pppoeJson)
            jsonObject.put("pppoe", pppoeJson)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject.toString()
    }

    /**
     * Produces {"config":{optional "wifi", optional "admin",
     * "wan":{"type":"pppoe","pppoe":{...}}}}. Wifi is added only when both name and password are
     * non-empty, and admin only when the admin password is non-empty. Unlike buildWanConfig, the
     * dns key appears only with manual DNS.
     */
    private fun buildConfigJson(): String {
        val json = JSONObject()
        try {
            val config = JSONObject()
            val fragmentActivity = activity as InternetSettingActivity
            val wifiName = fragmentActivity.wifiName
            val wifiPassword = fragmentActivity.wifiPassword
            val adminPassword = fragmentActivity.adminPassword

            if (!wifiName.isNullOrEmpty() && !wifiPassword.isNullOrEmpty()) {
                val wifi = WifiResponse(wifiName, wifiPassword)
                // The response objects are serialised by Gson and re-parsed into JSONObject, so
                // their keys follow Gson's naming of WifiResponse and AdminResponse.
                val wifiJson = JSONObject(GsonUtils.INSTANCE.gson().toJson(wifi))
                config.put("wifi", wifiJson)
            }
            if (!adminPassword.isNullOrEmpty()) {
                val admin = AdminResponse(adminPassword)
                val adminJson = JSONObject(GsonUtils.INSTANCE.gson().toJson(admin))
                config.put("admin", adminJson)
            }

            val wanConfig = JSONObject()
            val pppoeJson = JSONObject()
            val dnsArr = org.json.JSONArray()
            pppoeJson.put("account", accountEditText.text.toString().trim { it <= ' ' })
            pppoeJson.put("password", passwordEditText.text.toString())
            if (1 == dnsType) {
                dnsArr.put(dnsEditText.text.toString().trim { it <= ' ' })
                val optional = dnsOptionalEditText.text.toString().trim { it <= ' ' }
                if (optional.isNotEmpty()) dnsArr.put(optional)
                pppoeJson.put("dns", dnsArr)
            }
            if (ispSwitch.state) putVlanConfig(pppoeJson)
            wanConfig.put("type", "pppoe")
            wanConfig.put("pppoe", pppoeJson)
            config.put("wan", wanConfig)
            json.put("config", config)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json.toString()
    }

    /**
     * Types other than 0 and 1 leave the views unchanged. The label text set here is what
     * openDnsTypeSelector reads back to find the current type.
     */
    private fun updateDnsType(type: Int) {
        when (type) {
            0 -> {
                dnsLayout.visibility = View.GONE
                dnsOptionalLayout.visibility = View.GONE
                dnsTypeTextView.text = getText(R.string.trans0399)
                dnsDividerView.visibility = View.GONE
            }
            1 -> {
                dnsLayout.visibility = View.VISIBLE
                dnsOptionalLayout.visibility = View.VISIBLE
                dnsTypeTextView.text = getText(R.string.trans0400)
                dnsDividerView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The current type is recovered by comparing the label with the two string resources. If
     * neither matches, no extra is sent and the popup uses its own default.
     */
    private fun openDnsTypeSelector() {
        val intent = Intent(activity, DnsConfigurationPopupActivity::class.java)
        if (dnsTypeTextView.text == getText(R.string.trans0399)) {
            intent.putExtra("extraDnsType", 0)
        } else if (dnsTypeTextView.text == getText(R.string.trans0400)) {
            intent.putExtra("extraDnsType", 1)
        }
        startActivityForResult(intent, 24)
    }

    /**
     * Runs on every focus change but does nothing visible while focused. An empty field shows no
     * error here; for manual DNS, updateSaveButtonState keeps Save disabled instead.
     */
    private fun validateDns() {
        if (dnsEditText.hasFocus()) return
        val text = dnsEditText.text.toString()
        if (text.isNotEmpty()) {
            val isValid = isValidDns(dnsEditText)
            invalidDnsTextView.visibility = if (isValid) View.GONE else View.VISIBLE
            context?.let {
                val color = if (isValid) R.color.text_title else R.color.text_warning
                dnsEditText.setTextColor(ContextCompat.getColor(it, color))
            }
        } else {
            invalidDnsTextView.visibility = View.GONE
            context?.let {
                dnsEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title))
            }
        }
        updateSaveButtonState()
    }

    /**
     * Only clears the error once the field is empty, so a value marked invalid stays red while
     * being edited until focus is lost again.
     */
    private fun clearDnsError() {
        val text = dnsEditText.text.toString().trim { it <= ' ' }
        if (text.isEmpty()) {
            invalidDnsTextView.visibility = View.GONE
            context?.let {
                dnsEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title))
            }
        }
        updateSaveButtonState()
    }

    /**
     * Unlike validateDns, this refreshes Save even while the field is focused.
     */
    private fun validateDnsOptional() {
        if (dnsOptionalEditText.hasFocus()) {
            updateSaveButtonState()
            return
        }
        val text = dnsOptionalEditText.text.toString()
        if (text.isNotEmpty()) {
            val isValid = isValidDns(dnsOptionalEditText)
            invalidDnsOptionalTextView.visibility = if (isValid) View.GONE else View.VISIBLE
            context?.let {
                val color = if (isValid) R.color.text_title else R.color.text_warning
                dnsOptionalEditText.setTextColor(ContextCompat.getColor(it, color))
            }
        } else {
            invalidDnsOptionalTextView.visibility = View.GONE
            context?.let {
                dnsOptionalEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title))
            }
        }
        updateSaveButtonState()
    }

    private fun clearDnsOptionalError() {
        val text = dnsOptionalEditText.text.toString().trim { it <= ' ' }
        if (text.isEmpty()) {
            invalidDnsOptionalTextView.visibility = View.GONE
            context?.let {
                dnsOptionalEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title))
            }
        }
        updateSaveButtonState()
    }

    /**
     * The parameter shadows the field of the same name, so this serves both DNS inputs. The
     * untrimmed text is checked with the "staticInternetDns" tag.
     */
    private fun isValidDns(dnsEditText: EditText): Boolean {
        return NetworkUtils2.isValidStaticIp(
            dnsEditText.text.toString(),
            "staticInternetDns"
        )
    }

    /**
     * A non-empty dns list selects manual DNS: entry 0 fills the primary and entry 1 the
     * secondary, and any further entries are ignored. With no pppoe nothing changes, so dnsType
     * stays 0 and the layout's default visibility stands.
     */
    private fun loadDnsFromPppoe() {
        pppoe?.let {
            val dnsList = it.dns
            if (!dnsList.isNullOrEmpty()) {
                dnsType = 1
                dnsEditText.setText(dnsList[0])
                dnsEditText.setSelection(dnsList[0].length)
                if (dnsList.size >= 2) {
                    dnsOptionalEditText.setText(dnsList[1])
                }
            } else {
                dnsType = 0
            }
            updateDnsType(dnsType)
        }
    }

    /**
     * An empty label counts as priority 0. The wheel is limited to 0..7 and returns under code 37.
     */
    private fun openPrioritySelector() {
        val priority: Int = if (priorityTextView.text.toString().isEmpty()) {
            0
        } else {
            priorityTextView.text.toString().toInt()
        }
        val intent = Intent(activity, SelectWheelPopupActivity::class.java).apply {
            putExtra("firstWheelValue", priority)
            putExtra("firstWheelMinValue", 0)
            putExtra("firstWheelMinValue", 0)
            putExtra("firstWheelMaxValue", 7)
        }
        startActivityForResult(intent, 37)
    }

    /**
     * A field that is valid or still focused shows no error, so the warning appears only after
     * leaving with an invalid ID. This does not refresh Save.
     */
    private fun validateVlanId() {
        val state = isVlanIdValid() || vlanIdEditText.hasFocus()
        context?.let {
            val color = if (state) R.color.text_title else R.color.text_warning
            vlanIdEditText.setTextColor(ContextCompat.getColor(it, color))
        }
        vlanIdInvalidTextView.visibility = if (state) View.GONE else View.VISIBLE
    }

    /**
     * Clears the warning only once the ID field is emptied, then re-evaluates Save.
     */
    private fun clearVlanIdError() {
        val text = vlanIdEditText.text.toString().trim { it <= ' ' }
        if (text.isEmpty()) {
            vlanIdInvalidTextView.visibility = View.GONE
            context?.let {
                vlanIdEditText.setTextColor(
                    ContextCompat.getColor(
                        it,
                        R.color.text_title
                    )
                )
            }
        }
        updateSaveButtonState()
    }

    /**
     * The ISP group is shown only when ModelFeatures lists "VLAN" for the current gateway id.
     * Without saved settings the method returns after that, leaving the switch and layout as they
     * are.
     */
    private fun loadVlanSettings() {
        val gatewayId = UtilsManager.getInstance(context).getGatewayId()
        ispGroup.visibility = if (ModelFeatures.INSTANCE.isFeatureSupported(
                gatewayId,
                "VLAN"
            )
        ) View.VISIBLE else View.GONE

        val pppoe = pppoe ?: return
        val vlan = pppoe.vlan
        if (null == vlan) {
            ispSwitch.state = false
            vlanLayout.visibility = View.GONE
            return
        }
        // Only the first VLAN entry and its first port are read. A present but disabled or empty
        // list turns the switch off and hides the VLAN fields.
        if (vlan.isNotEmpty() && vlan[0].enabled) {
            setPriorityText(vlan[0].priority.toString())
            vlanIdEditText.setText(vlan[0].id.toString())
            taggedSwitch.state = vlan[0].ports[0].tagged
            ispSwitch.state = true
            vlanLayout.visibility = View.VISIBLE
        } else {
            ispSwitch.state = false
            vlanLayout.visibility = View.GONE
        }
    }

    /**
     * When VLAN fields follow the password, the keyboard action on the password becomes Next;
     * otherwise it is Done.
     */
    fun updateVlanVisibility() {
        vlanLayout.visibility = if (ispSwitch.state) View.VISIBLE else View.GONE
        passwordEditText.imeOptions = if (ispSwitch.state) {
            EditorInfo.IME_ACTION_NEXT
        } else {
            EditorInfo.IME_ACTION_DONE
        }
    }

    /**
     * Adds "vlan":[{enabled:true, id, priority, is_bridged:false, ports:[{port, tagged}]}]. For
     * example, ID "100", priority "3" and tagged on for a non-M6 gateway give id 100, priority 3
     * and a WAN port at index 0. Callers invoke this only with the switch on, after onSaveClicked
     * has checked the ID.
     */
    private fun putVlanConfig(jsonObject: JSONObject) {
        val vlanArr = org.json.JSONArray()
        val vlanInfo = JSONObject()
        val priority =
            if (priorityTextView.text.toString().isEmpty()) 0 else priorityTextView.text.toString()
                .toInt()
        vlanInfo.put("enabled", true)
        vlanInfo.put("id", vlanIdEditText.text.toString().trim().toInt())
        vlanInfo.put("priority", priority)
        vlanInfo.put("is_bridged", false)
        val vlanPortArr = org.json.JSONArray()
        val vlanPort = JSONObject()
        // the M6 uses port index 4 as its WAN port
        val index = if ("M6" == UtilsManager.getInstance(activity).getGatewayId())
            4 else 0
        val wan = Port(
            index,
            "wan",
            "wan"
        )
        val wanJson = JSONObject(GsonUtils.INSTANCE.gson().toJson(wan))
        vlanPort.put("port", wanJson)
        vlanPort.put("tagged", taggedSwitch.state)
        vlanPortArr.put(vlanPort)
        vlanInfo.put("ports", vlanPortArr)
        vlanArr.put(vlanInfo)
        jsonObject.put("vlan", vlanArr)
    }

    private fun setPriorityText(text: String) {
        priorityTextView.text = text
    }

    /**
     * Clearing focus fires each field's focus listener, so pending validation runs before a
     * click's action.
     */
    private fun clearAllFocus() {
        accountEditText.clearFocus()
        passwordEditText.clearFocus()
        dnsEditText.clearFocus()
        dnsOptionalEditText.clearFocus()
        vlanIdEditText.clearFocus()
    }

    /**
     * Save needs three things: a non-empty trimmed account and non-empty password, a primary DNS
     * when dnsType is 1, and a VLAN ID when the switch is on. For example, manual DNS with an
     * empty primary disables Save even when the credentials are filled. Only presence is checked
     * here; validity is checked in onSaveClicked.
     */
    private fun updateSaveButtonState() {
        val account = accountEditText.text.toString().trim { it <= ' ' }
        val password = passwordEditText.text.toString()
        val flag1 = account.isNotEmpty() && password.isNotEmpty()
        val flag2 =
            if (dnsType == 0) true else dnsEditText.text.toString().trim { it <= ' ' }
                .isNotEmpty()
        val flag3 =
            if (!ispSwitch.state) true else vlanIdEditText.text.toString().trim().isNotEmpty()
        saveTextView.isEnabled = flag1 && flag2 && flag3
    }

    /**
     * The length test uses the raw text before trimming, so "12345" and " 100 " are both rejected.
     * After trimming, the value must be in 1..4094: "4094" passes and "0" fails.
     */
    private fun isVlanIdValid(): Boolean {
        if (!ispSwitch.state) return true
        val input = vlanIdEditText.text.toString()
        if (input.isBlank() || input.length >= 5) return false
        val value = input.trim().toInt()
        return value in 1..4094
    }

    /**
     * Bound in onCreateView; reading any of these earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var accountEditText: EditText
    private lateinit var accountInvalidTextView: TextView
    private lateinit var passwordEditText: EditText
    private lateinit var passwordInvalidTextView: TextView
    private lateinit var eyeView: ImageView
    private lateinit var dnsTypeTextView: TextView
    private lateinit var saveTextView: View
    private lateinit var dnsLayout: View
    private lateinit var dnsOptionalLayout: View
    private lateinit var dnsEditText: EditText
    private lateinit var dnsOptionalEditText: EditText
    private lateinit var invalidDnsTextView: TextView
    private lateinit var invalidDnsOptionalTextView: TextView
    private lateinit var dnsDividerView: View
    private lateinit var vlanLayout: View
    private lateinit var priorityTextView: TextView
    private lateinit var vlanIdInvalidTextView: TextView
    private lateinit var vlanIdEditText: EditText
    private lateinit var taggedSwitch: SlideSwitch
    private lateinit var ispSwitch: SlideSwitch
    private lateinit var ispGroup: Group

    companion object {
        /**
         * Writes the argument keys that onCreateView reads. pppoe must be a JSON string that Gson
         * can map to PPPoE, and router may be null.
         */
        fun newInstance(pppoe: String, isAddRouter: Boolean, router: Router?): PppoeFragment {
            val fragment = PppoeFragment()
            val args = Bundle()
            args.putString("extraPppoeFragment", pppoe)
            args.putBoolean("extraIsAddRouter", isAddRouter)
            args.putParcelable("extraRouter", router)
            fragment.arguments = args
            return fragment
        }
    }
}
