/*
 * Shows and edits the DNS part of a DHCP internet setup, then sends it to the router in one of two
 * ways. newInstance packs a JSON-encoded Dhcp and flags into the arguments, and onCreateView
 * parses them to pick automatic or manual DNS and prefill the fields. Focus and text listeners
 * recolour invalid addresses and toggle the save button, while the DNS popup's result switches
 * between the two modes. On save the input is checked once more: in add-router mode a full mesh
 * config with Wi-Fi and admin data goes out, otherwise a WAN-only DHCP update follows a warning
 * dialog. The shared request field blocks a second send until the current one cleans up, and
 * onStop cancels it.
 */
package com.dalratra.dalratra.fragment

import android.app.Activity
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
import com.dalratra.dalratra.activity.BaseActivity
import com.dalratra.dalratra.activity.BindInternetSettingSuccessfulActivity
import com.dalratra.dalratra.activity.DnsConfigurationPopupActivity
import com.dalratra.dalratra.activity.InternetSettingActivity
import com.dalratra.dalratra.activity.InternetSettingsActivity
import com.dalratra.dalratra.activity.RebootCountDownPopupActivity
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.response.AdminResponse
import com.dalratra.dalratra.model.response.Dhcp
import com.dalratra.dalratra.model.response.WifiResponse
import com.dalratra.dalratra.net.BaseRequest
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.util.NetworkUtils2
import com.dalratra.dalratra.view.CenterPopupDialog
import org.apache.commons.lang3.StringUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DhcpDnsConfigFragment : BaseFragment() {

    /**
     * View references are bound in onCreateView and then used by every other method, so none of
     * these may be touched before the view exists.
     */
    private lateinit var dnsLayout: View
    private lateinit var dnsOptionalLayout: View
    private lateinit var dnsTypeText: TextView
    private lateinit var saveText: View
    private lateinit var dnsEdit: EditText
    private lateinit var dnsOptionalEdit: EditText
    private lateinit var invalidDnsText: TextView
    private lateinit var invalidDnsOptionalText: TextView
    private lateinit var dnsDivider: View

    private var dnsType = 0  // 0=Auto, 1=Manual

    /**
     * Parsed from the argument JSON; while it is null the screen starts in automatic DNS mode.
     */
    private var dhcp: Dhcp? = null
    /**
     * Chooses the save path: true sends the full mesh config, false the WAN-only update after a
     * warning.
     */
    private var addRouter: Boolean = false

    /**
     * Non-null while a save call is in flight; both save methods skip sending while it is set, and
     * each listener's cleanup clears it.
     */
    private var request: BaseRequest<*>? = null
    private var pendingRequest: BaseRequest<*>? = null

    companion object {
        /**
         * Builds the fragment with its arguments; dhcpStr must be Gson JSON of Dhcp, and a blank
         * string leaves dhcp null.
         */
        fun newInstance(
            enableSave: Boolean,
            isAddRouter: Boolean,
            dhcpStr: String
        ): DhcpDnsConfigFragment {
            return DhcpDnsConfigFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("extraEnableSave", enableSave)
                    putBoolean("extraIsAddRouter", isAddRouter)
                    putString("extraDhcpFragment", dhcpStr)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout supplies the DNS rows, the mode label, the save button and the entry row that
        // leads to the DHCP settings screen.
        val view = inflater.inflate(R.layout.dalratra_activity_dynamic_ip, container, false)

        dnsLayout = view.findViewById(R.id.layout_dns)
        dnsOptionalLayout = view.findViewById(R.id.layout_dns_optional)
        dnsTypeText = view.findViewById(R.id.text_dns_type)
        saveText = view.findViewById(R.id.text_save)
        dnsEdit = view.findViewById(R.id.edit_text_dns)
        dnsOptionalEdit = view.findViewById(R.id.edit_text_dns_optional)
        invalidDnsText = view.findViewById(R.id.text_dns_invalid)
        invalidDnsOptionalText = view.findViewById(R.id.text_dns_optional_invalid)
        dnsDivider = view.findViewById(R.id.divider_dns_configuration)

        view.findViewById<View>(R.id.layout_dns_configuration).setOnClickListener {
            openDnsConfiguration()
        }
        view.findViewById<View>(R.id.layout_dynamic_enter).setOnClickListener {
            openDhcpSettings()
        }
        saveText.setOnClickListener { onSaveClick() }

        dnsEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                clearDnsErrorIfBlank()
            }
        })
        dnsOptionalEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                clearDnsOptionalErrorIfBlank()
            }
        })
        // Focus listeners fire on both gain and loss, but the validators act only once the field
        // has lost focus.
        dnsEdit.setOnFocusChangeListener { _, _ -> validateDns() }
        dnsOptionalEdit.setOnFocusChangeListener { _, _ -> validateDnsOptional() }

        // Read arguments
        arguments?.let {
            addRouter = it.getBoolean("extraIsAddRouter", false)
            val dhcpStr = it.getString("extraDhcpFragment")
            if (!dhcpStr.isNullOrBlank()) {
                dhcp = GsonUtils.INSTANCE.gson().fromJson(dhcpStr, Dhcp::class.java)
            }
        }

        populateDns()
        // Save starts enabled no matter what the watchers set during prefill; isInputValid still
        // guards the click.
        saveText.isEnabled = true

        return view
    }

    private fun openDhcpSettings() {
        val intent = Intent(activity, InternetSettingsActivity::class.java)
        intent.putExtra("extraInternetSettingType", "dhcp")
        // Started through the activity, so the result for code 16 goes to the activity, not to
        // this fragment's onActivityResult.
        activity?.startActivityForResult(intent, 16)
    }

    private fun openDnsConfiguration() {
        val intent = Intent(activity, DnsConfigurationPopupActivity::class.java)
        // The current mode is read back from the label text, which updateDnsVisibility sets; if
        // the label matches neither string, no extraDnsType is sent.
        when {
            dnsTypeText.text == getText(R.string.trans0399) ->
                intent.putExtra("extraDnsType", 0)
            dnsTypeText.text == getText(R.string.trans0400) ->
                intent.putExtra("extraDnsType", 1)
        }
        // Started from the fragment so that code 24 comes back to onActivityResult below.
        startActivityForResult(intent, 24)
    }

    private fun onSaveClick() {
        if (!isInputValid()) return
        if (addRouter) saveMeshConfig() else showWarningDialog()
    }

    /**
     * Runs on focus loss: a non-empty field is checked as an address and shown in the warning
     * colour with the error text if it fails, and an empty field has any error cleared.
     */
    private fun validateDns() {
        if (!dnsEdit.hasFocus()) {
            if (!StringUtils.isEmpty(dnsEdit.text.toString())) {
                val result = NetworkUtils2.isValidStaticIp(dnsEdit.text.toString(), "staticInternetDns")
                invalidDnsText.visibility = if (result) View.GONE else View.VISIBLE
                context?.let { c ->
                    dnsEdit.setTextColor(ContextCompat.getColor(c, if (result) R.color.text_title else R.color.text_warning))
                }
            } else {
                invalidDnsText.visibility = View.GONE
                context?.let { c -> dnsEdit.setTextColor(ContextCompat.getColor(c, R.color.text_title)) }
            }
            updateSaveEnabled()
        }
    }

    /**
     * Called on every keystroke; it only clears the error once the field is blank (trimming spaces
     * and control characters) and never marks new text invalid, leaving that to focus loss or
     * save.
     */
    private fun clearDnsErrorIfBlank() {
        val trimmed = dnsEdit.text.toString().trim { it <= ' ' }
        if (StringUtils.isEmpty(trimmed)) {
            invalidDnsText.visibility = View.GONE
            context?.let { c -> dnsEdit.setTextColor(ContextCompat.getColor(c, R.color.text_title)) }
        }
        updateSaveEnabled()
    }

    private fun clearDnsOptionalErrorIfBlank() {
        val trimmed = dnsOptionalEdit.text.toString().trim { it <= ' ' }
        if (StringUtils.isEmpty(trimmed)) {
            invalidDnsOptionalText.visibility = View.GONE
            context?.let { c -> dnsOptionalEdit.setTextColor(ContextCompat.getColor(c, R.color.text_title)) }
        }
        updateSaveEnabled()
    }

    /**
     * Same rules as validateDns, applied to the optional second DNS field.
     */
    private fun validateDnsOptional() {
        if (!dnsOptionalEdit.hasFocus()) {
            if (!StringUtils.isEmpty(dnsOptionalEdit.text.toString())) {
                val result = NetworkUtils2.isValidStaticIp(dnsOptionalEdit.text.toString(), "staticInternetDns")
                invalidDnsOptionalText.visibility = if (result) View.GONE else View.VISIBLE
                context?.let { c ->
                    dnsOptionalEdit.setTextColor(ContextCompat.getColor(c, if (result) R.color.text_title else R.color.text_warning))
                }
            } else {
                invalidDnsOptionalText.visibility = View.GONE
                context?.let { c -> dnsOptionalEdit.setTextColor(ContextCompat.getColor(c, R.color.text_title)) }
            }
            updateSaveEnabled()
        }
    }

    /**
     * Manual mode is chosen only when the saved config holds at least one DNS entry; for example
     * dns = ["a", "b", "c"] fills the fields with "a" and "b" and leaves out "c", with the cursor
     * put after "a".
     */
    private fun populateDns() {
        dnsType = 0
        dhcp?.dns?.let { dns ->
            if (dns.isNotEmpty()) {
                dnsType = 1
                dnsEdit.setText(dns[0])
                dnsEdit.setSelection(dns[0].length)
                if (dns.size >= 2) dnsOptionalEdit.setText(dns[1])
            }
        }
        // Called with the type just derived so the rows and the label match dnsType from the
        // start.
        updateDnsVisibility(dnsType)
    }

    private fun updateDnsVisibility(type: Int) {
        // Type 1 shows both DNS rows and the divider and sets the label to trans0400; type 0 hides
        // them and sets trans0399; any other value leaves the views unchanged.
        when (type) {
            1 -> {
                dnsLayout.visibility = View.VISIBLE
                dnsOptionalLayout.visibility = View.VISIBLE
                dnsTypeText.text = getText(R.string.trans0400)
                dnsDivider.visibility = View.VISIBLE
            }
            0 -> {
                dnsLayout.visibility = View.GONE
                dnsOptionalLayout.visibility = View.GONE
                dnsTypeText.text = getText(R.string.trans0399)
                dnsDivider.visibility = View.GONE
            }
        }
    }

    /**
     * In automatic mode save is always on; in manual mode it needs a non-blank primary DNS, and
     * the optional field does not count.
     */
    private fun updateSaveEnabled() {
        val trimmed = dnsEdit.text.toString().trim { it <= ' ' }
        if (dnsType == 0) {
            saveText.isEnabled = true
        } else {
            saveText.isEnabled = !StringUtils.isEmpty(trimmed)
        }
    }

    /**
     * Final check before saving, and it also updates the error views. Automatic mode always
     * passes. In manual mode a blank primary fails with no error text shown; a primary that fails
     * the address check fails with its error shown; the optional field is checked only after a
     * valid primary and only when it is non-blank. For example primary valid with optional blank
     * passes, and primary valid with an invalid optional fails.
     */
    private fun isInputValid(): Boolean {
        val trimmed = dnsEdit.text.toString().trim { it <= ' ' }

        val trimmedOpt = dnsOptionalEdit.text.toString().trim { it <= ' ' }

        var isValid = true
        if (dnsType != 0) {
            if (StringUtils.isEmpty(trimmed)) {
                invalidDnsText.visibility = View.GONE
                context?.let { c -> dnsEdit.setTextColor(ContextCompat.getColor(c, R.color.text_title)) }
                isValid = false
            } else {
                // The address check is given the untrimmed field text, while the blank test above
                // uses the trimmed form.
                val valid = NetworkUtils2.isValidStaticIp(dnsEdit.text.toString(), "staticInternetDns")
                invalidDnsText.visibility = if (valid) View.GONE else View.VISIBLE
                context?.let { c ->
                    dnsEdit.setTextColor(ContextCompat.getColor(c, if (valid) R.color.text_title else R.color.text_warning))
                }
                if (!valid) {
                    isValid = false
                } else {
                    if (StringUtils.isEmpty(trimmedOpt)) {
                        invalidDnsOptionalText.visibility = View.GONE
                        context?.let { c -> dnsOptionalEdit.setTextColor(ContextCompat.getColor(c, R.color.text_title)) }
                    } else {
                        val validOpt = NetworkUtils2.isValidStaticIp(dnsOptionalEdit.text.toString(), "staticInternetDns")
                        invalidDnsOptionalText.visibility = if (validOpt) View.GONE else View.VISIBLE
                        context?.let { c ->
                            dnsOptionalEdit.setTextColor(ContextCompat.getColor(c, if (validOpt) R.color.text_title else R.color.text_warning))
                        }
                        if (!validOpt) isValid = false
                    }
                }
            }
        }
        return isValid
    }

    /**
     * Needs an attached activity; only the positive button is wired, and it dismisses the dialog
     * before starting the WAN update.
     */
    private fun showWarningDialog() {
        val c = activity ?: return
        val dialog = CenterPopupDialog(
            c,
            null,
            R.drawable.img_warning,
            null,
            getString(R.string.trans0229),
            getString(R.string.trans0024),
            getString(R.string.trans0025)
        )
        dialog.setPositiveClickListener {
            dialog.dismiss()
            saveWanNetConfig()
        }
        dialog.show()
    }

    private fun saveMeshConfig() {
        val c = activity ?: return
        // A request already in flight makes this click do nothing, so repeated taps do not send
        // twice.
        if (request == null) {
            (c as? BaseActivity)?.showLoadingPopup(saveText)
            val body = buildConfig()
            request = Server.getInstance().meshConfigUpdate(
                true, body,
                object : DefaultAuthVolleyListener<String>(c, true) {
                    // The host activity is read as InternetSettingActivity for the upper-layer
                    // flag and the credentials; the Wi-Fi name, passwords and router are passed to
                    // the success screen only when that flag is true.
                    override fun onSuccess(meshId: String) {
                        val ctx = activity ?: return
                        val isAbnormal = (ctx as InternetSettingActivity).isAbnormalUpperLayer
                        val wifiName = (ctx as InternetSettingActivity).wifiName
                        val wifiPassword = (ctx as InternetSettingActivity).wifiPassword
                        val adminPassword = (ctx as InternetSettingActivity).adminPassword
                        val intent = Intent(ctx, BindInternetSettingSuccessfulActivity::class.java)
                        intent.putExtra("extraInternetAbnormalUpperLayerActivity", isAbnormal)
                        if (isAbnormal) {
                            intent.putExtra("extraWifiName", wifiName)
                            intent.putExtra("extraWifiPassword", wifiPassword)
                            intent.putExtra("extraAdminPassword", adminPassword)
                            intent.putExtra("extraRouter", ctx.router)
                        }
                        startActivity(intent)
                        activity?.finish()
                    }

                    override fun onFailure(errorPrompt: ErrorPrompt) {
                        val a = activity ?: return
                        // Error code 999 gets its own message (trans0039); any other failure shows
                        // the message resource carried by the prompt.
                        if (errorPrompt.errorCode != null && errorPrompt.errorCode == 999) {
                            (a as? BaseActivity)?.showToast(getString(R.string.trans0039))
                        } else {
                            (a as? BaseActivity)?.showToast(getString(errorPrompt.messageId))
                        }
                    }

                    // Clears request so that a later save can be sent again, after hiding the
                    // loading popup.
                    override fun cleanup() {
                        activity?.let { (it as BaseActivity).dismissPopup() }
                        request = null
                    }
                }
            ) as BaseRequest<*>
        }
    }

    private fun saveWanNetConfig() {
        val c = activity ?: return
        if (request == null) {
            (c as? BaseActivity)?.showLoadingPopup(saveText)
            // The WAN update is addressed by the mesh id currently shown, read from UtilsManager.
            val meshId = UtilsManager.getInstance(c).getShownMeshId()
            val buildDhcpConfig = buildDhcpConfig(meshId)
            request = Server.getInstance().meshConfigWanNetUpdate(
                false, buildDhcpConfig,
                object : DefaultAuthVolleyListener<String>(c) {
                    // A successful update opens the reboot countdown for the gateway id and closes
                    // this screen.
                    override fun onSuccess(meshId: String) {
                        val intent = Intent(activity, RebootCountDownPopupActivity::class.java)
                        intent.putExtra("extraRouterSn",
                            UtilsManager.getInstance(activity).getGatewayId())
                        startActivity(intent)
                        activity?.finish()
                    }

                    override fun cleanup() {
                        request = null
                        activity?.let { (it as BaseActivity).dismissPopup() }
                    }
                }
            ) as BaseRequest<*>
        }
    }

    private fun buildConfig(): String {
        val jsonObject = JSONObject()
        try {
            val configJObj = JSONObject()
            val wifiName = (activity as InternetSettingActivity).wifiName
            val wifiPassword = (activity as InternetSettingActivity).wifiPassword
            val adminPassword = (activity as InternetSettingActivity).adminPassword
            if (!StringUtils.isEmpty(wifiName) && !StringUtils.isEmpty(wifiPassword)) {
                val wifiObj = GsonUtils.INSTANCE.gson().toJson(WifiResponse(wifiName ?: "", wifiPassword ?: ""))
                configJObj.put("wifi", JSONObject(wifiObj))
            }
            if (!StringUtils.isEmpty(adminPassword)) {
                val adminObj = GsonUtils.INSTANCE.gson().toJson(AdminResponse(adminPassword ?: ""))
                configJObj.put("admin", JSONObject(adminObj))
            }
            val wanJObj = JSONObject()
            val dhcpJObj = JSONObject()
            val dnsArray = JSONArray()
            if (1 == dnsType) {
                val dns1 = dnsEdit.text.toString().trim { it <= ' ' }
                dnsArray.put(dns1)
                val dns2 = dnsOptionalEdit.text.toString().trim { it <= ' ' }
                if (!StringUtils.isEmpty(dns2)) dnsArray.put(dns2)
                dhcpJObj.put("dns", dnsArray)
            }
            wanJObj.put("type", "dhcp")
            wanJObj.put("dhcp", dhcpJObj)
            configJObj.put("wan", wanJObj)
            // config is attached last, so a JSONException at any earlier step returns "{}".
            jsonObject.put("config", configJObj)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject.toString()
    }

    /**
     * Builds {"mesh_id":…,"type":"dhcp","dhcp":{"dns":[…]}}; unlike buildConfig, the dns array is
     * always present and stays empty in automatic mode. org.json's put with a null value leaves
     * the key out, so a null meshId omits mesh_id.
     */
    private fun buildDhcpConfig(meshId: String?): String {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("mesh_id", meshId)
            jsonObject.put("type", "dhcp")
            val jObj = JSONObject()
            val dnsArray = JSONArray()
            if (1 == dnsType) {
                val dns1 = dnsEdit.text.toString().trim { it <= ' ' }
                dnsArray.put(dns1)
                val dns2 = dnsOptionalEdit.text.toString().trim { it <= ' ' }
                // The optional server is added only when non-blank, so the array holds one or two
                // entries in manual mode.
                if (!StringUtils.isEmpty(dns2)) dnsArray.put(dns2)
            }
            jObj.put("dns", dnsArray)
            jsonObject.put("dhcp", jObj)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject.toString()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results from the DNS mode popup (code 24) are handled here; a missing extraDnsType
        // counts as automatic.
        if (Activity.RESULT_OK == resultCode
            && requestCode == 24
            && data != null
        ) {
            val newType = data.getIntExtra("extraDnsType", 0)
            // Views are refreshed only when the mode really changes between 0 and 1; any typed
            // addresses stay in the fields while they are hidden.
            if ((1 == dnsType && newType == 0)
                || (0 == dnsType && newType == 1)
            ) {
                updateDnsVisibility(newType)
            }
            dnsType = newType
            // Runs after dnsType is updated so the save button follows the new mode, for example
            // switching to manual with an empty primary disables it.
            updateSaveEnabled()
        }
    }

    override fun onStop() {
        super.onStop()
        // Cancels any save in flight so its callbacks do not run against a stopped screen, and
        // clears the field so a later save can be sent.
        request?.cancel()
        request = null
        pendingRequest?.cancel()
        pendingRequest = null
    }
}
