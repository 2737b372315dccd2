/*
 * Collects a PPPoE account, password and optional custom IPv6 DNS, then sends them to the router
 * in one of two ways. onCreateView binds the views and reads the arguments, and fillFields
 * pre-fills the form and sets dnsType. The DNS mode is changed through a popup whose result comes
 * back with request code 24. Saving runs validateInputs, then either saveWanConfig (add-router
 * flow, full mesh config) or a warning dialog followed by updateIpv6Config (edit flow). dnsType
 * drives the DNS row visibility, the save button state and the JSON payload, and pendingRequest
 * allows only one save request at a time.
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.laki.wifi.R
import com.dalratra.dalratra.activity.BaseActivity
import com.dalratra.dalratra.activity.BindInternetSettingSuccessfulActivity
import com.dalratra.dalratra.activity.DnsConfigurationPopupActivity
import com.dalratra.dalratra.activity.InternetSettingActivity
import com.dalratra.dalratra.activity.RebootCountDownPopupActivity
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.response.AdminResponse
import com.dalratra.dalratra.model.response.BooleanResponse
import com.dalratra.dalratra.model.response.PPPoe
import com.dalratra.dalratra.model.response.PPPoe6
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
 * The host activity is cast to BaseActivity for popups and toasts, and in the add-router flow also
 * to InternetSettingActivity, so the fragment must be attached to such activities.
 */
class PppoeSettingFragment : BaseFragment() {

    private lateinit var copyCredentialImageView: ImageView
    private lateinit var accountEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var eyeImageView: ImageView
    private lateinit var dnsLayout: View
    private lateinit var dnsOptionalLayout: View
    private lateinit var dnsTypeTextView: TextView
    private lateinit var saveTextView: View
    private lateinit var dnsEditText: EditText
    private lateinit var invalidDnsTextView: TextView

    /**
     * A non-null value blocks a new save. It is reset in each listener's cleanup and in onStop
     * after cancelling.
     */
    private var pendingRequest: BaseRequest<*>? = null
    private var otherRequest: BaseRequest<*>? = null

    /**
     * True sends the full config at once without confirmation. False asks for confirmation through
     * showWarningDialog and then sends only the IPv6 WAN update.
     */
    private var isAddRouter: Boolean = false
    /**
     * Supplies the account, password, share flag and first DNS entry. When wanNetInfo4 is present,
     * its account and password replace those values in fillFields.
     */
    private var wanNetInfo6: PPPoe6? = null
    private var wanNetInfo4: PPPoe? = null

    /**
     * Only 0 and 1 change the layout in showDnsLayout. buildPppoeConfigJson and buildWanConfigJson
     * add a DNS entry only when the value is 1.
     */
    private var dnsType: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.dalratra_fragment_ipv6_setting_pppoe, container, false)
        copyCredentialImageView = rootView.findViewById(R.id.checkbox_copy_credential)
        accountEditText = rootView.findViewById(R.id.edit_text_account)
        passwordEditText = rootView.findViewById(R.id.edit_text_password)
        eyeImageView = rootView.findViewById(R.id.image_password)
        dnsLayout = rootView.findViewById(R.id.layout_dns)
        dnsOptionalLayout = rootView.findViewById(R.id.layout_dns_optional)
        dnsTypeTextView = rootView.findViewById(R.id.text_dns_type)
        saveTextView = rootView.findViewById(R.id.text_save)
        dnsEditText = rootView.findViewById(R.id.edit_text_dns)
        invalidDnsTextView = rootView.findViewById(R.id.text_dns_invalid)

        // Clearing focus also makes the DNS field's focus listener run its validation before the
        // password visibility flips.
        eyeImageView.setOnClickListener {
            clearAllFocus()
            togglePasswordVisibility()
        }

        rootView.findViewById<View>(R.id.layout_dns_configuration)
                .setOnClickListener { openDnsConfiguration() }

        saveTextView.setOnClickListener { saveOrConfirm() }

        // Runs on every keystroke. It only clears the error styling when the field becomes empty,
        // and leaves the IPv6 format check to focus loss or save.
        dnsEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                refreshDnsValidity()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // The listener fires on both focus gain and focus loss. validateDnsOnFocusLost checks
        // hasFocus itself, so only focus loss has an effect.
        dnsEditText.setOnFocusChangeListener { _, _ -> validateDnsOnFocusLost() }

        // These keys must match the ones written in newInstance. If they are missing, the defaults
        // are false and null, which leads fillFields to auto DNS and empty fields.
        val args = arguments
        if (args != null) {
            isAddRouter = args.getBoolean("extraIsAddRouter", false)
            wanNetInfo6 = args.getParcelable("wanNetInfo6")
            wanNetInfo4 = args.getParcelable("wanNetInfo4")
        }

        // fillFields must run after the views are bound and the arguments are read. Its setText
        // calls already trigger updateSaveEnabled, but the next line overrides that result, so the
        // button starts enabled until the next edit or popup result.
        fillFields()
        saveTextView.isEnabled = true

        return rootView
    }

    /**
     * Cancels any in-flight request and nulls both references, so a save can start again if the
     * user returns to this screen.
     */
    override fun onStop() {
        super.onStop()
        pendingRequest?.cancel()
        pendingRequest = null

        otherRequest?.cancel()
        otherRequest = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 24 is the one used by openDnsConfiguration.
        if (Activity.RESULT_OK == resultCode && requestCode == 24) {
            if (data != null) {
                val editType = data.getIntExtra("extraDnsType", 0)
                // The layout is redrawn only when the type flips between 0 and 1. For example,
                // going from 0 to a result of 1 shows the DNS row, while returning 1 again leaves
                // it unchanged. Any other value is still stored in dnsType.
                if ((dnsType == 1 && editType == 0) || (dnsType == 0 && editType == 1)) {
                    showDnsLayout(editType)
                }
                dnsType = editType
                updateSaveEnabled()
            }
        }
    }

    /**
     * The current type is read back from the label text set by showDnsLayout, not from dnsType. If
     * the label matches neither string, no extra is passed.
     */
    private fun openDnsConfiguration() {
        val intent = Intent(activity, DnsConfigurationPopupActivity::class.java)
        when {
            dnsTypeTextView.text == getText(R.string.trans0399) -> {
                intent.putExtra("extraDnsType", 0)
            }
            dnsTypeTextView.text == getText(R.string.trans0400) -> {
                intent.putExtra("extraDnsType", 1)
            }
        }
        startActivityForResult(intent, 24)
    }

    /**
     * The eye icon's selected state records whether the password is currently shown.
     */
    private fun togglePasswordVisibility() {
        val inputType = if (eyeImageView.isSelected) {
            eyeImageView.isSelected = false
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else {
            eyeImageView.isSelected = true
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }
        passwordEditText.inputType = inputType
        try {
            val pwdStr = passwordEditText.text.toString()
            // Trimming can only shorten the string, so the index stays within the text. For
            // example, "abc  " (length 5) puts the cursor at 3.
            passwordEditText.setSelection(pwdStr.trim { it <= ' ' }.length)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns without any message when the account or password is empty. Only DNS problems are
     * shown in the UI.
     */
    private fun saveOrConfirm() {
        if (!validateInputs()) return
        if (isAddRouter) {//add
            saveWanConfig()
        } else {//edit
            showWarningDialog()
        }
    }

    private fun validateDnsOnFocusLost() {
        if (!dnsEditText.hasFocus()) {
            val dnsText = dnsEditText.text.toString()
            if (!StringUtils.isEmpty(dnsText)) {
                val isValid = InetAddressValidator.getInstance().isValidInet6Address(dnsText.trim())
                invalidDnsTextView.visibility = if (!isValid) View.VISIBLE else View.GONE
                context?.let {
                    dnsEditText.setTextColor(ContextCompat.getColor(it, if (isValid) R.color.text_title else R.color.text_warning))
                }
            } else {
                invalidDnsTextView.visibility = View.GONE
                context?.let {
                    dnsEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title))
                }
            }
            updateSaveEnabled()
        }
    }

    /**
     * A non-empty value is not checked here, so an earlier invalid warning stays visible while the
     * user types, until focus is lost or save is pressed.
     */
    private fun refreshDnsValidity() {
        val dnsValue = dnsEditText.text.toString().trim { it <= ' ' }
        if (StringUtils.isEmpty(dnsValue)) {
            invalidDnsTextView.visibility = View.GONE
            context?.let {
                dnsEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title))
            }
        }
        updateSaveEnabled()
    }

    /**
     * Both known types hide the optional layout. The two label strings set here are compared again
     * in openDnsConfiguration, so they must stay in step.
     */
    private fun showDnsLayout(type: Int) {
        when (type) {
            0 -> {
                dnsLayout.visibility = View.GONE
                dnsOptionalLayout.visibility = View.GONE
                dnsTypeTextView.text = getText(R.string.trans0399)
            }
            1 -> {
                dnsLayout.visibility = View.VISIBLE
                dnsOptionalLayout.visibility = View.GONE
                dnsTypeTextView.text = getText(R.string.trans0400)
            }
            else -> {
                /* Do nothing */
            }
        }
    }

    /**
     * Example: in custom mode, a field holding only spaces trims to empty and disables save. "abc"
     * enables it and is rejected later by validateInputs.
     */
    private fun updateSaveEnabled() {
        val dnsContent = dnsEditText.text.toString().trim { it <= ' ' }
        if (dnsType == 0) {//auto
            saveTextView.isEnabled = true
        } else {//custom
            // In custom mode this gates only on StringUtils.isEmpty; the address format is checked when
            // saving.
            saveTextView.isEnabled = !StringUtils.isEmpty(dnsContent)
        }
    }

    private fun clearAllFocus() {
        accountEditText.clearFocus()
        passwordEditText.clearFocus()
        dnsEditText.clearFocus()
    }

    /**
     * Add-router save. The guard stops double taps while a request is pending. The loading popup
     * is anchored on the save button and dismissed in cleanup.
     */
    private fun saveWanConfig() {
        val activity = activity
        if (pendingRequest != null || activity == null) {
            return
        }

        (activity as BaseActivity).showLoadingPopup(saveTextView)

        pendingRequest = Server.getInstance().meshConfigUpdate(
                true,
                buildWanConfigJson(),
                object : DefaultAuthVolleyListener<String>(activity, true) {
                    // The activity is cast to InternetSettingActivity. Wi-Fi, admin and router
                    // extras are forwarded only when the upper-layer flag is true. The success
                    // screen is started before this activity finishes.
                    override fun onSuccess(response: String) {
                        val activity = getActivity()
                        if (activity != null) {
                            val internetSettingActivity = activity as InternetSettingActivity
                            val abnormalUpperLayerActivity = internetSettingActivity.isAbnormalUpperLayer
                            val wifiSsid = internetSettingActivity.wifiName
                            val wifiPassword = internetSettingActivity.wifiPassword
                            val adminPassword = internetSettingActivity.adminPassword

                            val intent = Intent(getActivity(), BindInternetSettingSuccessfulActivity::class.java)
                            intent.putExtra("extraInternetAbnormalUpperLayerActivity", abnormalUpperLayerActivity)
                            if (abnormalUpperLayerActivity) {
                                intent.putExtra("extraWifiName", wifiSsid)
                                intent.putExtra("extraWifiPassword", wifiPassword)
                                intent.putExtra("extraAdminPassword", adminPassword)
                                intent.putExtra("extraRouter", internetSettingActivity.router)
                            }
                            startActivity(intent)

                            getActivity()?.finish()
                        }

                    }

                    // Error code 999 shows a dedicated message and returns early. Every other
                    // error, including a null code, shows the message resource carried by the
                    // prompt.
                    override fun onFailure(error: ErrorPrompt) {
                        val activity = getActivity()
                        if (activity != null) {
                            if (error.errorCode != null) {
                                when (error.errorCode) {
                                    999 -> {
                                        (activity as BaseActivity).showToast(getString(R.string.trans0039))
                                        return
                                    }
                                    else -> {

                                    }
                                }
                            }

                            (activity as BaseActivity).showToast(getString(error.messageId))
                        }

                    }

                    // Clearing pendingRequest here is what lets a later saveOrConfirm send again.
                    override fun cleanup() {
                        getActivity()?.let {
                            (it as BaseActivity).dismissPopup()
                        }

                        pendingRequest = null
                    }
                }) as BaseRequest<*>
    }

    /**
     * Edit-flow save, reached only from the warning dialog's positive button. There is no
     * onFailure override, so failures use the listener base class's own handling.
     */
    private fun updateIpv6Config() {
        val activity = activity
        if (pendingRequest != null || activity == null) {
            return
        }

        (activity as BaseActivity).showLoadingPopup(saveTextView)

        val meshId = UtilsManager.getInstance(activity).getShownMeshId()

        pendingRequest = Server.getInstance().meshConfigWanNetIPv6Update(
                buildPppoeConfigJson(meshId),
                object : DefaultAuthVolleyListener<BooleanResponse>(activity) {
                    override fun onSuccess(response: BooleanResponse) {
                        if (getActivity() != null) {
                            val intent = Intent(getActivity(), RebootCountDownPopupActivity::class.java)
                            // 60 * 1000 = 60000 milliseconds, passed together with the gateway id
                            // to the reboot countdown screen.
                            intent.putExtra("extraRebootTime", 60 * 1000)
                            intent.putExtra("extraRouterSn", UtilsManager.getInstance(getActivity()).getGatewayId())
                            startActivity(intent)
                            getActivity()?.finish()
                        }
                    }

                    override fun cleanup() {
                        pendingRequest = null

                        getActivity()?.let {
                            (it as BaseActivity).dismissPopup()
                        }
                    }
                }) as BaseRequest<*>
    }

    private fun showWarningDialog() {
        val activity = activity
        if (activity != null) {
            val warningPopupDialog = CenterPopupDialog(
                    activity,
                    null,
                    R.drawable.img_warning,
                    null,
                    getString(R.string.trans0229),
                    getString(R.string.trans0024),
                    getString(R.string.trans0025))
            // The dialog is dismissed before the request starts, so the loading popup from
            // updateIpv6Config is the only one on screen.
            warningPopupDialog.setPositiveClickListener(View.OnClickListener {
                warningPopupDialog.dismiss()
                updateIpv6Config()
            })
            warningPopupDialog.show()
        }
    }

    /**
     * Builds {"enabled":true,"mesh_id":…,"type":"pppoe","pppoe":{account, password,
     * share_ipv4_credentials, dns}}. dns is always present: an empty array in auto mode, or
     * [{"ip":"2001:db8::1"}] in custom mode. The account is trimmed, but the password is sent
     * exactly as typed.
     */
    private fun buildPppoeConfigJson(meshId: String): String {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("enabled", true)
            jsonObject.put("mesh_id", meshId)
            jsonObject.put("type", "pppoe")

            val pppoeObject = JSONObject()
            pppoeObject.put("account", accountEditText.text.toString().trim { it <= ' ' })
            pppoeObject.put("password", passwordEditText.text.toString())
            pppoeObject.put(
                    "share_ipv4_credentials",
                    copyCredentialImageView.isSelected)

            val jsonArray = JSONArray()
            if (dnsType == 1) {//custom
                val dnsObject = JSONObject()
                dnsObject.put("ip", dnsEditText.text.toString().trim { it <= ' ' })
                jsonArray.put(dnsObject)
            }
            pppoeObject.put("dns", jsonArray)

            jsonObject.put("pppoe", pppoeObject)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jsonObject.toString()
    }

    /**
     * Builds {"config":{wifi?, admin?, wan:{type:"pppoe", pppoe:{account, password, dns?}}}}.
     * Unlike buildPppoeConfigJson, dns here is a list of plain strings, for example
     * ["2001:db8::1"], and the key is left out entirely in auto mode.
     */
    private fun buildWanConfigJson(): String {
        val parentObject = JSONObject()
        try {//set config object
            val configObject = JSONObject()
            val activity = activity as InternetSettingActivity

            val wifiSsid = activity.wifiName
            val wifiPassword = activity.wifiPassword
            val adminPassword = activity.adminPassword
            // Wi-Fi is added only when both the SSID and the password are non-empty. The admin
            // block only needs a non-empty admin password.
            if (!StringUtils.isEmpty(wifiSsid) && !StringUtils.isEmpty(wifiPassword)) {

                val wifiResponse = WifiResponse(wifiSsid ?: "", wifiPassword ?: "")
                configObject.put("wifi", JSONObject(GsonUtils.INSTANCE.gson().toJson(wifiResponse)))
            }

            if (!StringUtils.isEmpty(adminPassword)) {
                val adminResponse = AdminResponse(adminPassword ?: "")
                configObject.put("admin", JSONObject(GsonUtils.INSTANCE.gson().toJson(adminResponse)))
            }

            //set wan object
            val wanObject = JSONObject()
            val pppoeObject = JSONObject()
            pppoeObject.put("account", accountEditText.text.toString().trim { it <= ' ' })
            pppoeObject.put("password", passwordEditText.text.toString())
            val jsonArray = JSONArray()
            if (dnsType == 1) {//custom
                jsonArray.put(dnsEditText.text.toString().trim { it <= ' ' })
                pppoeObject.put("dns", jsonArray)
            }

            wanObject.put("type", "pppoe")
            wanObject.put("pppoe", pppoeObject)
            configObject.put("wan", wanObject)

            parentObject.put("config", configObject)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return parentObject.toString()
    }

    /**
     * Order matters: IPv6 values fill the fields first, and non-null IPv4 values then replace the
     * account and password. dnsType is set before the DNS setText call so that the text watcher's
     * updateSaveEnabled sees the new mode.
     */
    private fun fillFields() {
        accountEditText.setText(wanNetInfo6?.account)
        passwordEditText.setText(wanNetInfo6?.password)
        copyCredentialImageView.isSelected = wanNetInfo6?.shareIPv4Credentials ?: false

        if (wanNetInfo6 != null) {
            val dnsList = wanNetInfo6?.dns
            // Only the first DNS entry is used. The !! throws if that entry's ip is null.
            if (dnsList?.isNotEmpty() == true) {
                dnsType = 1
                dnsEditText.setText(dnsList[0].ip)
                dnsEditText.setSelection(dnsList[0].ip!!.length)
            } else {
                dnsType = 0
            }
        } else {
            dnsType = 0
        }
        if (wanNetInfo4 != null) {
            accountEditText.setText(wanNetInfo4?.account)
            passwordEditText.setText(wanNetInfo4?.password)
        }

        // Forced on and disabled regardless of the argument value. Nothing else in this class
        // changes it, so share_ipv4_credentials is sent as true.
        copyCredentialImageView.isSelected = true
        copyCredentialImageView.isEnabled = false

        showDnsLayout(dnsType)
    }

    /**
     * Checks the account, then the password, then (in custom mode only) the DNS. The password is
     * trimmed only for this check, so "  " fails. Only the DNS branch updates the error text and
     * color.
     */
    private fun validateInputs(): Boolean {
        val accountStr = accountEditText.text.toString().trim { it <= ' ' }
        val inputsValid = !StringUtils.isEmpty(accountStr)
        if (inputsValid) {
            val passwordStr = passwordEditText.text.toString().trim { it <= ' ' }
            val passwordValid = !StringUtils.isEmpty(passwordStr)
            if (!passwordValid) {
                return false
            }

            val dnsStr = dnsEditText.text.toString().trim { it <= ' ' }
            return if (dnsType == 0) {
                true
            } else {
                if (StringUtils.isEmpty(dnsStr)) {
                    invalidDnsTextView.visibility = View.GONE
                    context?.let {
                        dnsEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title))
                    }
                    false
                } else {
                    val validDns = InetAddressValidator.getInstance().isValidInet6Address(dnsEditText.text.toString().trim())
                    invalidDnsTextView.visibility = if (!validDns) View.VISIBLE else View.GONE
                    context?.let {
                        dnsEditText.setTextColor(ContextCompat.getColor(it, if (validDns) R.color.text_title else R.color.text_warning))
                    }
                    if (!validDns) {
                        invalidDnsTextView.visibility = View.VISIBLE
                        context?.let {
                            dnsEditText.setTextColor(ContextCompat.getColor(it, R.color.text_warning))
                        }
                    }
                    validDns
                }

            }
        }
        return false
    }

    companion object {
        /**
         * These argument keys are read back in onCreateView, and the two Parcelable values may be
         * null.
         */
        fun newInstance(enableSave: Boolean, isAddRouter: Boolean, wanNetInfo6: PPPoe6?, wanNetInfo4: PPPoe?): PppoeSettingFragment {
            val args = Bundle()
            val fragment = PppoeSettingFragment()
            args.putBoolean("extraEnableSave", enableSave)
            args.putBoolean("extraIsAddRouter", isAddRouter)
            args.putParcelable("wanNetInfo6", wanNetInfo6)
            args.putParcelable("wanNetInfo4", wanNetInfo4)
            fragment.arguments = args

            return fragment
        }
    }
}
