/*
 * Fragment that edits a static IPv6 WAN setup (address, prefix length, gateway, a primary DNS and
 * an optional DNS) and submits it to the server. newInstance packs the current network info and an
 * add-router flag into the arguments. onCreateView binds the widgets, attaches listeners, reads
 * those arguments and pre-fills the fields. While the user types, updateSaveButton enables saving
 * only when the four required fields are non-empty, and each field is checked and flagged as focus
 * moves. A save tap re-checks every field and asks for confirmation, then sends JSON built from
 * the fields, guarded by the request field; on success it starts a reboot countdown and finishes
 * the host activity.
 */
package com.dalratra.dalratra.fragment

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.laki.wifi.R
import com.dalratra.dalratra.activity.RebootCountDownPopupActivity
import com.dalratra.dalratra.activity.BaseActivity
import com.dalratra.dalratra.model.IPv6
import com.dalratra.dalratra.model.response.BooleanResponse
import com.dalratra.dalratra.model.response.NetInfo6Response
import com.dalratra.dalratra.net.BaseRequest
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.view.CenterPopupDialog
import org.apache.commons.lang3.StringUtils
import org.apache.commons.validator.routines.InetAddressValidator
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StaticFragmentFactory : BaseFragment() {
    companion object {
        /**
         * The Bundle keys written here must match the ones read in onCreateView. A null netInfo is
         * stored as null, and fillFields then returns early and leaves the fields empty.
         */
        fun newInstance(netInfo: NetInfo6Response?, isAddRouter: Boolean): StaticFragmentFactory {
            val fragment = StaticFragmentFactory()
            val args = Bundle()
            args.putParcelable("wanNetInfo6", netInfo)
            args.putBoolean("extraIsAddRouter", isAddRouter)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Holds the in-flight update request so that onStop can cancel it.
     */
    private var request: BaseRequest<*>? = null
    /**
     * Cancelled and cleared in onStop in the same way as request.
     */
    private var pendingRequest: BaseRequest<*>? = null
    private var netInfo: NetInfo6Response? = null
    /**
     * When true, trySave does nothing, so tapping save never leads to a submission.
     */
    private var isAddRouter = false

    // widgets
    private lateinit var invalidIpView: View
    private lateinit var ipEditText: EditText
    private lateinit var invalidPrefixView: View
    private lateinit var prefixEditText: EditText
    private lateinit var invalidGatewayView: View
    private lateinit var gatewayEditText: EditText
    private lateinit var invalidDnsView: View
    private lateinit var dnsEditText: EditText
    private lateinit var invalidDnsOptionalView: View
    private lateinit var dnsOptionalEditText: EditText
    private lateinit var saveTextView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dalratra_fragment_ipv6_setting_static,
                container, false)
        invalidIpView = view.findViewById(R.id.text_ip_invalid)
        ipEditText = view.findViewById(R.id.edit_text_ip)
        invalidPrefixView = view.findViewById(R.id.text_prefix_invalid)
        prefixEditText = view.findViewById(R.id.edit_text_prefix)
        invalidGatewayView = view.findViewById(R.id.text_gateway_invalid)
        gatewayEditText = view.findViewById(R.id.edit_text_gateway)
        invalidDnsView = view.findViewById(R.id.text_dns_invalid)
        dnsEditText = view.findViewById(R.id.edit_text_dns)
        invalidDnsOptionalView = view.findViewById(R.id.text_dns_optional_invalid)
        dnsOptionalEditText = view.findViewById(R.id.edit_text_dns_optional)
        saveTextView = view.findViewById(R.id.text_save)

        // TextWatcher
        val textWatcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSaveButton()
            }

            override fun afterTextChanged(s: Editable?) {}
        }
        ipEditText.addTextChangedListener(textWatcher)
        dnsEditText.addTextChangedListener(textWatcher)
        prefixEditText.addTextChangedListener(textWatcher)
        gatewayEditText.addTextChangedListener(textWatcher)

        // onFocusChangeListener
        saveTextView.setOnClickListener { v: View? -> trySave() }
        // Focus listeners fire both when a field gains focus and when it loses it. The validate
        // methods read hasFocus() from the field rather than the callback argument. They run the
        // check when the field is left and clear any warning when it is entered.
        ipEditText.onFocusChangeListener = OnFocusChangeListener { v: View?, hasFocus: Boolean -> validateIp() }
        prefixEditText.onFocusChangeListener = OnFocusChangeListener { v: View?, hasFocus: Boolean -> validatePrefix() }
        gatewayEditText.onFocusChangeListener = OnFocusChangeListener { v: View?, hasFocus: Boolean -> validateGateway() }
        dnsEditText.onFocusChangeListener = OnFocusChangeListener { v: View?, hasFocus: Boolean -> validateDns() }
        dnsOptionalEditText.onFocusChangeListener = OnFocusChangeListener { v: View?, hasFocus: Boolean -> validateDnsOptional() }
        // Arguments are read after the watcher is attached, so the setText calls in fillFields
        // trigger updateSaveButton. The explicit call afterwards covers the case where there are
        // no arguments.
        val args = arguments
        if (args != null) {
            isAddRouter = args.getBoolean("extraIsAddRouter", false)
            netInfo = args.getParcelable("wanNetInfo6")
            fillFields()
        }
        updateSaveButton()
        return view
    }

    /**
     * Copies the first address and its prefix length, the gateway and up to two DNS entries into
     * the fields, moving each cursor to the end of its text. Addresses after the first and DNS
     * entries after the second are ignored.
     */
    private fun fillFields() {
        val netInfo = netInfo ?: return
        val address: List<IPv6>? = netInfo.address
        val ip = address?.firstOrNull()?.ip
        ipEditText.setText(ip)
        ipEditText.setSelection(ip?.length ?: 0)
        val prefixLength = address?.firstOrNull()?.prefixLength
        prefixEditText.setText(prefixLength.toString())
        prefixEditText.setSelection(prefixEditText.text.length)
        
        val gateway = netInfo.gateway
        gatewayEditText.setText(gateway?.ip)
        gatewayEditText.setSelection(gatewayEditText.text.length)

        val dns = netInfo.dns
        if (dns != null && dns.isNotEmpty()) {
            dnsEditText.setText(dns[0].ip)
            dnsEditText.setSelection(dnsEditText.text.length)
            if (dns.size >= 2) {
                dnsOptionalEditText.setText(dns[1].ip)
                dnsOptionalEditText.setSelection(dnsOptionalEditText.text.length)
            }
        }
    }

    /**
     * Enabled only when IP, gateway, prefix and primary DNS are all non-empty after trimming
     * characters up to and including space. Format is not checked here; the check methods do that.
     * For example, a prefix of three spaces trims to empty and keeps save disabled.
     */
    private fun updateSaveButton() {
        val ip = ipEditText.text.toString().trim { it <= ' ' }
        val gateway = gatewayEditText.text.toString().trim { it <= ' ' }
        val prefix = prefixEditText.text.toString().trim { it <= ' ' }
        val dns = dnsEditText.text.toString().trim { it <= ' ' }
        val enabled = !StringUtils.isEmpty(ip) && !StringUtils.isEmpty(gateway)
                && !StringUtils.isEmpty(prefix) && !StringUtils.isEmpty(dns)
        saveTextView.isEnabled = enabled
    }

    /**
     * A non-empty value is trimmed and checked, showing the warning view and warning color on
     * failure. An empty value hides the warning, restores the title color, disables save and
     * returns false. Color changes are skipped when the fragment has no context. checkGateway
     * follows the same pattern.
     */
    private fun checkIp(): Boolean {
        if (!StringUtils.isEmpty(ipEditText.text.toString())) {
            val ipv6 = isValidAddress(ipEditText.text.toString().trim(), "IPv6")
            invalidIpView.visibility = if (ipv6) View.GONE else View.VISIBLE
            context?.let {
                ipEditText.setTextColor(ContextCompat.getColor(it, 
                        if (ipv6) R.color.text_title else R.color.text_warning))
            }
            return ipv6
        } else {
            invalidIpView.visibility = View.GONE
            context?.let {
                ipEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title))
            }
            saveTextView.isEnabled = false
            return false
        }
    }

    /**
     * Accepts only whole numbers from 1 to 128 inclusive. Text such as "64a" makes toInt throw,
     * which is caught and leaves valid false. For example, "64" passes, while "0" and "129" show
     * the warning.
     */
    private fun checkPrefix(): Boolean {
        if (!StringUtils.isEmpty(prefixEditText.text.toString())) {
            val prefixStr = prefixEditText.text.toString().trim()
            var valid = false
            try {
                val value = prefixStr.toInt()
                valid = value in 1..128
            } catch (e: Exception) {
                e.printStackTrace()
            }
            invalidPrefixView.visibility = if (valid) View.GONE else View.VISIBLE
            context?.let {
                prefixEditText.setTextColor(ContextCompat.getColor(it, 
                        if (valid) R.color.text_title else R.color.text_warning))
            }
            return valid
        } else {
            invalidPrefixView.visibility = View.GONE
            context?.let {
                prefixEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title))
            }
            saveTextView.isEnabled = false
            return false
        }
    }

    // check the ipv6 gateway
    private fun checkGateway(): Boolean {
        if (!StringUtils.isEmpty(gatewayEditText.text.toString())) {
            val ipv6 = isValidAddress(gatewayEditText.text.toString().trim(), "IPv6")
            invalidGatewayView.visibility = if (ipv6) View.GONE else View.VISIBLE
            context?.let {
                gatewayEditText.setTextColor(ContextCompat.getColor(it, 
                        if (ipv6) R.color.text_title else R.color.text_warning))
            }
            return ipv6
        } else {
            invalidGatewayView.visibility = View.GONE
            context?.let {
                gatewayEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title))
            }
            saveTextView.isEnabled = false
            return false
        }
    }

    /**
     * Unlike checkIp, an empty primary DNS returns false without disabling save, so only the
     * return value blocks a submission.
     */
    private fun checkDns(): Boolean {
        if (!StringUtils.isEmpty(dnsEditText.text.toString())) {
            val ipv6 = isValidAddress(dnsEditText.text.toString().trim(), "IPv6")
            invalidDnsView.visibility = if (ipv6) View.GONE else View.VISIBLE
            context?.let {
                dnsEditText.setTextColor(ContextCompat.getColor(it, 
                        if (ipv6) R.color.text_title else R.color.text_warning))
            }
            return ipv6
        } else {
            invalidDnsView.visibility = View.GONE
            context?.let {
                dnsEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title))
            }
            return false
        }
    }

    /**
     * An empty optional DNS counts as valid and returns true, so it never blocks saving. Only
     * non-empty text must be a valid IPv6 address.
     */
    private fun checkDnsOptional(): Boolean {
        if (!StringUtils.isEmpty(dnsOptionalEditText.text.toString())) {
            val ipv6 = isValidAddress(dnsOptionalEditText.text.toString().trim(), "IPv6")
            invalidDnsOptionalView.visibility = if (ipv6) View.GONE else View.VISIBLE
            context?.let {
                dnsOptionalEditText.setTextColor(ContextCompat.getColor(it, 
                        if (ipv6) R.color.text_title else R.color.text_warning))
            }
            return ipv6
        } else {
            invalidDnsOptionalView.visibility = View.GONE
            context?.let {
                dnsOptionalEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title))
            }
            return true
        }
    }

    /**
     * Runs on every focus change of the IP field. While the field holds focus, the warning and
     * warning color are cleared. The other validate methods split their work the same way.
     */
    private fun validateIp() {
        if (!ipEditText.hasFocus()) {
            checkIp()
        } else {
            invalidIpView.visibility = View.GONE
            context?.let { ipEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title)) }
        }
    }

    private fun validatePrefix() {
        if (!prefixEditText.hasFocus()) {
            checkPrefix()
        } else {
            invalidPrefixView.visibility = View.GONE
            context?.let { prefixEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title)) }
        }
    }

    private fun validateGateway() {
        if (!gatewayEditText.hasFocus()) {
            checkGateway()
        } else {
            invalidGatewayView.visibility = View.GONE
            context?.let { gatewayEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title)) }
        }
    }

    private fun validateDns() {
        if (!dnsEditText.hasFocus()) {
            checkDns()
        } else {
            invalidDnsView.visibility = View.GONE
            context?.let { dnsEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title)) }
        }
    }

    private fun validateDnsOptional() {
        if (!dnsOptionalEditText.hasFocus()) {
            checkDnsOptional()
        } else {
            invalidDnsOptionalView.visibility = View.GONE
            context?.let { dnsOptionalEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title)) }
        }
    }

    // validates an IPv6 address or an IPv6 prefix length
    private fun isValidAddress(address: String, itemIpType: String): Boolean {
        var ipv6 = false
        if (itemIpType == "IPv6") {
            ipv6 = InetAddressValidator.getInstance().isValidInet6Address(address)
        } else if (itemIpType == "IPv6Prefix") {
            val prefix = address.toInt()
            ipv6 = prefix in 1..128
        }
        return ipv6
    }

    /**
     * The && chain short-circuits, so once a check fails the later fields are not re-checked or
     * re-colored. For example, with a bad IP the gateway, prefix and DNS warnings keep whatever
     * state they had before.
     */
    private fun isAllValid(): Boolean {
        return checkIp() && checkGateway() && checkPrefix()
                && checkDns() && checkDnsOptional()
    }

    /**
     * Called on save taps. The confirmation dialog appears only when every field passes and the
     * fragment was not opened for adding a router.
     */
    private fun trySave() {
        if (isAllValid() && !isAddRouter) {
            showConfirmDialog()
        }
    }

    /**
     * Nothing is shown if the fragment is no longer attached to an activity. The positive button
     * dismisses the dialog before saving.
     */
    private fun showConfirmDialog() {
        val activity = activity
        if (activity != null) {
            val dialog = CenterPopupDialog(activity, null, R.drawable.img_warning, null,
                    getString(R.string.trans0229),
                    getString(R.string.trans0024),
                    getString(R.string.trans0025))
            dialog.setPositiveClickListener {
                dialog.dismiss()
                saveConfig()
            }
            dialog.show()
        }
    }

    private fun saveConfig() {
        val activity = activity
        // The non-null request blocks a second submission while one is in flight. cleanup and
        // onStop clear it. The host must be an BaseActivity, or the cast throws.
        if (request == null && activity != null) {
            (activity as BaseActivity).showLoadingPopup(saveTextView)
            // The shown mesh id goes into the request body as mesh_id.
            val meshId = UtilsManager.getInstance(activity).getShownMeshId()
            val request = Server.getInstance()
                    .meshConfigWanNetIPv6Update(buildConfigJson(meshId),
                            object : DefaultAuthVolleyListener<BooleanResponse>(activity) {
                                // Resets the in-flight guard and hides the loading popup. The
                                // activity is read again from the fragment because the fragment
                                // may have detached since the request started.
                                override fun cleanup() {
                                    this@StaticFragmentFactory.request = null
                                    if (this@StaticFragmentFactory.activity != null) {
                                        (this@StaticFragmentFactory.activity as BaseActivity).dismissPopup()
                                    }
                                }

                                // The response body is not inspected here. Reaching onSuccess
                                // while attached starts the reboot countdown, passing the gateway
                                // id as extraRouterSn, and then finishes the current activity.
                                override fun onSuccess(response: BooleanResponse) {
                                    if (this@StaticFragmentFactory.activity != null) {
                                        // reboot
                                        val intent = Intent(this@StaticFragmentFactory.activity, RebootCountDownPopupActivity::class.java)
                                        intent.putExtra("extraRebootTime", 60000) // 1 min
                                        intent.putExtra("extraRouterSn",
                                                UtilsManager.getInstance(this@StaticFragmentFactory.activity).getGatewayId())
                                        startActivity(intent)
                                        this@StaticFragmentFactory.activity?.finish()
                                    }
                                }
                            }) as BaseRequest<*>
            // Assigns the field, which the local val of the same name shadows. This assignment
            // arms the in-flight guard checked above.
            this.request = request
        }
    }

    /**
     * Wraps the static settings in an outer body with enabled set to true, type set to static and
     * the mesh id; org.json's put removes the mesh_id key when meshId is null. A JSONException is
     * printed, and whatever was put before it is still returned.
     */
    private fun buildConfigJson(meshId: String?): String {
        val json = JSONObject()
        try {
            json.put("enabled", true)
            json.put("mesh_id", meshId)
            json.put("type", "static")
            json.put("static", buildStaticNetInfo())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json.toString()
    }

    /**
     * With fields 2001:db8::2, 64, 2001:db8::1 and 2001:db8::53 this returns
     * {"netinfo":{"family":"ipv6","address":[{"prefix_length":64,"ip":"2001:db8::2"}],"gateway":{"ip":"2001:db8::1"},"dns":[{"ip":"2001:db8::53"}]}}.
     */
    private fun buildStaticNetInfo(): JSONObject {
        val staticObj = JSONObject()
        val netInfoObj = JSONObject()
        val addressArray = JSONArray()
        val addressObj = JSONObject()
        val gatewayObj = JSONObject()
        val dnsObj = JSONObject()
        val dnsArray = JSONArray()
        try {
            netInfoObj.put("family", "ipv6")
            val prefixLength = prefixEditText.text.toString().trim().toInt()
            addressObj.put("prefix_length", prefixLength)
            addressObj.put("ip", ipEditText.text.toString().trim { it <= ' ' })
            addressArray.put(addressObj)
            netInfoObj.put("address", addressArray)
            gatewayObj.put("ip", gatewayEditText.text.toString().trim { it <= ' ' })
            netInfoObj.put("gateway", gatewayObj)
            dnsObj.put("ip", dnsEditText.text.toString().trim { it <= ' ' })
            dnsArray.put(dnsObj)
            // The optional DNS is appended as a second entry only when it is non-empty, so the dns
            // array holds one or two items.
            val optionDnsIp = dnsOptionalEditText.text.toString().trim { it <= ' ' }
            if (!StringUtils.isEmpty(optionDnsIp)) {
                val optionDnsObj = JSONObject()
                optionDnsObj.put("ip", optionDnsIp)
                dnsArray.put(optionDnsObj)
            }
            netInfoObj.put("dns", dnsArray)
            staticObj.put("netinfo", netInfoObj)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return staticObj
    }

    /**
     * Cancels and nulls any in-flight request when the fragment stops, so the guard in saveConfig
     * does not block a later save.
     */
    override fun onStop() {
        super.onStop()
        if (request != null) {
            request!!.cancel()
            request = null
        }
        if (pendingRequest != null) {
            pendingRequest!!.cancel()
            pendingRequest = null
        }
    }
}
