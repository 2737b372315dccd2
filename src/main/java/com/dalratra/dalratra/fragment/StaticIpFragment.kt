/*
 * Lets the user enter a static WAN setup (IP, subnet mask, gateway, a primary DNS and an optional
 * second DNS), checks it, and sends it to the server as JSON. Arguments can prefill the fields
 * from a NetInfoResponse and set an add-router flag. Text watchers only enable save once the
 * required fields are non-blank, while losing focus runs the full format and subnet check for that
 * field. A save click checks every field again and then takes one of two paths: it posts the full
 * router config at once, or it asks for confirmation and posts only the WAN update. The companion
 * helpers work out broadcast and network addresses octet by octet, and the request field lets only
 * one save be in flight at a time.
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
import com.dalratra.dalratra.activity.BindInternetSettingSuccessfulActivity
import com.dalratra.dalratra.activity.InternetSettingActivity
import com.dalratra.dalratra.activity.InternetSettingsActivity
import com.dalratra.dalratra.activity.RebootCountDownPopupActivity
import com.dalratra.dalratra.activity.BaseActivity
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.response.AdminResponse
import com.dalratra.dalratra.model.response.NetInfoResponse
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
import kotlin.math.pow

/**
 * The add-router path assumes the host is an InternetSettingActivity, and the WAN path casts the
 * host to BaseActivity without a check.
 */
class StaticIpFragment : BaseFragment() {

    companion object {
        
        /**
         * Use this factory so the values travel in the fragment arguments. netInfo must be a
         * NetInfoResponse JSON string, which onCreateView parses with Gson. isAddRouter decides
         * which request onSaveClick sends.
         */
        fun newInstance(
            netInfo: String,
            isAddRouter: Boolean
        ): StaticIpFragment {
            val fragment = StaticIpFragment()
            val bundle = Bundle()
            bundle.putString("extraStaticFragment", netInfo)
            bundle.putBoolean("extraIsAddRouter", isAddRouter)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Converts each binary octet to decimal text through binaryToInt, and a null entry becomes
         * "". Example: "00001010" gives "10".
         */
        private fun binaryStringsToDecimal(binaryOctets: Array<String?>): Array<String> {
            val outputOctets = Array(binaryOctets.size) { "" }
            for (i in binaryOctets.indices) {
                val binaryOctet = binaryOctets[i]
                outputOctets[i] = if (binaryOctet != null) binaryToInt(binaryOctet).toString() else ""
            }
            return outputOctets
        }

        /**
         * Returns exactly eight binary digits. A shorter result is left-padded with zeros, so 10
         * gives "1010" and then "00001010".
         */
        private fun toPaddedBinary(input: Int): String {
            val base2 = Integer.toBinaryString(input)
            var leftPad = 8 - base2.length
            var leftPadZeros = ""
            if (leftPad > 0) {
                while (leftPad > 0) {
                    leftPadZeros += "0"
                    leftPad--
                }
            }
            // The while loop always leaves leftPad at zero, so this branch runs only when the
            // result has more than eight digits. For a negative input, toBinaryString returns 32
            // digits and substring(24, 32) keeps the low eight, so -246 gives "00001010".
            return if (leftPad < 0) {
                base2.substring(24, 32)
            } else leftPadZeros + base2
        }

        // Note: overwrites ipOrGateAddress with (~mask | address) for each octet.
        fun computeBroadcastAddress(maskAddress: Array<String>, ipOrGateAddress: Array<String>): Array<String> {
            // seg is sized by the mask but the loop runs over the address, so the mask needs at
            // least as many octets as the address. Any extra mask slots stay null and come back as
            // "".
            val seg = arrayOfNulls<String>(maskAddress.size)
            for (i in ipOrGateAddress.indices) {
                // Inverting a 0..255 mask sets every high bit, so the stored text is often
                // negative. Mask 255 with address 10 gives -256 or 10 = -246, stored as "-246".
                // Mask 0 gives -1 whatever the address is.
                ipOrGateAddress[i] =
                    (maskAddress[i].toInt().inv() or ipOrGateAddress[i].toInt()).toString()
                // Only the low eight bits survive the padded-binary round trip, so "-246" becomes
                // 10 and "-1" becomes 255. The returned array holds 0..255 values, while
                // ipOrGateAddress keeps the raw negative text.
                seg[i] = toPaddedBinary(ipOrGateAddress[i].toInt())
            }
            return binaryStringsToDecimal(seg)
        }

        /**
         * Reads the string as unsigned binary, most significant digit first. For "00001010", exp
         * falls from 7 to 0 and only the 2^3 and 2^1 terms add, giving 10. A non-digit character
         * makes toInt throw NumberFormatException.
         */
        private fun binaryToInt(binaryOctet: String): Int {
            var exp = binaryOctet.length
            var sum = 0
            for (element in binaryOctet) {
                val bitNum = element.toString()
                exp--
                sum += (bitNum.toInt()
                        * 2.0.pow(exp.toDouble())).toInt()
            }
            return sum
        }
    }

    /**
     * The save request in flight. Both submit methods send only while it is null, their listeners'
     * cleanup sets it back to null, and onStop cancels and clears it.
     */
    private var request: BaseRequest<*>? = null
    private var pendingRequest: BaseRequest<*>? = null

    /**
     * Parsed from the arguments in onCreateView and used only to prefill the fields.
     */
    private var netInfo: NetInfoResponse? = null
    /**
     * When true, save sends the full router config with no prompt. When false, the user confirms
     * first and only the WAN update is sent.
     */
    private var isAddRouter = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Every lateinit view is bound before any listener is attached or fillFieldsFromNetInfo
        // runs. This order matters because setText fires the watchers, and they read saveTextView
        // through updateSaveButton.
        val view = inflater.inflate(R.layout.dalratra_activity_static_ip, container, false)

        invalidIpView = view.findViewById(R.id.text_ip_invalid)
        ipEditText = view.findViewById(R.id.edit_text_ip)
        subnetMaskEditText = view.findViewById(R.id.edit_text_subnet_mask)
        invalidSubnetMaskView = view.findViewById(R.id.text_subnet_mask_invalid)
        invalidGatewayView = view.findViewById(R.id.text_gateway_invalid)
        gatewayEditText = view.findViewById(R.id.edit_text_gateway)
        invalidDnsView = view.findViewById(R.id.text_dns_invalid)
        dnsEditText = view.findViewById(R.id.edit_text_dns)
        invalidDnsOptionalView = view.findViewById(R.id.text_dns_optional_invalid)
        dnsOptionalEditText = view.findViewById(R.id.edit_text_dns_optional)
        saveTextView = view.findViewById(R.id.text_save)

        // These watchers only recheck that the required fields are non-blank. Format and subnet
        // checks wait for focus loss or a save click. The optional DNS has no watcher, in line
        // with updateSaveButton ignoring it.
        ipEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
                updateSaveButton()
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        dnsEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
                updateSaveButton()
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        subnetMaskEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
                updateSaveButton()
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        gatewayEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
                updateSaveButton()
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        view.findViewById<View>(R.id.layout_static_enter).setOnClickListener { v: View? -> openInternetSettings() }
        saveTextView.setOnClickListener { v: View? -> onSaveClick() }

        // Focus listeners fire on both gain and loss. Each update*State method tells the two apart
        // with hasFocus: it clears the warning on gain and validates on loss.
        ipEditText.onFocusChangeListener =
            OnFocusChangeListener { _: View?, _: Boolean -> updateIpState() }
        subnetMaskEditText.onFocusChangeListener =
            OnFocusChangeListener { _: View?, _: Boolean -> updateSubnetMaskState() }
        gatewayEditText.onFocusChangeListener =
            OnFocusChangeListener { _: View?, _: Boolean -> updateGatewayState() }
        dnsEditText.onFocusChangeListener =
            OnFocusChangeListener { _: View?, _: Boolean -> updateDnsState() }
        dnsOptionalEditText.onFocusChangeListener =
            OnFocusChangeListener { _: View?, _: Boolean -> updateDnsOptionalState() }

        // Arguments are read after the listeners exist, so prefilled text goes through the
        // watchers. Without a netInfo string the fields stay empty.
        val arguments = arguments
        if (arguments != null) {
            isAddRouter = arguments.getBoolean("extraIsAddRouter", false)
            val netInfoStr = arguments.getString("extraStaticFragment")
            if (netInfoStr != null) {
                netInfo = GsonUtils.INSTANCE.gson().fromJson(
                    netInfoStr,
                    NetInfoResponse::class.java
                )
                fillFieldsFromNetInfo()
            }
        }
        // Sets the starting enabled state explicitly, since no watcher fires when nothing was
        // prefilled.
        updateSaveButton()
        return view
    }

    override fun onStop() {
        super.onStop()

        // Cancels any save still in flight when the fragment stops. Clearing the field lets a
        // later save pass the request == null guard again.
        if (request != null) {
            request!!.cancel()
            request = null
        }
        if (pendingRequest != null) {
            pendingRequest!!.cancel()
            pendingRequest = null
        }
    }

    /**
     * Each field has a warning view that validation shows or hides, and a text colour that
     * switches between text_title and text_warning.
     */
    private lateinit var invalidIpView: View
    private lateinit var invalidSubnetMaskView: View
    private lateinit var invalidGatewayView: View
    private lateinit var invalidDnsView: View
    private lateinit var invalidDnsOptionalView: View

    private lateinit var ipEditText: EditText
    private lateinit var subnetMaskEditText: EditText
    private lateinit var gatewayEditText: EditText
    private lateinit var dnsEditText: EditText
    private lateinit var dnsOptionalEditText: EditText

    private lateinit var saveTextView: View

    /**
     * When StringUtils.isEmpty reports true for the text, the field shows no warning yet still fails, and save
     * is disabled. Otherwise the value is checked and the warning and colour follow the result.
     * The mask and gateway checks follow the same pattern.
     */
    private fun validateIp(): Boolean {
        return if (StringUtils.isEmpty(ipEditText.text.toString())) {
            invalidIpView.visibility = View.GONE
            context?.also { ipEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title)) }
            saveTextView.isEnabled = false
            false
        } else {
            // Non-empty text goes through validateFieldValue, which for the IP key also rejects
            // the subnet's network and broadcast addresses.
            val valid = validateFieldValue(ipEditText.text.toString(), "staticInternetIp")
            invalidIpView.visibility = if (valid) View.GONE else View.VISIBLE
            context?.also { ipEditText.setTextColor(ContextCompat.getColor(it, if (valid) R.color.text_title else R.color.text_warning)) }
            valid
        }
    }

    private fun validateSubnetMask(): Boolean {
        return if (StringUtils.isEmpty(subnetMaskEditText.text.toString())) {
            invalidSubnetMaskView.visibility = View.GONE
            context?.also { subnetMaskEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title)) }
            saveTextView.isEnabled = false
            false
        } else {
            // A mask that makes the current IP a network or broadcast address is still reported
            // valid here. validateFieldValue flags the IP field instead.
            val valid = validateFieldValue(
                subnetMaskEditText.text.toString(),
                "staticInternetMask"
            )
            invalidSubnetMaskView.visibility = if (valid) View.GONE else View.VISIBLE
            context?.also { subnetMaskEditText.setTextColor(ContextCompat.getColor(it, if (valid) R.color.text_title else R.color.text_warning)) }
            valid
        }
    }

    private fun validateGateway(): Boolean {
        return if (StringUtils.isEmpty(gatewayEditText.text.toString())) {
            invalidGatewayView.visibility = View.GONE
            context?.also { gatewayEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title)) }
            saveTextView.isEnabled = false
            false
        } else {
            val valid = validateFieldValue(gatewayEditText.text.toString(), "staticInternetGate")
            invalidGatewayView.visibility = if (valid) View.GONE else View.VISIBLE
            context?.also { gatewayEditText.setTextColor(ContextCompat.getColor(it, if (valid) R.color.text_title else R.color.text_warning)) }
            valid
        }
    }

    private fun validateDns(): Boolean {
        // Unlike the IP, mask and gateway checks, an empty primary DNS does not disable save here.
        // It still returns false, so allFieldsValid fails.
        return if (StringUtils.isEmpty(dnsEditText.text.toString())) {
            invalidDnsView.visibility = View.GONE
            context?.also { dnsEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title)) }
            false
        } else {
            val valid = validateFieldValue(dnsEditText.text.toString(), "staticInternetDns")
            invalidDnsView.visibility = if (valid) View.GONE else View.VISIBLE
            context?.also { dnsEditText.setTextColor(ContextCompat.getColor(it, if (valid) R.color.text_title else R.color.text_warning)) }
            valid
        }
    }

    /**
     * The optional DNS passes outright when StringUtils.isEmpty reports true for its text. Only other values are
     * checked.
     */
    private fun validateDnsOptional(): Boolean {
        return if (StringUtils.isEmpty(dnsOptionalEditText.text.toString())) {
            invalidDnsOptionalView.visibility = View.GONE
            context?.also { dnsOptionalEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title)) }
            true
        } else {
            val valid = validateFieldValue(dnsOptionalEditText.text.toString(), "staticInternetDns")
            invalidDnsOptionalView.visibility = if (valid) View.GONE else View.VISIBLE
            context?.also { dnsOptionalEditText.setTextColor(ContextCompat.getColor(it, if (valid) R.color.text_title else R.color.text_warning)) }
            valid
        }
    }

    /**
     * Returns false when NetworkUtils2.isValidStaticIp rejects the text for its key. Only the IP
     * and mask keys go on to the subnet check, so gateway and DNS values pass on format alone.
     */
    private fun validateFieldValue(fieldValue: String, fieldKey: String): Boolean {
        if (!NetworkUtils2.isValidStaticIp(fieldValue, fieldKey)) {
            return false
        }

        if (("staticInternetIp" == fieldKey) || ("staticInternetMask" == fieldKey)) {
            val fieldSegments =
                fieldValue.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            if (isNetworkOrBroadcastAddress(fieldSegments, fieldKey)) {
                // For the IP key such an address fails. For the mask key the mask itself stays
                // valid and the warning moves to the IP field, so the conflicting value is the one
                // marked.
                if ("staticInternetMask" != fieldKey) {
                    return false
                }
                invalidIpView.visibility = View.VISIBLE
                context?.also { ipEditText.setTextColor(ContextCompat.getColor(it, R.color.text_warning)) }
            }
        }

        return true
    }

    // True when the checked address equals the subnet's broadcast or network address.
    private fun isNetworkOrBroadcastAddress(
        addressSegments: Array<String>,
        validateFieldKey: String?
    ): Boolean {
        // Shadowing the parameter lets the mask branch swap in the IP octets.
        var addressSegments = addressSegments
        // The mask is always read from its field, even when the value being checked is the IP.
        val mask = subnetMaskEditText.text.toString()
        var maskSegmentsLocal = mask.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()

        // When the mask is being checked, the address tested is the current IP. If the IP text
        // fails its own format check, the pair counts as neither address.
        if ("staticInternetMask" == validateFieldKey) {
            val ip = ipEditText.text.toString()
            if (!NetworkUtils2.isValidStaticIp(ip, "staticInternetIp")) {
                return false
            }
            addressSegments = ip.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
        }

        // Counts as neither address when either text has an empty octet or
        // NetworkUtils2.isContiguousMask rejects the mask. The split drops only trailing empties:
        // "" gives an empty array, while "1..2.3" keeps an inner "".
        if (hasEmptyPart(maskSegmentsLocal) || hasEmptyPart(addressSegments) || !NetworkUtils2.isContiguousMask(
                maskSegmentsLocal
            )
        ) {
            return false
        }

        // Order matters here. computeBroadcastAddress overwrites addressSegments with the broadcast
        // octets, and networkAddress then ANDs the mask with that array. The result is still the
        // network address because mask & (~mask | a) == mask & a. For the last octet of a /24 this
        // is 0 & 255 = 0.
        val broadcastAddress = computeBroadcastAddress(maskSegmentsLocal, addressSegments)
        val networkAddress = networkAddress(maskSegmentsLocal, addressSegments)

        // The target is re-split from the field text because addressSegments no longer holds the
        // entered address. Any other key leaves four "" octets.
        var targetSegments = arrayOf("", "", "", "")
        if (("staticInternetIp" == validateFieldKey) || ("staticInternetMask" == validateFieldKey)) {
            val ip = ipEditText.text.toString()
            targetSegments = ip.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
        } else if ("staticInternetGate" == validateFieldKey) {
            val gateway = gatewayEditText.text.toString()
            targetSegments = gateway.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
        } else if ("staticInternetDns" == validateFieldKey) {
            val dns = dnsEditText.text.toString()
            targetSegments = dns.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
        }

        return if (addressesEqual(
                broadcastAddress,
                targetSegments
            )
        ) {
            true
        } else addressesMatch(
            networkAddress,
            targetSegments
        )
    }

    /**
     * ANDs each octet of maskSegments with the matching octet of maskSegmentsLocal, writes the
     * result back into the array passed in, and returns the same values as decimal text. One side
     * is a 0..255 mask, so the result stays in 0..255 even when maskSegmentsLocal holds the
     * negative text from computeBroadcastAddress: 255 and -246 gives 10, and 0 and -1 gives 0.
     */
    private fun networkAddress(
        maskSegments: Array<String>,
        maskSegmentsLocal: Array<String>
    ): Array<String> {
        var maskSegmentsLocal = maskSegmentsLocal
        val seg = arrayOfNulls<String>(maskSegments.size)
        for (i in maskSegmentsLocal.indices) {
            maskSegmentsLocal[i] =
                (maskSegments[i].toInt() and maskSegmentsLocal[i].toInt()).toString()
            seg[i] = toPaddedBinary(maskSegmentsLocal[i].toInt())
        }
        maskSegmentsLocal = binaryStringsToDecimal(seg)
        return maskSegmentsLocal
    }

    /**
     * True for an array with no entries or with any "" entry. With the split used above, this
     * catches empty text as well as doubled or leading dots, such as ".1.2.3".
     */
    private fun hasEmptyPart(maskSegments: Array<String>): Boolean {
        return maskSegments.isEmpty() || maskSegments.contains("")
    }

    /**
     * Compares octets 0 to 3 as text, so both arrays need at least four entries. "01" does not
     * equal "1", and entries past the fourth are not compared.
     */
    private fun addressesEqual(broadcastAddress: Array<String>, anotherAddress: Array<String>): Boolean {
        return broadcastAddress[0] == anotherAddress[0] && broadcastAddress[1] == anotherAddress[1] && broadcastAddress[2] == anotherAddress[2] && broadcastAddress[3] == anotherAddress[3]
    }

    /**
     * The same four-octet text comparison, applied to the network address.
     */
    private fun addressesMatch(networkAddress: Array<String>, anotherAddress: Array<String>): Boolean {
        return networkAddress[0] == anotherAddress[0] && networkAddress[1] == anotherAddress[1] && networkAddress[2] == anotherAddress[2] && networkAddress[3] == anotherAddress[3]
    }

    /**
     * The && chain stops at the first failing field, so only that field's warning is refreshed and
     * later fields keep their previous state. The order is IP, gateway, mask, DNS, then optional
     * DNS.
     */
    private fun allFieldsValid(): Boolean {
        return validateIp() && validateGateway() && validateSubnetMask() && validateDns() && validateDnsOptional()
    }

    fun onSaveClick() {
        // When a field fails, only its warning changes. No request is sent and no message is
        // shown.
        if (allFieldsValid()) {
            if (isAddRouter) {
                submitRouterConfig()
            } else {
                showConfirmDialog()
            }
        }
    }

    private fun showConfirmDialog() {
        // Without a host activity nothing happens. Only the positive button has a listener, and it
        // dismisses the dialog before submitWanConfig runs.
        val activity = activity
        if (activity != null) {
            val dialog = CenterPopupDialog(activity, null,
                R.drawable.img_warning,
                null, getString(R.string.trans0229),
                getString(R.string.trans0024),
                getString(R.string.trans0025)
            )
            dialog.setPositiveClickListener(View.OnClickListener {
                dialog.dismiss()
                submitWanConfig()
            })
            dialog.show()
        }
    }

    /**
     * The request == null check ignores taps while a save is in flight. The host must be an
     * BaseActivity, since the cast is unchecked.
     */
    private fun submitWanConfig() {
        if (request == null && activity != null) {
            (activity as BaseActivity).showLoadingPopup(saveTextView)

            // The mesh id that UtilsManager reports as shown goes into the body as mesh_id.
            val meshId =
                UtilsManager.getInstance(activity).getShownMeshId()
            val body = buildWanJson(meshId)

            // On success the listener opens the reboot countdown with the gateway id from
            // UtilsManager, then finishes the activity. cleanup clears request so another save can
            // go out.
            request = Server.getInstance().meshConfigWanNetUpdate(false,
                body,
                object : DefaultAuthVolleyListener<String>(activity) {
                    override fun onSuccess(response: String) {
                        startActivity(
                            Intent(
                                activity,
                                RebootCountDownPopupActivity::class.java
                            )
                                .putExtra(
                                    "extraRouterSn",
                                    UtilsManager.getInstance(activity).getGatewayId()
                                )
                        )
                        activity?.finish()
                    }

                    override fun cleanup() {
                        request = null
                        (activity as? BaseActivity)?.dismissPopup()
                    }
                }) as BaseRequest<*>
        }
    }

    /**
     * Builds {"mesh_id": meshId, "type": "static", "static": {"netinfo": ...}}. A JSONException is
     * only printed, and whatever was already put is still returned.
     */
    private fun buildWanJson(meshId: String): String {
        val json = JSONObject()
        try {
            json.put("mesh_id", meshId)
            json.put("type", "static")
            json.put("static", buildNetInfoJson())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json.toString()
    }

    private fun submitRouterConfig() {
        // The loading popup appears only when the host is a BaseActivity. buildConfigJson and
        // onSuccess cast the host to InternetSettingActivity without a check.
        if (request == null && activity != null) {
            (activity as? BaseActivity)?.showLoadingPopup(saveTextView)
            val body = buildConfigJson()
            request = Server.getInstance().meshConfigUpdate(true,
                body,
                object : DefaultAuthVolleyListener<String>(activity, true) {
                    override fun onSuccess(response: String) {
                        if (activity != null) {
                            // The Wi-Fi name, the passwords and the router are read from the host
                            // and passed on only when isAbnormalUpperLayer is true. Otherwise only
                            // that flag is sent.
                            val isAbnormalUpperLayerActivity =
                                (activity as InternetSettingActivity).isAbnormalUpperLayer
                            val wifiName =
                                (activity as InternetSettingActivity).wifiName
                            val wifiPassword =
                                (activity as InternetSettingActivity).wifiPassword
                            val adminPassword =
                                (activity as InternetSettingActivity).adminPassword
                            val intent = Intent(
                                activity,
                                BindInternetSettingSuccessfulActivity::class.java
                            )
                            intent.putExtra(
                                "extraInternetAbnormalUpperLayerActivity",
                                isAbnormalUpperLayerActivity
                            )
                            if (isAbnormalUpperLayerActivity) {
                                intent.putExtra("extraWifiName", wifiName)
                                intent.putExtra("extraWifiPassword", wifiPassword)
                                intent.putExtra("extraAdminPassword", adminPassword)
                                intent.putExtra(
                                    "extraRouter",
                                    (activity as InternetSettingActivity).router
                                )
                            }
                            startActivity(intent)
                            activity?.finish()
                        }
                    }

                    // Error code 999 gets the fixed trans0039 text. Any other code uses the
                    // prompt's messageId. Nothing is shown when the host is not an BaseActivity.
                    override fun onFailure(errorPrompt: ErrorPrompt) {
                        if (activity != null) {
                            val errorCode = errorPrompt.errorCode
                            val activity = activity as? BaseActivity ?: return
                            activity.showToast(
                                if (errorCode == 999) getString(
                                    R.string.trans0039
                                ) else getString(errorPrompt.messageId)
                            )
                        }
                    }

                    override fun cleanup() {
                        (activity as? BaseActivity)?.dismissPopup()
                        request = null
                    }
                }) as BaseRequest<*>
        }
    }

    /**
     * Shape: {"config": {"wifi"?, "admin"?, "wan": {"type": "static", "static": {"netinfo":
     * ...}}}}. "wifi" is added only when StringUtils.isEmpty is false for both the name and the password, and
     * "admin" only when it is false for the admin password.
     */
    private fun buildConfigJson(): String {
        val json = JSONObject()
        try {
            val configJson = JSONObject()

            // Each of these three reads uses a cast with no check, so a host that is not an
            // InternetSettingActivity throws ClassCastException here. The JSONException handler
            // does not catch it.
            val wifiName = (activity as InternetSettingActivity).wifiName
            val wifiPassword = (activity as InternetSettingActivity).wifiPassword
            val adminPassword = (activity as InternetSettingActivity).adminPassword
            // StringUtils.isEmpty is true for null, so the !! below only ever sees non-null
            // values.
            if (!StringUtils.isEmpty(wifiName) && !StringUtils.isEmpty(wifiPassword)) {
                val wifiBean =
                    WifiResponse(wifiName!!, wifiPassword!!)
                // The bean is serialized with Gson and parsed back into a JSONObject so it nests
                // as an object rather than a quoted string.
                val wifiBeanString = GsonUtils.INSTANCE.gson().toJson(wifiBean)
                configJson.put("wifi", JSONObject(wifiBeanString))
            }

            if (!StringUtils.isEmpty(adminPassword)) {
                val adminBean = AdminResponse(adminPassword!!)
                val adminBeanString = GsonUtils.INSTANCE.gson().toJson(adminBean)
                configJson.put("admin", JSONObject(adminBeanString))
            }

            val wanJson = JSONObject()
            wanJson.put("type", "static")
            wanJson.put("static", buildNetInfoJson())

            configJson.put("wan", wanJson)

            json.put("config", configJson)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return json.toString()
    }

    /**
     * Every value is trimmed of all chars up to ' ', which covers spaces and control characters.
     * The primary DNS is always the first array entry, and the optional one is appended only when
     * StringUtils.isEmpty is false for it, so dns holds one or two entries.
     */
    private fun buildNetInfoJson(): JSONObject {
        val json = JSONObject()
        val netInfoJson = JSONObject()
        val dnsArray = JSONArray()
        try {
            netInfoJson.put("ip", ipEditText.text.toString().trim { it <= ' ' })
            netInfoJson.put("mask", subnetMaskEditText.text.toString().trim { it <= ' ' })
            netInfoJson.put("gateway", gatewayEditText.text.toString().trim { it <= ' ' })
            dnsArray.put(dnsEditText.text.toString().trim { it <= ' ' })
            if (!StringUtils.isEmpty(dnsOptionalEditText.text.toString().trim { it <= ' ' })) {
                dnsArray.put(dnsOptionalEditText.text.toString().trim { it <= ' ' })
            }
            netInfoJson.put("dns", dnsArray)
            json.put("netinfo", netInfoJson)
            return json
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Reached only after a JSONException. json then has no "netinfo" entry, so the caller
        // nests an empty object.
        return json
    }

    /**
     * Started from the activity rather than the fragment, so the result goes to the host
     * activity's onActivityResult under request code 16.
     */
    private fun openInternetSettings() {
        val intent = Intent(activity, InternetSettingsActivity::class.java)
        intent.putExtra("extraInternetSettingType", "static")
        activity?.startActivityForResult(intent, 16)
    }

    private fun updateDnsState() {
        // Gaining focus hides the warning and restores the normal colour while the user edits, and
        // losing focus runs validateDns. The four methods below follow the same pattern for their
        // own fields.
        if (dnsEditText.hasFocus()) {
            invalidDnsView.visibility = View.GONE
            context?.also { dnsEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title)) }
        } else {
            validateDns()
        }
    }

    private fun updateDnsOptionalState() {
        if (dnsOptionalEditText.hasFocus()) {
            invalidDnsOptionalView.visibility = View.GONE
            context?.also { dnsOptionalEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title)) }
        } else {
            validateDnsOptional()
        }
    }

    private fun updateGatewayState() {
        if (gatewayEditText.hasFocus()) {
            invalidGatewayView.visibility = View.GONE
            context?.also { gatewayEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title)) }
        } else {
            validateGateway()
        }
    }

    private fun updateSubnetMaskState() {
        if (subnetMaskEditText.hasFocus()) {
            invalidSubnetMaskView.visibility = View.GONE
            context?.also { subnetMaskEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title)) }
        } else {
            validateSubnetMask()
        }
    }

    private fun updateIpState() {
        if (ipEditText.hasFocus()) {
            invalidIpView.visibility = View.GONE
            context?.also { ipEditText.setTextColor(ContextCompat.getColor(it, R.color.text_title)) }
        } else {
            validateIp()
        }
    }

    /**
     * netInfo.ip must be non-null, because its length is read through !! to put the cursor at the
     * end. Only the first two dns entries are used: the first fills the primary field and the
     * second the optional one.
     */
    private fun fillFieldsFromNetInfo() {
        if (netInfo == null) {
            return
        }

        ipEditText.setText(netInfo!!.ip)
        ipEditText.setSelection(netInfo!!.ip!!.length)
        subnetMaskEditText.setText(netInfo!!.mask)
        gatewayEditText.setText(netInfo!!.gateway)

        val dnsList = netInfo!!.dns
        // A null or empty dns list leaves both DNS fields untouched.
        if (!dnsList.isNullOrEmpty()) {
            dnsEditText.setText(dnsList[0])
            if (dnsList.size >= 2) {
                dnsOptionalEditText.setText(dnsList[1])
            }
        }
    }

    /**
     * Save is enabled once StringUtils.isEmpty is false for all four trimmed required fields. Format and subnet
     * checks run only on focus changes and on save click. The optional DNS has no effect here.
     */
    private fun updateSaveButton() {
        // Example: a field holding only spaces trims to "" and keeps save disabled, though
        // validateIp would pass that untrimmed text on to the format check.
        val ip = ipEditText.text.toString().trim { it <= ' ' }
        val gateway = gatewayEditText.text.toString().trim { it <= ' ' }
        val subnetMask = subnetMaskEditText.text.toString().trim { it <= ' ' }
        val dns = dnsEditText.text.toString().trim { it <= ' ' }

        val isIpValid: Boolean = !StringUtils.isEmpty(ip)
        val isGatewayValid: Boolean = !StringUtils.isEmpty(gateway)
        val isMaskValid: Boolean = !StringUtils.isEmpty(subnetMask)
        val isDnsValid: Boolean = !StringUtils.isEmpty(dns)

        saveTextView.isEnabled = isIpValid && isGatewayValid && isMaskValid && isDnsValid
    }
}
