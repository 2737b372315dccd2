/*
 * Lets the user keep automatic DNS or enter one or two IPv6 DNS servers for an automatic WAN
 * setup, checks the entries and sends them to the router. The arguments give the add-router flag
 * and the current WAN info, which onCreateView reads before fillDnsFromConfig fills the fields and
 * picks dnsMode. Text watchers and focus listeners keep the warning labels and the save button in
 * step with dnsMode and the typed text. On save, isInputValid runs first. The add-router flow then
 * calls saveMeshConfig, and any other flow goes through showRebootWarning to applyWanIpv6Config.
 * Both paths share saveRequest to block a second submit, and cleanup and onStop clear it.
 */
package com.dalratra.dalratra.fragment

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.laki.wifi.R
import com.dalratra.dalratra.activity.BindInternetSettingSuccessfulActivity
import com.dalratra.dalratra.activity.DnsConfigurationPopupActivity
import com.dalratra.dalratra.activity.InternetSettingActivity
import com.dalratra.dalratra.activity.RebootCountDownPopupActivity
import com.dalratra.dalratra.activity.BaseActivity
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.response.AdminResponse
import com.dalratra.dalratra.model.response.Auto
import com.dalratra.dalratra.model.response.BooleanResponse
import com.dalratra.dalratra.model.response.WifiResponse
import com.dalratra.dalratra.net.BaseRequest
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.view.CenterPopupDialog
import org.apache.commons.lang3.StringUtils
import org.apache.commons.validator.routines.InetAddressValidator
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * This fragment is used to allow the user to input IPv6 DNS configuration.
 */
class Ipv6AutoSettingFragment : BaseFragment() {
    private lateinit var dnsLayout: View
    private lateinit var dnsOptionalLayout: View
    private lateinit var dnsTypeTextView: TextView
    private lateinit var saveTextView: View
    private lateinit var dnsEditText: EditText
    private lateinit var dnsOptionalEditText: EditText
    private lateinit var invalidDnsTextView: TextView
    private lateinit var invalidDnsOptionalTextView: TextView
    private var isAddRouter = false

    /**
     * Parcelable read from the "wanNetInfo6" argument; its dns list, if present and non-empty,
     * seeds the two DNS fields.
     */
    private var wanNetInfo: Auto? = null

    /**
     * Holds DHCP_AUTO (0), which hides and ignores the DNS fields, or RESULT_DHCP (1), which shows
     * the fields and sends them; onActivityResult and fillDnsFromConfig change it.
     */
    private var dnsMode = DHCP_AUTO

    /**
     * Non-null while a save or WAN update is in flight; both submit methods return at once while
     * it is set, so a double tap sends one request.
     */
    private var saveRequest: BaseRequest<*>? = null
    private var pendingRequest: BaseRequest<*>? = null

    companion object {
        /**
         * Request code matched in onActivityResult to recognise the answer from
         * DnsConfigurationPopupActivity.
         */
        private const val REQUEST_CODE_DNS_TYPE = 24
        private const val DHCP_AUTO = 0
        private const val RESULT_DHCP = 1

        /**
         * The bundle keys here must match the ones onCreateView reads back ("extraIsAddRouter",
         * "wanNetInfo6").
         */
        fun newInstance(extraEnableSave: Boolean, extraIsAddRouter: Boolean, WanNetInfo: Auto?): Ipv6AutoSettingFragment {
            val fragment = Ipv6AutoSettingFragment()
            val bundle = Bundle()
            bundle.putBoolean("extraEnableSave", extraEnableSave)
            bundle.putBoolean("extraIsAddRouter", extraIsAddRouter)
            bundle.putParcelable("wanNetInfo6", WanNetInfo)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Add-router path: sends the whole mesh config from buildMeshConfig, which includes Wi-Fi and
     * admin settings when present, and shows a loading popup over the save button until cleanup
     * runs.
     */
    private fun saveMeshConfig() {
        if (null != saveRequest)
            return

        if (activity != null) {
            (activity as BaseActivity).showLoadingPopup(saveTextView)
            saveRequest = Server.getInstance().meshConfigUpdate(
                    true, buildMeshConfig(), object : DefaultAuthVolleyListener<String>(activity, true) {
                // On success this opens the success screen and finishes the host activity, so the
                // user does not come back to this form; credentials and the router are passed on
                // only when isAbnormalUpperLayer is true.
                override fun onSuccess(response: String) {
                    activity?.let {
                        val isAbnormalUpperLayer = (activity as InternetSettingActivity?)!!.isAbnormalUpperLayer
                        val wifiName = (activity as InternetSettingActivity?)!!.wifiName
                        val wifiPassword = (activity as InternetSettingActivity?)!!.wifiPassword
                        val adminPassword = (activity as InternetSettingActivity?)!!.adminPassword
                        val intent = Intent(activity,
                                BindInternetSettingSuccessfulActivity::class.java)
                        intent.putExtra("extraInternetAbnormalUpperLayerActivity", isAbnormalUpperLayer)
                        if (isAbnormalUpperLayer) {
                            intent.putExtra("extraWifiName", wifiName)
                            intent.putExtra("extraWifiPassword", wifiPassword)
                            intent.putExtra("extraAdminPassword", adminPassword)
                            intent.putExtra("extraRouter", (activity as InternetSettingActivity?)!!.router)
                        }
                        startActivity(intent)
                        activity?.finish()
                    }
                }

                // Dismisses the loading popup and clears saveRequest so that another save can
                // start, for example after a failure.
                override fun cleanup() {
                    if (activity != null) {
                        (activity as BaseActivity).dismissPopup()
                    }
                    saveRequest = null
                }

                override fun onFailure(errorPrompt: ErrorPrompt) {
                    activity?.let {
                        // Error code 999 gets its own message (trans0039); any other failure shows
                        // the message resource carried by the ErrorPrompt.
                        if (errorPrompt.errorCode != null &&
                                errorPrompt.errorCode!! == 999) {
                            (it as BaseActivity).showToast(it.getString(R.string.trans0039))
                        } else {
                            (it as BaseActivity).showToast(it.getString(errorPrompt.messageId))
                        }
                    }
                }
            }) as BaseRequest<*>
        }
    }

    /**
     * Used when the router is already set up: the new WAN settings only take effect after a
     * reboot, so the user has to confirm on this dialog before applyWanIpv6Config is called.
     */
    private fun showRebootWarning() {
        activity?.let {
            val rebootWarningDialog = CenterPopupDialog(
                    it, null,
                    R.drawable.img_warning, null, getString(R.string.trans0229),
                    getString(R.string.trans0024), getString(R.string.trans0025))
            rebootWarningDialog.setPositiveClickListener {
                rebootWarningDialog.dismiss()
                applyWanIpv6Config()
            }
            rebootWarningDialog.show()
        }
    }

    /**
     * Sends only the IPv6 WAN block for the mesh shown in the prefs, built by buildWanIpv6Config;
     * it does not include any Wi-Fi or admin data.
     */
    private fun applyWanIpv6Config() {
        if (null != saveRequest)
            return

        if (activity != null) {
            (activity as BaseActivity).showLoadingPopup(saveTextView)
            val meshId = UtilsManager.getInstance(activity).getShownMeshId()
            saveRequest = Server.getInstance().meshConfigWanNetIPv6Update(
                    buildWanIpv6Config(meshId),
                    object : DefaultAuthVolleyListener<BooleanResponse>(activity) {
                        // After success a countdown screen runs for 60 * 1000 = 60000 ms, tagged
                        // with the gateway id as the router serial, and the host activity is
                        // finished.
                        override fun onSuccess(response: BooleanResponse) {
                            activity?.let {
                                val intent = Intent(it,
                                        RebootCountDownPopupActivity::class.java)
                                intent.putExtra("extraRebootTime", 60 * 1000)
                                intent.putExtra("extraRouterSn", UtilsManager.getInstance(activity).getGatewayId())
                                startActivity(intent)
                                it.finish()
                            }
                        }

                        override fun cleanup() {
                            saveRequest = null
                            if (activity != null) {
                                (activity as BaseActivity).dismissPopup()
                            }
                        }
                    }) as BaseRequest<*>
        }
    }

    /**
     * Handles the DNS type chosen in DnsConfigurationPopupActivity; an answer without data or with
     * a non-OK result leaves the form as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (RESULT_OK == resultCode) {
            if (REQUEST_CODE_DNS_TYPE == requestCode) {
                data?.let {
                    val dnsType = data.getIntExtra("extraDnsType", DHCP_AUTO)
                    // The layout is rebuilt only when the mode really flips, 0 to 1 or 1 to 0;
                    // picking the mode that is already set only stores it and re-checks the
                    // button.
                    if ((RESULT_DHCP == dnsMode && dnsType == DHCP_AUTO)
                            || (DHCP_AUTO == dnsMode && dnsType == RESULT_DHCP)) {
                        updateDnsLayout(dnsType)
                    }
                    dnsMode = dnsType
                    // Needed because the button rule depends on dnsMode: switching to manual with
                    // an empty primary field disables save.
                    updateSaveState()
                }
            }
        }
    }

    /**
     * Views and listeners are wired first; the arguments are read next, because fillDnsFromConfig
     * needs wanNetInfo and fires the text watchers through setText.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.dalratra_fragment_ipv6_setting_auto, container, false)

        dnsLayout = rootView.findViewById(R.id.layout_dns)
        dnsOptionalLayout = rootView.findViewById(R.id.layout_dns_optional)
        dnsTypeTextView = rootView.findViewById(R.id.text_dns_type)
        saveTextView = rootView.findViewById(R.id.text_save)
        dnsEditText = rootView.findViewById(R.id.edit_text_dns)
        dnsOptionalEditText = rootView.findViewById(R.id.edit_text_dns_optional)
        invalidDnsTextView = rootView.findViewById(R.id.text_dns_invalid)
        invalidDnsOptionalTextView = rootView.findViewById(R.id.text_dns_optional_invalid)
        rootView.findViewById<View>(R.id.layout_dns_configuration).setOnClickListener { this.openDnsTypePicker() }

        saveTextView.setOnClickListener { this.onSaveClicked() }
        dnsEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                onDnsTextChanged()
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
        dnsOptionalEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                onOptionalDnsTextChanged()
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
        // Focus listeners run the full IPv6 check, but each check returns early while its field
        // still has focus, so a warning appears only after the user leaves the field.
        dnsEditText.setOnFocusChangeListener { _, _ -> validateDnsField() }
        dnsOptionalEditText.setOnFocusChangeListener { _, _ -> validateOptionalDnsField() }
        arguments?.let {
            isAddRouter = it.getBoolean("extraIsAddRouter", false)
            wanNetInfo = it.getParcelable("wanNetInfo6")
        }
        // Filling the fields triggers the text watchers, which call updateSaveState; the next line
        // then enables save in every case, and later edits recompute the state.
        fillDnsFromConfig()
        saveTextView.isEnabled = true
        return rootView
    }

    /**
     * The current type is read back from the label text set by updateDnsLayout; if the label
     * matches neither string, no extra is sent and the picker uses its own default.
     */
    private fun openDnsTypePicker() {
        val intent = Intent(activity, DnsConfigurationPopupActivity::class.java)
        if (dnsTypeTextView.text == getText(R.string.trans0399)) {
            intent.putExtra("extraDnsType", DHCP_AUTO)
        } else if (dnsTypeTextView.text == getText(R.string.trans0400)) {
            intent.putExtra("extraDnsType", RESULT_DHCP)
        }
        startActivityForResult(intent, REQUEST_CODE_DNS_TYPE)
    }

    /**
     * Full validation runs first and marks every bad field; no request is sent unless it passes.
     */
    private fun onSaveClicked() {
        if (!isInputValid()) {
            return
        }

        if (isAddRouter) {
            saveMeshConfig()
        } else {
            showRebootWarning()
        }
    }

    private fun validateDnsField() {
        if (dnsEditText.hasFocus()) {
            return
        }
        val dns = dnsEditText.text.toString()
        if (StringUtils.isEmpty(dns)) {
            invalidDnsTextView.visibility = View.GONE
            context?.let { ctx ->
                dnsEditText.setTextColor(ContextCompat.getColor(ctx, R.color.text_title))
            }
        } else {
            val ipValid = InetAddressValidator.getInstance().isValidInet6Address(dnsEditText.text.toString().trim())
            invalidDnsTextView.visibility = if (ipValid) View.GONE else View.VISIBLE
            context?.let { ctx ->
                dnsEditText.setTextColor(
                        if (ipValid) ContextCompat.getColor(ctx, R.color.text_title) else ContextCompat.getColor(ctx, R.color.text_warning))
            }
        }
        updateSaveState()
    }

    /**
     * Per-keystroke check: it only clears the warning when the trimmed text becomes empty and
     * never shows a new one, so typing a partial address does not flash errors.
     */
    private fun validateDnsTextField() {
        val dns = dnsEditText.text.toString().trim()

        if (StringUtils.isEmpty(dns)) {
            invalidDnsTextView.visibility = View.GONE
            context?.let { ctx ->
                dnsEditText.setTextColor(ContextCompat.getColor(ctx, R.color.text_title))
            }
        }
        updateSaveState()
    }

    private fun onDnsTextChanged() {
        validateDnsTextField()
    }

    /**
     * Same blur check as validateDnsField, applied to the optional second server.
     */
    private fun validateOptionalDnsField() {
        if (dnsOptionalEditText.hasFocus()) {
            return
        }
        val dns = dnsOptionalEditText.text.toString()
        if (StringUtils.isEmpty(dns)) {
            invalidDnsOptionalTextView.visibility = View.GONE
            context?.let { ctx ->
                dnsOptionalEditText.setTextColor(ContextCompat.getColor(ctx, R.color.text_title))
            }
        } else {
            val ipValid = InetAddressValidator.getInstance().isValidInet6Address(dnsOptionalEditText.text.toString().trim())
            invalidDnsOptionalTextView.visibility = if (ipValid) View.GONE else View.VISIBLE
            context?.let { ctx ->
                dnsOptionalEditText.setTextColor(
                        if (ipValid) ContextCompat.getColor(ctx, R.color.text_title) else ContextCompat.getColor(ctx, R.color.text_warning))
            }
        }
        updateSaveState()
    }

    /**
     * Keystroke handler for the optional field, with the same rule as validateDnsTextField: clear
     * the warning on empty text, then re-check the button.
     */
    private fun onOptionalDnsTextChanged() {
        val dns = dnsOptionalEditText.text.toString().trim()

        if (StringUtils.isEmpty(dns)) {
            invalidDnsOptionalTextView.visibility = View.GONE
            context?.let { ctx ->
                dnsOptionalEditText.setTextColor(ContextCompat.getColor(ctx, R.color.text_title))
            }
        }
        updateSaveState()
    }

    /**
     * A missing or empty dns list means automatic mode. Otherwise the first entry fills the
     * primary field with the cursor placed at its end, the second fills the optional field, and
     * any further entries are not shown.
     */
    private fun fillDnsFromConfig() {
        wanNetInfo?.dns?.let { dnsList ->
            if (dnsList.isNotEmpty()) {
                dnsMode = RESULT_DHCP
                dnsEditText.setText(dnsList[0].ip)
                dnsEditText.setSelection(dnsList[0].ip!!.length)
                if (dnsList.size >= 2) {
                    dnsOptionalEditText.setText(dnsList[1].ip)
                }
            } else {
                dnsMode = DHCP_AUTO
            }
        } ?: run {
            dnsMode = DHCP_AUTO
        }
        updateDnsLayout(dnsMode)
    }

    /**
     * Values other than DHCP_AUTO and RESULT_DHCP leave the views and the label unchanged.
     */
    private fun updateDnsLayout(dnsType: Int) {
        when (dnsType) {
            DHCP_AUTO -> {
                dnsLayout.visibility = View.GONE
                dnsOptionalLayout.visibility = View.GONE
                dnsTypeTextView.text = getText(R.string.trans0399)
            }

            RESULT_DHCP -> {
                dnsLayout.visibility = View.VISIBLE
                dnsOptionalLayout.visibility = View.VISIBLE
                dnsTypeTextView.text = getText(R.string.trans0400)
            }
        }
    }

    /**
     * Only checks that the primary field is non-empty; whether it is a valid address is left to
     * isInputValid at save time. For example, in manual mode "   " trims to "" and disables the
     * button.
     */
    private fun updateSaveState() {
        val primaryDns = dnsEditText.text.toString().trim()
        // In DHCP_AUTO the button is always enabled. In manual mode it is enabled only while
        // StringUtils.isEmpty is false for the trimmed primary text.
        saveTextView.isEnabled = if (DHCP_AUTO == dnsMode) true else !StringUtils.isEmpty(primaryDns)
    }

    /**
     * In DHCP_AUTO this returns true and leaves the fields alone. In manual mode the primary must
     * be a valid IPv6 address, and the optional field is checked only after the primary passes, so
     * a bad primary leaves the optional field's warning state as it was.
     */
    private fun isInputValid(): Boolean {
        val primaryDns = dnsEditText.text.toString().trim()
        val secondaryDns = dnsOptionalEditText.text.toString().trim()

        var isValid = true
        if (DHCP_AUTO != dnsMode) {
            if (StringUtils.isEmpty(primaryDns)) {
                invalidDnsTextView.visibility = View.GONE
                context?.let { ctx ->
                    dnsEditText.setTextColor(ContextCompat.getColor(ctx, R.color.text_title))
                }
                // a manual DNS setting needs a primary server
                isValid = false
            } else {
                var isDns1Valid = InetAddressValidator.getInstance().isValidInet6Address(dnsEditText.text.toString().trim())
                invalidDnsTextView.visibility = if (isDns1Valid) View.GONE else View.VISIBLE
                context?.let { ctx ->
                    dnsEditText.setTextColor(
                            if (isDns1Valid) ContextCompat.getColor(ctx, R.color.text_title) else ContextCompat.getColor(ctx, R.color.text_warning))
                }
                isValid = isValid && isDns1Valid

                if (isValid) {
                    if (StringUtils.isEmpty(secondaryDns)) {
                        invalidDnsOptionalTextView.visibility = View.GONE
                        context?.let { ctx ->
                            dnsOptionalEditText.setTextColor(ContextCompat.getColor(ctx, R.color.text_title))
                        }
                    } else {
                        val isDns2Valid = InetAddressValidator.getInstance().isValidInet6Address(
                                dnsOptionalEditText.text.toString().trim())
                        invalidDnsOptionalTextView.visibility = if (isDns2Valid) View.GONE else View.VISIBLE
                        context?.let { ctx ->
                            dnsOptionalEditText.setTextColor(
                                    if (isDns2Valid) ContextCompat.getColor(ctx, R.color.text_title) else ContextCompat.getColor(ctx, R.color.text_warning))
                        }
                        // Example: primary "fe80::1" and secondary "abc" give false, with only the
                        // optional field's warning shown.
                        isValid = isValid && isDns2Valid
                    }
                }
            }
        }
        return isValid
    }

    /**
     * Returns {"config":{...}}, where "wifi" and "admin" appear only when their values are present
     * and "wan" is always {"type":"dhcp","auto":{...}}. In automatic mode "auto" is an empty
     * object with no dns key. A JSONException is logged and whatever was built so far is returned.
     */
    private fun buildMeshConfig(): String {
        val config = JSONObject()
        val interNetConfig = JSONObject()
        try {
            // The host must be an InternetSettingActivity; any other host fails on this cast.
            val wifiName = (activity as InternetSettingActivity?)!!.wifiName
            val wifiPassword = (activity as InternetSettingActivity?)!!.wifiPassword
            val adminPassword = (activity as InternetSettingActivity?)!!.adminPassword

            val isWifiNameEmpty = StringUtils.isEmpty(wifiName)
            val isWifiPasswordEmpty = StringUtils.isEmpty(wifiPassword)
            // Wi-Fi settings are included only when StringUtils.isEmpty is false for both name and
            // password. One without the other drops both.
            if (!isWifiNameEmpty && !isWifiPasswordEmpty) {
                val wifiNet = WifiResponse(wifiName ?: "", wifiPassword ?: "")
                interNetConfig.put("wifi", JSONObject(GsonUtils.INSTANCE.gson().toJson(wifiNet)))
            }

            if (!StringUtils.isEmpty(adminPassword)) {
                // Empty admin password means the "admin" block is left out.
                val adminNet = AdminResponse(adminPassword ?: "")
                interNetConfig.put("admin", JSONObject(GsonUtils.INSTANCE.gson().toJson(adminNet)))
            }

            val wanNet = JSONObject()
            val auto = JSONObject()
            val dns = JSONArray()

            // DNS entries here are plain strings, for example "dns":["2001:db8::1","2001:db8::2"];
            // an empty optional field adds nothing.
            if (RESULT_DHCP == dnsMode) {
                dns.put(dnsEditText.text.toString().trim())

                val dns2Str = dnsOptionalEditText.text.toString().trim()
                if (!StringUtils.isEmpty(dns2Str)) {
                    dns.put(dns2Str)
                }
                auto.put("dns", dns)
            }

            wanNet.put("type", "dhcp")
            wanNet.put("auto", auto)
            interNetConfig.put("wan", wanNet)
            config.put("config", interNetConfig)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return config.toString()
    }

    /**
     * Builds {"enabled":true,"mesh_id":…,"type":"auto","auto":{"dns":[…]}}. Unlike
     * buildMeshConfig, each DNS entry is an object such as {"ip":"2001:db8::1"}, and the dns array
     * is always present, empty in automatic mode.
     */
    private fun buildWanIpv6Config(meshId: String?): String {
        val config = JSONObject()
        try {
            config.put("enabled", true)
            config.put("mesh_id", meshId)
            config.put("type", "auto")

            val auto = JSONObject()
            val dns = JSONArray()

            if (RESULT_DHCP == dnsMode) {
                val dns1 = JSONObject()
                dns1.put("ip", dnsEditText.text.toString().trim())
                dns.put(dns1)

                val dns2Str = dnsOptionalEditText.text.toString().trim()
                if (!StringUtils.isEmpty(dns2Str)) {
                    val dns2 = JSONObject()
                    dns2.put("ip", dns2Str)
                    dns.put(dns2)
                }
            }
            auto.put("dns", dns)
            config.put("auto", auto)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return config.toString()
    }

    /**
     * Cancels any in-flight request when the screen stops and clears the references, so a new save
     * can start when the user comes back.
     */
    override fun onStop() {
        super.onStop()

        saveRequest?.cancel()
        saveRequest = null

        pendingRequest?.cancel()
        pendingRequest = null
    }
}
