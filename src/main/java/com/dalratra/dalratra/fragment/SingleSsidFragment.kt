/*
 * Edits one network name, encryption, password and hidden flag that are applied to both the 2.4G
 * and 5G bands, plus each band's channel and bandwidth and a single set of auto-channel options.
 * populate copies a WifiResponse into the views and into the channel2g, channel5g and acs fields,
 * so it can only run after onCreateView has bound the lateinit views. Each row opens a picker
 * activity with its own request code, and onActivityResult writes the choice back into those
 * fields and views. updateChannelViews redraws the auto-channel rows from that state, and each
 * edit calls notifyValidity so the host activity can enable or disable its done action.
 * buildConfigJson later turns the same state into the request body.
 */
package com.dalratra.dalratra.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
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
import com.dalratra.dalratra.activity.BandwidthSelectActivity
import com.dalratra.dalratra.activity.ChannelSelectActivity
import com.dalratra.dalratra.activity.ListSelectActivity
import com.dalratra.dalratra.activity.WifiProtocolPopupActivity
import com.dalratra.dalratra.activity.WifiSettingsActivity
import com.dalratra.dalratra.config.ResourceLabelMap
import com.dalratra.dalratra.feature.ModelFeatures
import com.dalratra.dalratra.listener.FocusHighlighter
import com.dalratra.dalratra.listener.RegexTextWatcher
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.response.Acs
import com.dalratra.dalratra.model.response.Channel
import com.dalratra.dalratra.model.response.WifiResponse
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.util.NetworkUtils2
import com.dalratra.dalratra.view.SlideSwitch
import org.json.JSONException
import org.json.JSONObject

/**
 * Also acts as a SlideSwitch listener and as one settings page of WifiSettingsActivity, which
 * calls buildConfigJson and the error getters on it.
 */
class SingleSsidFragment : BaseFragment(),
    SlideSwitch.SlideListener,
    WifiSettingsActivity.SettingsPage {

    // WifiSettingsActivity's shared option lists (its static Companion field; written as a
    // qualifier, Kotlin would take the nested class of the same name instead).
    private val wifiSettingLists = WifiSettingsActivity.Companion
    private lateinit var nameEdit: EditText
    private lateinit var encryptLayout: View
    private lateinit var encryptText: TextView
    private lateinit var passwordLayout: View
    private lateinit var passwordEdit: EditText
    private lateinit var eyeImage: ImageView
    private lateinit var ssidHideSwitch: SlideSwitch
    private lateinit var ssidHintText: TextView

    private lateinit var autoChannelLayout: View
    private lateinit var autoChannelSwitch: SlideSwitch
    private lateinit var channel2gLayout: View
    private lateinit var channel2gText: TextView
    private lateinit var channel5gLayout: View
    private lateinit var channel5gText: TextView

    // auto channel advanced settings
    private lateinit var triggerMethodLayout: View
    private lateinit var triggerMethodText: TextView
    private lateinit var scanIntervalLayout: View
    private lateinit var scanIntervalText: TextView
    private lateinit var trafficThresholdLayout: View
    private lateinit var trafficThresholdText: TextView
    private lateinit var trafficThresholdHint: TextView

    // bandwidth
    private lateinit var bandwidth2gText: TextView
    private lateinit var bandwidth5gText: TextView

    // internal data
    private var channel2g: Channel? = null
    private var channel5g: Channel? = null
    /**
     * Only the 2.4G channel's acs is read in populate, and this one object is sent under both
     * bands by buildChannelJson.
     */
    private var acs: Acs? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_single_ssid_setting, container, false)
        initView(view)
        return view
    }

    private fun initView(view: View) {
        nameEdit = view.findViewById(R.id.text_wifi_name)
        val nameDivider = view.findViewById<View>(R.id.divider_name)
        nameEdit.onFocusChangeListener = FocusHighlighter(nameDivider)
        // Any change to the SSID text re-checks the form, so clearing the name disables the done
        // action right away.
        nameEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }

            override fun onTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
                notifyValidity()
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })

        encryptLayout = view.findViewById(R.id.layout_encrypt)
        encryptLayout.setOnClickListener { openWifiProtocolPopup() }
        encryptText = view.findViewById(R.id.text_encrypt_method)

        passwordLayout = view.findViewById(R.id.layout_password)
        passwordEdit = view.findViewById(R.id.text_password)
        passwordEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                notifyValidity()
            }

            override fun afterTextChanged(p0: Editable?) {}
        })
        // A second watcher on the same field, separate from the validity watcher above.
        passwordEdit.addTextChangedListener(RegexTextWatcher(passwordEdit))

        eyeImage = view.findViewById(R.id.image_eye)
        eyeImage.isSelected = false
        eyeImage.setOnClickListener { togglePasswordVisibility() }

        ssidHideSwitch = view.findViewById(R.id.image_ssid_switch)
        ssidHintText = view.findViewById(R.id.text_ssid_description)
        // The hint text depends on the device type derived from the stored gateway id, and is set
        // once when the view is built.
        val gatewayId = UtilsManager.getInstance(activity).getGatewayId()
        ssidHintText.text = getString(
            if (NetworkUtils2.getDeviceType(gatewayId) == "M6") {
                R.string.trans0865
            } else {
                R.string.trans0325
            }
        )

        autoChannelLayout = view.findViewById(R.id.layout_auto_channel)
        autoChannelSwitch = view.findViewById(R.id.switch_auto_channel)
        // This switch has its own listener, apart from the fragment-level open and close
        // callbacks, and it flips the mode of both bands together.
        autoChannelSwitch.setSlideListener(object : SlideSwitch.SlideListener {
            override fun open(slideSwitch: View) {
                channel2g?.mode = "auto"
                channel5g?.mode = "auto"

                // A default Acs is created only the first time auto is turned on with no acs, so
                // the advanced rows and the JSON have values. An acs that already exists is kept,
                // including across auto-off and auto-on.
                if (acs == null) {
                    // initial acs values
                    acs = Acs(
                        "on_reboot",
                        "00:00",
                        "23:59",
                        60L,
                        1000000L
                    )
                }

                updateChannelViews()
            }

            override fun close(slideSwitch: View) {
                channel2g?.mode = "manual"
                channel5g?.mode = "manual"

                // Turning auto off keeps acs, and buildChannelJson still sends it with mode
                // "manual".
                updateChannelViews()
            }

        })
        channel2gLayout = view.findViewById(R.id.layout_channel_2g)
        channel2gText = view.findViewById(R.id.text_channel_2g)
        channel2gLayout.setOnClickListener { openChannelSelect(channel2g, "2.4g") }
        channel5gLayout = view.findViewById(R.id.layout_channel_5g)
        channel5gLayout.setOnClickListener { openChannelSelect(channel5g, "5g") }
        channel5gText = view.findViewById(R.id.text_channel_5g)

        // auto channel advanced settings
        triggerMethodLayout = view.findViewById(R.id.layout_trigger_method)
        triggerMethodLayout.setOnClickListener {
            // Maps the stored strategy and window to a preselected row: "in_time" with 01:00 to
            // 06:00 gives 2, any other "in_time" window gives 1, "on_reboot" gives 0, and anything
            // else, including no acs, gives -1.
            val strategy = acs?.switchStrategy
            val selection: Int =
                if (strategy == "in_time") {
                    if (acs!!.beginTime == "01:00" && acs!!.endTime == "06:00") 2 else 1
                } else if (strategy == "on_reboot") 0
                else -1

            // request code: trigger method
            openListSelect(
                44,
                selection,
                wifiSettingLists.modeLabels
            )
        }
        triggerMethodText = view.findViewById(R.id.text_trigger_method)
        scanIntervalLayout = view.findViewById(R.id.layout_scan_interval)
        scanIntervalLayout.setOnClickListener {
            // Preselects the row whose option text equals the shown interval. For example, shown
            // text "60" matches option "60" if that option exists, and no match gives -1.
            val selection: Int =
                try {
                    wifiSettingLists.frequencyOptions.indexOf(scanIntervalText.text.toString())
                } catch (e: Exception) {
                    -1
                }

            // request code: scan interval
            openListSelect(
                45,
                selection,
                wifiSettingLists.frequencyOptions
            )
        }
        scanIntervalText = view.findViewById(R.id.text_scan_interval)
        trafficThresholdLayout = view.findViewById(R.id.layout_traffic_threshold)
        trafficThresholdLayout.setOnClickListener {
            // Matches the whole shown text, such as "1Mbps", against the options, so the display
            // format must match the option strings exactly.
            val selection: Int =
                try {
                    wifiSettingLists.rateLimitOptions.indexOf(trafficThresholdText.text.toString())
                } catch (e: Exception) {
                    -1
                }

            // request code: traffic threshold
            openListSelect(
                46,
                selection,
                wifiSettingLists.rateLimitOptions
            )
        }
        trafficThresholdText = view.findViewById(R.id.text_traffic_threshold)
        trafficThresholdHint = view.findViewById(R.id.hint_traffic_threshold)

        // bandwidth
        val bandwidth2gLayout = view.findViewById<View>(R.id.layout_bandwidth_2g)
        bandwidth2gLayout.setOnClickListener { openBandwidthSelect(channel2g, "2.4g") }
        bandwidth2gText = view.findViewById(R.id.text_bandwidth_2g)
        val bandwidth5gLayout = view.findViewById<View>(R.id.layout_bandwidth_5g)
        bandwidth5gLayout.setOnClickListener { openBandwidthSelect(channel5g, "5g") }
        bandwidth5gText = view.findViewById(R.id.text_bandwidth_5g)
    }

    /**
     * Fragment-level slide callback; only the hide-SSID switch is acted on here, the auto channel
     * switch has its own listener.
     */
    override fun close(slideSwitch: View) {
        if (slideSwitch.id == R.id.image_ssid_switch) {
            notifyValidity()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed pickers leave all state unchanged.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            // channel select
            36 -> onChannelResult(data)
            // bandwidth select
            38 -> onBandwidthResult(data)

            // trigger method
            44 -> {
                // A null data ends handling here, while a missing extra yields -1.
                val position =
                    data?.getIntExtra("extraSelectPosition", -1) ?: return
                // Position 0 only changes the strategy; positions 1 and 2 also reset the time
                // window to the values that the trigger method click handler uses to tell them
                // apart.
                acs?.switchStrategy = wifiSettingLists.rebootOptions[position]

                if (position == 1) {
                    acs?.apply {
                        beginTime = "00:00"
                        endTime = "23:59"
                    }
                } else if (position == 2) {
                    acs?.apply {
                        beginTime = "01:00"
                        endTime = "06:00"
                    }
                }

                // Sets the label text, then updateChannelViews recomputes the trigger label from
                // acs and overwrites it.
                onListResult(position, wifiSettingLists.modeLabels, triggerMethodText)
            }

            // scan interval
            45 -> {
                val position =
                    data?.getIntExtra("extraSelectPosition", -1) ?: return
                // Options are stored in minutes and acs.interval in seconds, so option "30"
                // becomes 1800. updateChannelViews divides by 60 to show it again.
                acs?.interval = wifiSettingLists.frequencyOptions[position].toLong() * 60

                onListResult(
                    position,
                    wifiSettingLists.frequencyOptions,
                    scanIntervalText
                )
            }

            // traffic threshold
            46 -> {
                val position =
                    data?.getIntExtra("extraSelectPosition", -1) ?: return
                val selectedThreshold = wifiSettingLists.rateLimitOptions[position]
                if (acs != null) {
                    // Drops the last four characters of the option and stores bits per second. For
                    // example, "5Mbps" becomes "5" and then 5000000; updateChannelViews divides by
                    // 1000000 to show "5Mbps".
                    val threshold = selectedThreshold.substring(0, selectedThreshold.length - 4)
                    acs?.trafficThreshold = threshold.toLong() * 1000000
                }
                // Called even when acs is null, so the label changes, but updateChannelViews keeps
                // the rows hidden without acs.
                onListResult(
                    position,
                    wifiSettingLists.rateLimitOptions,
                    trafficThresholdText
                )
            }

            // wifi encrypt select
            35 -> {
                if (data != null) {
                    val result = data.getStringExtra(
                        "extraGuestWifiProtocol"
                    ) ?: return

                    // Shows the mapped label for the protocol key, or a fallback string when the
                    // key has no label.
                    encryptText.text = ResourceLabelMap.INSTANCE.getLabel(result)
                        ?: getText(R.string.trans0556)

                    // The password row is hidden for "open" in any case, but the typed password
                    // stays in the field.
                    if ("open".equals(result, ignoreCase = true)) {
                        passwordLayout.visibility = View.GONE
                    } else {
                        passwordLayout.visibility = View.VISIBLE
                    }
                }

                // Runs even when data is null, because the encryption label drives the password
                // rule in isFormValid.
                notifyValidity()
            }
        }
    }

    /**
     * Recomputes everything from channel2g.mode, acs and the gateway's features, so it can be
     * called after any change and overwrites texts set elsewhere.
     */
    private fun updateChannelViews() {
        val gatewayId = UtilsManager.getInstance(activity).getGatewayId()
        autoChannelLayout.visibility = View.VISIBLE
        // channel5g's mode is not checked; the switch listener keeps both modes in step.
        val isAuto = channel2g?.mode == "auto"

        // update auto channel switch and advanced settings visibility based on features
        autoChannelSwitch.state = isAuto
        // Without the feature, only the auto switch row stays visible and all advanced rows are
        // hidden, whatever the mode.
        if (!ModelFeatures.INSTANCE.isFeatureSupported(gatewayId, "auto channel select option")) {
            triggerMethodLayout.visibility = View.GONE
            trafficThresholdLayout.visibility = View.GONE
            trafficThresholdHint.text = ""
            scanIntervalLayout.visibility = View.GONE
        } else {
            if (isAuto && acs != null) {
                triggerMethodLayout.visibility = View.VISIBLE
                // "in_time" shows all three rows with values read back from acs in display units,
                // such as 1800 seconds as "30" and 1000000 as "1Mbps". Any other strategy shows
                // only the trigger row.
                if (acs!!.switchStrategy == "in_time") {
                    triggerMethodText.text = getString(
                        if (acs!!.beginTime == "01:00" && acs!!.endTime == "06:00") {
                            R.string.trans0788
                        } else R.string.trans0787
                    )
                    scanIntervalLayout.visibility = View.VISIBLE
                    scanIntervalText.text = (acs!!.interval / 60).toString()
                    trafficThresholdLayout.visibility = View.VISIBLE
                    trafficThresholdHint.text = getString(R.string.trans0791)
                    trafficThresholdText.text = (acs!!.trafficThreshold / 1000000).toString() + "Mbps"
                } else {
                    triggerMethodText.text = getString(R.string.trans0786)
                    scanIntervalLayout.visibility = View.GONE
                    trafficThresholdLayout.visibility = View.GONE
                    trafficThresholdHint.text = ""
                }
            } else {
                triggerMethodLayout.visibility = View.GONE
                scanIntervalLayout.visibility = View.GONE
                trafficThresholdLayout.visibility = View.GONE
                trafficThresholdHint.text = ""
            }
        }

        // update chevron visibility and clickable
        if (isAuto) {
            channel2gText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            channel2gLayout.isClickable = false
            channel5gText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            channel5gLayout.isClickable = false
        } else {
            val chevron = ContextCompat.getDrawable(activity!!, R.drawable.ic_enter)
            channel2gText.setCompoundDrawablesWithIntrinsicBounds(null, null, chevron, null)
            channel2gLayout.isClickable = true
            channel5gText.setCompoundDrawablesWithIntrinsicBounds(null, null, chevron, null)
            channel5gLayout.isClickable = true
        }
    }

    private fun onChannelResult(data: Intent?) {
        // Data null or an unknown band type changes nothing, but validity is still re-checked.
        when(data?.getStringExtra("extraBandType")) {
            "2.4g" -> {
                channel2g = data.getParcelableExtra("extraChannel")
                channel2gText.text = channel2g?.number?.toString()
            }
            "5g" -> {
                channel5g = data.getParcelableExtra("extraChannel")
                channel5gText.text = channel5g?.number?.toString()
            }
        }
        notifyValidity()
    }

    /**
     * items must hold the position; the caller takes position from the picker result.
     */
    private fun onListResult(position: Int, items: ArrayList<String>, textView: TextView) {
        textView.text = items[position]
        updateChannelViews()
    }

    private fun onBandwidthResult(data: Intent?) {
        when (data?.getStringExtra("extraBandType")) {
            "2.4g" -> {
                // Falls back to 40 for 2.4g and 80 for 5g when the result has no bandwidth extra,
                // the same defaults populate shows.
                val bandwidth = data.getIntExtra("extraBand", 40)
                bandwidth2gText.text = "${bandwidth}MHz"
                channel2g?.bandwidth = bandwidth
            }

            "5g" -> {
                val bandwidth = data.getIntExtra("extraBand", 80)
                bandwidth5gText.text = "${bandwidth}MHz"
                channel5g?.bandwidth = bandwidth
            }
        }
        notifyValidity()
    }

    /**
     * The band tag sent here comes back in the result as extraBandType, so onChannelResult can
     * tell which band to update.
     */
    private fun openChannelSelect(channel: Channel?, band: String) {
        val intent = Intent(activity, ChannelSelectActivity::class.java)
        intent.putExtra("extraBandType", band)
        intent.putExtra("extraChannel", channel)
        startActivityForResult(intent, 36)
    }

    private fun openBandwidthSelect(channel: Channel?, band: String) {
        val intent = Intent(activity, BandwidthSelectActivity::class.java)
        intent.putExtra("extraBandType", band)
        intent.putExtra("extraBand", channel?.bandwidth)
        startActivityForResult(intent, 38)
    }

    private fun openListSelect(requestCode: Int, selection: Int, items: ArrayList<String>) {
        val intent = Intent(activity, ListSelectActivity::class.java)
        intent.putExtra("extraSelectPosition", selection)
        intent.putExtra("extraDataList", items)
        startActivityForResult(intent, requestCode)
    }

    /**
     * Turns the shown label back into a protocol key; when it maps to nothing, the popup opens
     * with "wpawpa2" preselected.
     */
    private fun openWifiProtocolPopup() {
        val intent = Intent(activity, WifiProtocolPopupActivity::class.java)
        val currentLabel = encryptText.text.toString().trim { it <= ' ' }
        val currentKey = ResourceLabelMap.INSTANCE.findKeyByLabel(currentLabel)
        intent.putExtra(
            "extraGuestWifiProtocol",
            if (currentKey.isNullOrEmpty()) "wpawpa2" else currentKey
        )
        startActivityForResult(intent, 35)
    }

    /**
     * Mirror of close for the hide-SSID switch; both directions only re-check validity.
     */
    override fun open(slideSwitch: View) {
        if (slideSwitch.id == R.id.image_ssid_switch) {
            notifyValidity()
        }
    }

    /**
     * The eye's selected state tracks whether the password is shown in plain text.
     */
    private fun togglePasswordVisibility() {
        if (eyeImage.isSelected) {
            eyeImage.isSelected = false
            passwordEdit.inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else {
            eyeImage.isSelected = true
            passwordEdit.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }
        // Changing the input type to a password variation can switch the field to a monospace
        // font, so the default typeface is restored on each toggle.
        passwordEdit.typeface = Typeface.DEFAULT
        try {
            // Keeps the cursor at the end after the input type change.
            passwordEdit.setSelection(passwordEdit.text.toString().length)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing when the fragment is not attached to a WifiSettingsActivity.
     */
    private fun notifyValidity() {
        (activity as? WifiSettingsActivity)?.setDoneEnabled(isFormValid())
    }

    private fun isFormValid(): Boolean {
        // A network counts as open when the shown encryption label equals this string, so the
        // check depends on the label text, not the protocol key.
        val openNetwork = encryptText.text.toString() == getString(R.string.trans0554)
        val passwordOk = passwordEdit.text.toString().isNotEmpty()
        val passwordValid = openNetwork || passwordOk
        // The name must have at least one character above space after trimming, so "   " is
        // invalid. The password only has to be non-empty here, and stricter rules are in
        // getPasswordError.
        val ssidValid = nameEdit.text.toString().trim { it <= ' ' }.isNotEmpty()
        return passwordValid && ssidValid
    }

    /**
     * Fills every control from the response. A null response gives empty name and channels, the
     * fallback encryption label, a visible switch state of false and default bandwidths.
     */
    fun populate(response: WifiResponse?) {
        // hide the password field for open networks
        if (null != response?.bandsInfo
            && null != response.bandsInfo.band2G
            && "open" == response.bandsInfo.band2G.encrypt
        ) {
            // Only hides the row for an open 2.4G band; it does not set the row back to visible
            // for other encryption types.
            passwordLayout.visibility = View.GONE
        }

        // A missing encrypt value is looked up as an empty key, and the fallback label is used
        // when no label comes back.
        encryptText.text = ResourceLabelMap.INSTANCE.getLabel(response?.bandsInfo?.band2G?.encrypt ?: "")
            ?: getText(R.string.trans0556)

        nameEdit.setText(response?.ssid)
        try {
            nameEdit.setSelection(
                response?.ssid?.trim { it <= ' ' }?.length ?: 0
            )
            passwordEdit.setText(response?.password)
            passwordEdit.setSelection(passwordEdit.text.toString().length)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Uses the 2.4G band's hidden flag first, then the top-level flag, then false.
        ssidHideSwitch.state = response?.bandsInfo?.band2G?.isHidden
            ?: response?.isHidden
                    ?: false

        channel2g = response?.bandsInfo?.band2G?.channel
        channel5g = response?.bandsInfo?.band5G?.channel
        channel2gText.text = response?.bandsInfo?.band2G?.channel?.number?.toString() ?: ""
        channel5gText.text = response?.bandsInfo?.band5G?.channel?.number?.toString() ?: ""
        acs = response?.bandsInfo?.band2G?.channel?.acs
        // Must run after channel2g and acs are set, because it reads them to draw the auto channel
        // rows.
        updateChannelViews()

        bandwidth2gText.text = "${response?.bandsInfo?.band2G?.channel?.bandwidth ?: 40}MHz"
        bandwidth5gText.text = "${response?.bandsInfo?.band5G?.channel?.bandwidth ?: 80}MHz"

        // Stores the loaded SSID through UtilsManager, with an empty string when there is none.
        UtilsManager.getInstance(activity).setMeshSsid(response?.ssid ?: "")
    }

    /**
     * Both bands get the same trimmed SSID, encryption key and hidden flag, and both are always
     * enabled, with smart_connect always true. The password is sent at top level in every case but
     * left out of a band when the key is "open". On a JSONException the partly filled object is
     * returned.
     */
    override fun buildConfigJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put("mesh_id", UtilsManager.getInstance(activity).getShownMeshId())
            json.put("ssid", nameEdit.text.toString().trim { it <= ' ' })
            json.put("password", passwordEdit.text.toString())
            json.put("hidden", ssidHideSwitch.state)
            json.put("smart_connect", true)
            val bands = JSONObject()
            val band24 = JSONObject()
            val band5 = JSONObject()
            val encryptMethod = encryptText.text.toString().trim { it <= ' ' }
            // The band encrypt value is the key mapped back from the shown label, not the label
            // text.
            val wifiType = ResourceLabelMap.INSTANCE.findKeyByLabel(encryptMethod)
            band24.put("enabled", true)
            band24.put("ssid", nameEdit.text.toString().trim { it <= ' ' })
            band24.put("encrypt", wifiType)
            band24.put("channel", buildChannelJson(channel2g))
            band24.put("hidden", ssidHideSwitch.state)
            if ("open" != wifiType) {
                band24.put("password", passwordEdit.text.toString())
            }

            band5.put("enabled", true)
            band5.put("ssid", nameEdit.text.toString().trim { it <= ' ' })
            band5.put("encrypt", wifiType)
            band5.put("channel", buildChannelJson(channel5g))
            band5.put("hidden", ssidHideSwitch.state)
            if ("open" != wifiType) {
                band5.put("password", passwordEdit.text.toString())
            }

            bands.put("2.4G", band24)
            bands.put("5G", band5)
            json.put("bands", bands)
            return json
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json
    }

    /**
     * A null channel or any mode other than "auto" is sent as "manual". Because Android's
     * JSONObject.put removes a key when given null, a null channel also leaves out number and
     * bandwidth.
     */
    private fun buildChannelJson(channel: Channel?): JSONObject {
        return JSONObject().apply {
            if ("auto" == channel?.mode) {
                put("mode", "auto")
            } else {
                put("mode", "manual")
            }
            if (acs != null) {
                // acs is serialized with Gson and parsed again so it nests as a JSON object rather
                // than as a quoted string.
                val acsString = GsonUtils.INSTANCE.toJson(acs!!)
                val acsJson = JSONObject(acsString)
                put("acs", acsJson)
            }
            put("number", channel?.number)
            put("bandwidth", channel?.bandwidth)
        }
    }

    /**
     * Returns null when detached or when the checker returns null or blank text; otherwise returns
     * the checker's message for the trimmed name.
     */
    override fun getSsidError(): String? {
        return activity?.let {
            NetworkUtils2.getDeviceNameError(
                it, nameEdit.text.toString().trim()
            )
        }.takeIf { !it.isNullOrBlank() }
    }

    override fun getPasswordError(): String? {
        // Uses the same label test as isFormValid; an open network never reports a password error,
        // even if the field has text.
        val openNetwork = encryptText.text.toString() == getString(R.string.trans0554)
        val passwordError = activity?.let {
            NetworkUtils2.getWifiPasswordError(
                it, passwordEdit.text.toString()
            )
        }
        return if (!openNetwork && !passwordError.isNullOrEmpty()) {
            passwordError
        } else {
            null
        }
    }

    /**
     * Always reports the page as changed, whatever has been edited.
     */
    override fun isUnchanged(): Boolean {
        return false
    }

}
