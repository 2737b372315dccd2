/*
 * Backs a Wi-Fi settings page that edits a 2.4G and a 5G network side by side, plus channel,
 * bandwidth and automatic-channel (Acs) settings. applyWifiResponse fills the views and the
 * channel2g, channel5g and acsConfig fields from a WifiResponse. Taps open picker activities with
 * startActivityForResult, and onActivityResult writes each pick back into both the views and those
 * fields. Every edit calls refreshSaveState, which turns the host's done button on or off. The
 * host then runs the SettingsPage checks and buildConfigJson. onCreateView must run before
 * applyWifiResponse, because every view field is lateinit and is only assigned in initView.
 */
package com.dalratra.dalratra.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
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
import com.dalratra.dalratra.activity.TitleBarActivity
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
import org.apache.commons.lang3.StringUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Serves as the host activity's SettingsPage and as a SlideSwitch listener. All of its state lives
 * in the views and the four nullable fields below, so nothing survives the view being rebuilt
 * unless applyWifiResponse runs again.
 */
class DoubleSsidSettingFragment : BaseFragment(), SlideSwitch.SlideListener,
    WifiSettingsActivity.SettingsPage {

    // WifiSettingsActivity's shared option lists (its static Companion field; written as a
    // qualifier, Kotlin would take the nested class of the same name instead).
    private val wifiSettingLists = WifiSettingsActivity.Companion
    /**
     * Set to "2.4g" or "5g" by the encrypt row taps just before the protocol popup opens. The
     * result for request 35 reads it to pick which band's views to update, so the field must be
     * set before showEncryptPopup runs.
     */
    private var currentBand: String? = null
    /**
     * Holds the mode, number and bandwidth for the 2.4G band. It comes from the response or the
     * channel picker, the auto-channel switch and the bandwidth result change it, and
     * buildChannelJson sends it. Its mode alone decides whether the page shows auto-channel state.
     */
    private var channel2g: Channel? = null
    /**
     * Same role as channel2g for the 5G band. Its mode is written by the auto-channel switch but
     * is never read to decide what the page shows.
     */
    private var channel5g: Channel? = null
    /**
     * One Acs object shared by both bands. buildChannelJson embeds it in each band's channel JSON.
     * It is loaded from the 2.4G channel only, and the auto-channel switch creates a default when
     * it is missing.
     */
    private var acsConfig: Acs? = null
    /**
     * Each lateinit view field is assigned in initView. Reading one before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var m2gNameEditText: EditText
    private lateinit var m2gEncryptLayout: View
    private lateinit var m2gEncryptTextView: TextView
    private lateinit var m2gPasswordLayout: View
    private lateinit var m2gPasswordEditText: EditText
    private lateinit var m2gEyeImageView: ImageView
    private lateinit var m2gSsidHideSwitch: SlideSwitch
    private lateinit var m2gHideSsidHintText: TextView

    private lateinit var m5gNameEditText: EditText
    private lateinit var m5gEncryptLayout: View
    private lateinit var m5gEncryptTextView: TextView
    private lateinit var m5gPasswordLayout: View
    private lateinit var m5gPasswordEditText: EditText
    private lateinit var m5gEyeImageView: ImageView
    private lateinit var m5gSsidHideSwitch: SlideSwitch
    private lateinit var m5gHideSsidHintText: TextView

    private lateinit var mAutoChannelLayout: View
    private lateinit var mAutoChannelSwitch: SlideSwitch

    private lateinit var m2gChannelLayout: View
    private lateinit var m2gChannelTextView: TextView

    private lateinit var m5gChannelLayout: View
    private lateinit var m5gChannelTextView: TextView

    private lateinit var m2gBandwidthTextView: TextView
    private lateinit var m5gBandwidthTextView: TextView

    private lateinit var mTriggerMethodLayout: View
    private lateinit var mTriggerMethodText: TextView

    private lateinit var mScanIntervalLayout: View
    private lateinit var mScanIntervalText: TextView

    private lateinit var mTrafficThresholdLayout: View
    private lateinit var mTrafficThresholdText: TextView
    private lateinit var mTrafficThresholdHint: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout is inflated without attaching to the container (false), as
        // Fragment.onCreateView expects. The framework attaches the returned view itself.
        val rootView = inflater.inflate(R.layout.fragment_double_ssid_setting, container, false)
        initView(rootView)
        return rootView
    }

    /**
     * Finds the two band sub-layouts and the channel, bandwidth and Acs rows, then wires the
     * listeners. Every name and password change calls refreshSaveState, so the done button follows
     * the input as the user types.
     */
    private fun initView(rootView: View) {
        val view2g = rootView.findViewById<View>(R.id.layout_wifi_basic_2g)
        m2gNameEditText = view2g.findViewById(R.id.text_wifi_name)
        // This divider is looked up from rootView rather than view2g, so findViewById returns the
        // first view with this id in the whole tree.
        val nameDivider2g = rootView.findViewById<View>(R.id.divider_name)
        m2gNameEditText.onFocusChangeListener = FocusHighlighter(nameDivider2g)
        m2gNameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                refreshSaveState()
            }
            override fun afterTextChanged(s: Editable) {}
        })
        m2gEncryptLayout = view2g.findViewById(R.id.layout_encrypt)
        m2gEncryptLayout.setOnClickListener { onEncrypt2gClicked(it) }
        m2gEncryptTextView = view2g.findViewById(R.id.text_encrypt_method)
        m2gPasswordLayout = view2g.findViewById(R.id.layout_password)
        m2gPasswordEditText = view2g.findViewById(R.id.text_password)
        m2gPasswordEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                refreshSaveState()
            }
            override fun afterTextChanged(s: Editable) {}
        })
        // A second watcher on the same field. It runs alongside the one that refreshes the save
        // state.
        m2gPasswordEditText.addTextChangedListener(RegexTextWatcher(m2gPasswordEditText))
        m2gEyeImageView = view2g.findViewById(R.id.image_eye)
        // An unselected eye means the password is hidden. togglePasswordVisibility flips this flag
        // and the input type together.
        m2gEyeImageView.isSelected = false
        m2gEyeImageView.setOnClickListener { onEye2gClicked(it) }
        m2gSsidHideSwitch = view2g.findViewById(R.id.image_ssid_switch)
        m2gHideSsidHintText = view2g.findViewById(R.id.text_ssid_description)

        val view5g = rootView.findViewById<View>(R.id.layout_wifi_basic_5g)
        m5gNameEditText = view5g.findViewById(R.id.text_wifi_name)
        val nameDivider5g = view5g.findViewById<View>(R.id.divider_name)
        m5gNameEditText.onFocusChangeListener = FocusHighlighter(nameDivider5g)
        m5gNameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                refreshSaveState()
            }
            override fun afterTextChanged(s: Editable) {}
        })
        m5gEncryptLayout = view5g.findViewById(R.id.layout_encrypt)
        m5gEncryptLayout.setOnClickListener { onEncrypt5gClicked(it) }
        m5gEncryptTextView = view5g.findViewById(R.id.text_encrypt_method)
        m5gPasswordLayout = view5g.findViewById(R.id.layout_password)
        m5gPasswordEditText = view5g.findViewById(R.id.text_password)
        m5gPasswordEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                refreshSaveState()
            }
            override fun afterTextChanged(s: Editable) {}
        })
        m5gPasswordEditText.addTextChangedListener(RegexTextWatcher(m5gPasswordEditText))
        m5gEyeImageView = view5g.findViewById(R.id.image_eye)
        m5gEyeImageView.isSelected = false
        m5gEyeImageView.setOnClickListener { onEye5gClicked(it) }
        m5gSsidHideSwitch = view5g.findViewById(R.id.image_ssid_switch)
        m5gHideSsidHintText = view5g.findViewById(R.id.text_ssid_description)

        mAutoChannelLayout = rootView.findViewById(R.id.layout_auto_channel)
        mAutoChannelSwitch = rootView.findViewById(R.id.switch_auto_channel)
        // Turning the switch on or off rewrites the mode of both bands. updateChannelSection then
        // reads only channel2g's mode to redraw the rows. When a band has no channel object yet,
        // its mode stays unset.
        mAutoChannelSwitch.setSlideListener(object : SlideSwitch.SlideListener {
            override fun open(mySwitch: View) {
                channel2g?.mode = "auto"
                channel5g?.mode = "auto"
                // Creates a default Acs only when none was loaded, so a config from the response
                // is never overwritten. The default's strategy is "on_reboot", so the trigger row
                // shows the on-reboot label until the user changes it.
                acsConfig ?: run {
                    acsConfig = Acs(
                        "on_reboot",
                        "00:00",
                        "23:59",
                        60,
                        1000000
                    )
                }
                updateChannelSection()
            }
            override fun close(mySwitch: View) {
                channel2g?.mode = "manual"
                channel5g?.mode = "manual"
                updateChannelSection()
            }
        })
        mTriggerMethodLayout = rootView.findViewById(R.id.layout_trigger_method)
        mTriggerMethodLayout.setOnClickListener { onTriggerMethodClicked(it) }
        mTriggerMethodText = rootView.findViewById(R.id.text_trigger_method)
        mScanIntervalLayout = rootView.findViewById(R.id.layout_scan_interval)
        mScanIntervalLayout.setOnClickListener { onScanIntervalClicked(it) }
        mScanIntervalText = rootView.findViewById(R.id.text_scan_interval)
        mTrafficThresholdLayout = rootView.findViewById(R.id.layout_traffic_threshold)
        mTrafficThresholdLayout.setOnClickListener { onTrafficThresholdClicked(it) }
        mTrafficThresholdText = rootView.findViewById(R.id.text_traffic_threshold)
        mTrafficThresholdHint = rootView.findViewById(R.id.hint_traffic_threshold)

        m2gChannelLayout = rootView.findViewById(R.id.layout_channel_2g)
        m2gChannelTextView = rootView.findViewById(R.id.text_channel_2g)
        m2gChannelLayout.setOnClickListener { onChannel2gClicked(it) }
        m5gChannelLayout = rootView.findViewById(R.id.layout_channel_5g)
        m5gChannelTextView = rootView.findViewById(R.id.text_channel_5g)
        m5gChannelLayout.setOnClickListener { onChannel5gClicked(it) }
        val bandwidthLayout = rootView.findViewById<View>(R.id.layout_bandwidth)
        m2gBandwidthTextView = bandwidthLayout.findViewById(R.id.text_bandwidth_2g)
        bandwidthLayout.findViewById<View>(R.id.layout_bandwidth_2g).setOnClickListener { onBandwidth2gClicked(it) }
        m5gBandwidthTextView = bandwidthLayout.findViewById(R.id.text_bandwidth_5g)
        bandwidthLayout.findViewById<View>(R.id.layout_bandwidth_5g).setOnClickListener { onBandwidth5gClicked(it) }

        // The gateway id picks the 5G hidden-SSID hint. Only device type "M6" gets the separate
        // string; every other type shares the 2.4G hint.
        val gatewayId = UtilsManager.getInstance(activity).getGatewayId()
        m2gHideSsidHintText.text = getString(R.string.trans0325)
        val deviceType = NetworkUtils2.getDeviceType(gatewayId)
        if (deviceType == "M6") {
            m5gHideSsidHintText.text = getString(R.string.trans0865)
        } else {
            m5gHideSsidHintText.text = getString(R.string.trans0325)
        }
    }

    private fun onEncrypt2gClicked(v: View?) {
        currentBand = "2.4g"
        showEncryptPopup(m2gEncryptTextView)
    }

    private fun onEye2gClicked(v: View?) {
        togglePasswordVisibility(m2gEyeImageView, m2gPasswordEditText)
    }

    private fun onEncrypt5gClicked(v: View?) {
        currentBand = "5g"
        showEncryptPopup(m5gEncryptTextView)
    }

    private fun onEye5gClicked(v: View?) {
        togglePasswordVisibility(m5gEyeImageView, m5gPasswordEditText)
    }

    /**
     * Maps the current Acs strategy back to a list position for preselection. "on_reboot" gives 0,
     * and "in_time" gives 1, or 2 when the window is exactly 01:00–06:00. Any other value, or no
     * Acs, gives -1, so nothing is preselected. The result branch for 44 applies the reverse
     * mapping.
     */
    private fun onTriggerMethodClicked(v: View?) {
        var pos = -1
        when (acsConfig?.switchStrategy) {
            "on_reboot" -> pos = 0
            "in_time" -> {
                pos = 1
                if (acsConfig?.beginTime == "01:00" && acsConfig?.endTime == "06:00") {
                    pos = 2
                }
            }
        }
        openListSelect(44, pos, wifiSettingLists.modeLabels)
    }

    /**
     * The row text is interval/60 as written by updateChannelSection, so it is compared with the
     * option strings as is. indexOf returns -1 when nothing matches, and that is passed on as no
     * preselection.
     */
    private fun onScanIntervalClicked(v: View?) {
        var pos = -1
        try {
            pos = wifiSettingLists.frequencyOptions.indexOf(mScanIntervalText.text.toString())
        } catch (ex: Exception) {
            // ignore
        }
        openListSelect(45, pos, wifiSettingLists.frequencyOptions)
    }

    /**
     * The row text has the form "<n>Mbps", as updateChannelSection writes it. For example, a
     * 10000000 threshold is shown as "10Mbps" and matched here against the option list.
     */
    private fun onTrafficThresholdClicked(v: View?) {
        var pos = -1
        try {
            pos = wifiSettingLists.rateLimitOptions.indexOf(mTrafficThresholdText.text.toString())
        } catch (ex: Exception) {
            // ignore
        }
        openListSelect(46, pos, wifiSettingLists.rateLimitOptions)
    }

    private fun onChannel2gClicked(v: View?) {
        openChannelSelect(channel2g, "2.4g")
    }

    private fun onChannel5gClicked(v: View?) {
        openChannelSelect(channel5g, "5g")
    }

    private fun onBandwidth2gClicked(v: View?) {
        openBandwidthSelect(channel2g, "2.4g")
    }

    private fun onBandwidth5gClicked(v: View?) {
        openBandwidthSelect(channel5g, "5g")
    }

    /**
     * Opens the generic list picker with a preselected index and the option strings. The request
     * code tells onActivityResult which setting the returned "extraSelectPosition" belongs to.
     */
    private fun openListSelect(requestCode: Int, pos: Int, dataList: ArrayList<String>) {
        val intent = Intent(activity, ListSelectActivity::class.java)
        intent.putExtra("extraSelectPosition", pos)
        intent.putExtra("extraDataList", dataList)
        startActivityForResult(intent, requestCode)
    }

    /**
     * Only the hidden-SSID switches refresh the save state here. Other switches that report to
     * this listener are ignored.
     */
    override fun open(mySwitch: View) {
        if (mySwitch.getId() == R.id.image_ssid_switch) {
            refreshSaveState()
        }
    }

    override fun close(mySwitch: View) {
        if (mySwitch.getId() == R.id.image_ssid_switch) {
            refreshSaveState()
        }
    }

    /**
     * Returns true when the trimmed 2.4G and 5G names are equal, and shows the trans0660 toast
     * first in that case. Comparison is exact and case-sensitive. For example, "Home" and "home"
     * count as different.
     */
    override fun isUnchanged(): Boolean {
        val name2 = m2gNameEditText.getText().toString().trim()
        val name5 = m5gNameEditText.getText().toString().trim()
        val error = name2 == name5
        if (error) {
            val activity = getActivity() as? TitleBarActivity
            activity?.showToast(getString(R.string.trans0660))
        }
        return error
    }

    /**
     * Both bands are checked, but the 2.4G message wins when both fail. Null means neither band
     * has a password problem.
     */
    override fun getPasswordError(): String? {
        val passwordError2g = getEncryptPassword(m2gEncryptTextView, m2gPasswordEditText)
        val passwordError5g = getEncryptPassword(m5gEncryptTextView, m5gPasswordEditText)
        if (!TextUtils.isEmpty(passwordError2g)) {
            return passwordError2g
        }
        if (!TextUtils.isEmpty(passwordError5g)) {
            return passwordError5g
        }
        return null
    }

    /**
     * The 5G name is checked only when the 2.4G name passes, so at most one message comes back. A
     * blank message counts as no error, and the method also yields null when the fragment has no
     * activity.
     */
    override fun getSsidError(): String? {
        var ssidError = getActivity()?.let {
            NetworkUtils2.getDeviceNameError(it, m2gNameEditText.text.toString().trim())
        }
        if (ssidError == null || ssidError.isBlank()) {
            ssidError = getActivity()?.let {
                NetworkUtils2.getDeviceNameError(it, m5gNameEditText.text.toString().trim())
            }
        }
        return if (ssidError == null || ssidError.isBlank()) null else ssidError
    }

    /**
     * Dispatches picker results by request code: 35 encryption, 36 channel, 38 bandwidth, 44
     * trigger method, 45 scan interval, 46 traffic threshold. Cancelled results are dropped before
     * any state changes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            35 -> {
                if (data != null) {
                    // A missing protocol extra returns at once, which skips the save-state refresh
                    // below. Only a null intent reaches the refresh without a change.
                    val encrypt = data.getStringExtra("extraGuestWifiProtocol") ?: return
                    val encryptTextView: TextView
                    val passwordLayout: View
                    if ("2.4g" == currentBand) {
                        encryptTextView = m2gEncryptTextView
                        passwordLayout = m2gPasswordLayout
                    } else {
                        encryptTextView = m5gEncryptTextView
                        passwordLayout = m5gPasswordLayout
                    }
                    applyEncryptType(encryptTextView, passwordLayout, encrypt)
                }
                refreshSaveState()
            }
            36 -> onChannelResult(data)
            38 -> onBandwidthResult(data)
            44 -> {
                // The elvis return only fires when data is null. getIntExtra returns the -1
                // default when the extra is absent, and that value still goes on to index the
                // lists.
                val pos = data?.getIntExtra("extraSelectPosition", -1) ?: return
                // Position 0 only sets the strategy and keeps the current window. Positions 1 and
                // 2 also set a full-day or a 01:00–06:00 window, which makes
                // onTriggerMethodClicked's mapping round-trip.
                acsConfig?.switchStrategy = wifiSettingLists.rebootOptions[pos]
                when (pos) {
                    1 -> {
                        acsConfig?.beginTime = "00:00"
                        acsConfig?.endTime = "23:59"
                    }
                    2 -> {
                        acsConfig?.beginTime = "01:00"
                        acsConfig?.endTime = "06:00"
                    }
                }
                applySelectedOption(pos, wifiSettingLists.modeLabels, mTriggerMethodText)
            }
            45 -> {
                val pos = data?.getIntExtra("extraSelectPosition", -1) ?: return
                // Options are minutes and the Acs stores seconds, so an option of "30" is stored
                // as 1800.
                acsConfig?.let { acs ->
                    acs.interval = wifiSettingLists.frequencyOptions[pos].toLong() * 60
                }
                applySelectedOption(pos, wifiSettingLists.frequencyOptions, mScanIntervalText)
            }
            46 -> {
                val pos = data?.getIntExtra("extraSelectPosition", -1) ?: return
                val options = wifiSettingLists.rateLimitOptions
                val value = options[pos]
                acsConfig?.apply {
                    // Drops the last four characters (the unit) and scales by 1,000,000. For
                    // example, "10Mbps" becomes 10 and is stored as 10000000, which
                    // updateChannelSection divides back to "10Mbps".
                    trafficThreshold = value.substring(0, value.length - 4).toLong() * 1000000
                }
                applySelectedOption(pos, options, mTrafficThresholdText)
            }
        }
    }

    /**
     * The band comes from the intent rather than the currentBand field, so this result does not
     * depend on which encrypt row was tapped last. The defaults 40 and 80 apply when the picker
     * returns no bandwidth. If channel2g or channel5g is null, only the label changes.
     */
    private fun onBandwidthResult(data: Intent?) {
        val currentBand = data?.getStringExtra("extraBandType")
        if ("2.4g" == currentBand) {
            val bandwidth = data!!.getIntExtra("extraBand", 40)
            m2gBandwidthTextView.text = bandwidth.toString() + "MHz"
            channel2g?.bandwidth = bandwidth
        } else if ("5g" == currentBand) {
            val bandwidth = data!!.getIntExtra("extraBand", 80)
            m5gBandwidthTextView.text = bandwidth.toString() + "MHz"
            channel5g?.bandwidth = bandwidth
        }
        refreshSaveState()
    }

    private fun onChannelResult(data: Intent?) {
        val currentBand = data?.getStringExtra("extraBandType")
        if ("2.4g" == currentBand) {
            // The picked Channel replaces the whole object, including any mode the auto-channel
            // switch set, and may be null when the extra is missing.
            channel2g = data!!.getParcelableExtra<Channel?>("extraChannel")
            m2gChannelTextView.text = channel2g?.number?.toString()
        } else if ("5g" == currentBand) {
            channel5g = data!!.getParcelableExtra<Channel?>("extraChannel")
            m5gChannelTextView.text = channel5g?.number?.toString()
        }
        refreshSaveState()
    }

    /**
     * Updates the row with the chosen string, then redraws the channel section. The redraw
     * overwrites the scan-interval and threshold text from acsConfig, so that object must already
     * hold the new value.
     */
    private fun applySelectedOption(pos: Int, dataList: ArrayList<String>, option: TextView) {
        option.text = dataList[pos]
        updateChannelSection()
    }

    /**
     * Builds the request the host sends. The top-level ssid, password and hidden fields copy the
     * 2.4G band, smart_connect is always false, and each band sits under "bands" with the keys
     * "2.4G" and "5G". A JSONException is printed, and whatever was built so far is returned.
     */
    override fun buildConfigJson(): JSONObject {
        val configRequest = JSONObject()
        try {
            configRequest.put("mesh_id", UtilsManager.getInstance(activity).getShownMeshId())
            configRequest.put("ssid", m2gNameEditText.text.toString().trim { it <= ' ' })
            configRequest.put("password", m2gPasswordEditText.text.toString())
            configRequest.put("hidden", m2gSsidHideSwitch.state)
            configRequest.put("smart_connect", false)

            val bandsConfigRequest = JSONObject()
            val config2gRequest = JSONObject()

            // 2.4G SSID
            val encryptMethod2g = m2gEncryptTextView.text.toString().trim { it <= ' ' }
            // Turns the shown label back into a protocol key. This is the reverse of
            // applyEncryptType's lookup, so the "open" test below works on keys, not labels.
            val encrypt2g = ResourceLabelMap.INSTANCE.findKeyByLabel(encryptMethod2g)
            config2gRequest.put("enabled", true)
            config2gRequest.put("ssid", m2gNameEditText.text.toString().trim { it <= ' ' })
            config2gRequest.put("encrypt", encrypt2g)
            config2gRequest.put("hidden", m2gSsidHideSwitch.state)
            config2gRequest.put("channel", buildChannelJson(channel2g))
            // The password is sent only for non-open bands. Its text is sent untrimmed, while
            // SSIDs are trimmed.
            if ("open" != encrypt2g) {
                config2gRequest.put("password", m2gPasswordEditText.text.toString())
            }
            bandsConfigRequest.put("2.4G", config2gRequest)

            // 5G SSID
            val config5gRequest = JSONObject()
            val encryptMethod5g = m5gEncryptTextView.text.toString().trim { it <= ' ' }
            val encrypt5g = ResourceLabelMap.INSTANCE.findKeyByLabel(encryptMethod5g)
            config5gRequest.put("enabled", true)
            config5gRequest.put("ssid", m5gNameEditText.text.toString().trim { it <= ' ' })
            config5gRequest.put("encrypt", encrypt5g)
            config5gRequest.put("hidden", m5gSsidHideSwitch.state)
            config5gRequest.put("channel", buildChannelJson(channel5g))
            if ("open" != encrypt5g) {
                config5gRequest.put("password", m5gPasswordEditText.text.toString())
            }
            bandsConfigRequest.put("5G", config5gRequest)

            configRequest.put("bands", bandsConfigRequest)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
        return configRequest
    }

    /**
     * The mode is "auto" only when the channel says so, and a null channel is sent as "manual".
     * The same Acs JSON goes into both bands. When channel is null, number and bandwidth are null,
     * and org.json's put with a null value removes the key, so those fields are left out.
     */
    private fun buildChannelJson(channel: Channel?): JSONObject {
        val jsonChannel = JSONObject()
        if ("auto" == channel?.mode) {
            jsonChannel.put("mode", "auto")
        } else {
            jsonChannel.put("mode", "manual")
        }
        acsConfig?.let {
            jsonChannel.put("acs", JSONObject(GsonUtils.INSTANCE.toJson(it)))
        }
        jsonChannel.put("number", channel?.number)
        jsonChannel.put("bandwidth", channel?.bandwidth)
        return jsonChannel
    }

    /**
     * Fills both bands from a response; a null response leaves empty fields and defaults. Bands
     * missing from bandsInfo fall back the same way. 5G falls back to the top-level ssid and
     * password when its own are empty, while 2.4G does not. The hidden flag falls back to the
     * top-level value, then false.
     */
    fun applyWifiResponse(response: WifiResponse?) {
        val bands = response?.bandsInfo

        // 2.4G
        val encrypt2g = bands?.band2G?.encrypt ?: ""
        // An empty key has no label, so the encrypt text falls back to trans0556 and the password
        // row stays visible.
        applyEncryptType(m2gEncryptTextView, m2gPasswordLayout, encrypt2g)

        m2gNameEditText.setText(bands?.band2G?.ssid)
        try {
            // Places the cursor after the trimmed name. The try block catches a setSelection index
            // outside the text.
            m2gNameEditText.setSelection(bands?.band2G?.ssid?.trim { it <= ' ' }?.length ?: 0)
            m2gPasswordEditText.setText(response?.password)
            m2gPasswordEditText.setSelection(m2gPasswordEditText.text.toString().length)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        channel2g = bands?.band2G?.channel
        if (channel2g != null) {
            // A loaded channel without bandwidth gets 40 for 2.4G and 80 for 5G. These match the
            // fallbacks on the bandwidth labels and in onBandwidthResult.
            if (channel2g?.bandwidth == null) {
                channel2g?.bandwidth = 40
            }
        }
        m2gChannelTextView.text = bands?.band2G?.channel?.number?.toString() ?: ""
        m2gSsidHideSwitch.state = bands?.band2G?.isHidden ?: response?.isHidden ?: false
        m2gBandwidthTextView.text = (bands?.band2G?.channel?.bandwidth?.toString() ?: "40") + "MHz"

        // Stores the top-level SSID, or an empty string when there is none, in UtilsManager as the
        // mesh SSID.
        UtilsManager.getInstance(activity).setMeshSsid(response?.ssid ?: "")

        // 5G
        val encrypt5g = bands?.band5G?.encrypt ?: ""
        applyEncryptType(m5gEncryptTextView, m5gPasswordLayout, encrypt5g)

        val ssid5g = bands?.band5G?.ssid.takeIf { !TextUtils.isEmpty(it) } ?: response?.ssid
        m5gNameEditText.setText(ssid5g)
        try {
            m5gNameEditText.setSelection(ssid5g?.trim { it <= ' ' }?.length ?: 0)
            val password5g = if (!TextUtils.isEmpty(bands?.band5G?.password)) bands?.band5G?.password else response?.password
            m5gPasswordEditText.setText(password5g)
            m5gPasswordEditText.setSelection(m5gPasswordEditText.text.toString().length)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        channel5g = bands?.band5G?.channel
        if (channel5g != null) {
            if (channel5g?.bandwidth == null) {
                channel5g?.bandwidth = 80
            }
        }
        m5gChannelTextView.text = bands?.band5G?.channel?.number?.toString() ?: ""
        m5gSsidHideSwitch.state = bands?.band5G?.isHidden ?: response?.isHidden ?: false
        m5gBandwidthTextView.text = (bands?.band5G?.channel?.bandwidth?.toString() ?: "80") + "MHz"

        // Acs is taken from the 2.4G channel only, and updateChannelSection must run after it so
        // the auto rows reflect it.
        acsConfig = bands?.band2G?.channel?.acs
        updateChannelSection()
    }

    private fun openBandwidthSelect(channel: Channel?, type: String?) {
        val intent = Intent(activity, BandwidthSelectActivity::class.java)
        intent.putExtra("extraBandType", type)
        // Passes the current bandwidth, or a null extra when there is no channel; the picker's
        // result comes back as request 38.
        intent.putExtra("extraBand", channel?.bandwidth)
        startActivityForResult(intent, 38)
    }

    private fun openChannelSelect(channel: Channel?, type: String?) {
        val intent = Intent(activity, ChannelSelectActivity::class.java)
        intent.putExtra("extraBandType", type)
        // Channel is passed as a Parcelable, the same type onChannelResult reads back for request
        // 36.
        intent.putExtra("extraChannel", channel)
        startActivityForResult(intent, 36)
    }

    // A band is valid when its SSID passes the check and it is either open or its password passes too.
    private fun isBandInputValid(encryptView: TextView, passwordView: EditText, ssidView: EditText): Boolean {
        val isOpen = encryptView.text.toString() == getString(R.string.trans0554)
        val passwordReady = StringUtils.isEmpty(passwordView.text.toString()).not()
        val ssidReady = StringUtils.isEmpty(ssidView.text.toString().trim { it <= ' ' }).not()
        return (isOpen || passwordReady) && ssidReady
    }

    /**
     * Returns NetworkUtils2's message for the password, or null when the band is open, when the
     * message is blank, or when there is no activity.
     */
    private fun getEncryptPassword(encryptView: TextView, passwordView: EditText): String? {
        val isOpen = encryptView.text.toString() == getString(R.string.trans0554)
        val errorMessage = activity?.let { NetworkUtils2.getWifiPasswordError(it, passwordView.text.toString()) }
        if (isOpen || errorMessage == null || errorMessage.isBlank()) {
            return null
        }
        return errorMessage
    }

    /**
     * Enables done only when both bands pass isBandInputValid. It does nothing if the host is not
     * a WifiSettingsActivity.
     */
    private fun refreshSaveState() {
        val is2gValid = isBandInputValid(m2gEncryptTextView, m2gPasswordEditText, m2gNameEditText)
        val is5gValid = isBandInputValid(m5gEncryptTextView, m5gPasswordEditText, m5gNameEditText)
        (activity as? WifiSettingsActivity)?.setDoneEnabled(is2gValid && is5gValid)
    }

    /**
     * Passes the current protocol key so the popup can preselect it. An unknown label falls back
     * to "wpawpa2". The result arrives as request 35 and goes to the band in currentBand.
     */
    private fun showEncryptPopup(targetTextView: TextView) {
        val intent = Intent(activity, WifiProtocolPopupActivity::class.java)
        val guestWifiProtocolLabel = targetTextView.text.toString().trim { it <= ' ' }
        val guestWifiProtocolKey = ResourceLabelMap.INSTANCE.findKeyByLabel(guestWifiProtocolLabel)
        val selectedGuestWifiProtocol = if (TextUtils.isEmpty(guestWifiProtocolKey)) "wpawpa2" else guestWifiProtocolKey
        intent.putExtra("extraGuestWifiProtocol", selectedGuestWifiProtocol)
        startActivityForResult(intent, 35)
    }

    private fun togglePasswordVisibility(eyeView: ImageView, passwordView: EditText) {
        // Hidden uses the text class with the password variation, and visible sets only the
        // visible-password variation.
        var inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        if (eyeView.isSelected) {
            eyeView.setSelected(false)
        } else {
            eyeView.setSelected(true)
            inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }
        passwordView.inputType = inputType
        // Changing the input type to a password type can switch the EditText's font, so the
        // default typeface is set again after each toggle.
        passwordView.typeface = Typeface.DEFAULT
        try {
            // Moves the cursor back to the end, since changing the input type can reset it.
            passwordView.setSelection(passwordView.text.toString().length)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The label comes from ResourceLabelMap, with trans0556 text when the key has none. The
     * password row hides only for "open", matched case-insensitively, so "OPEN" hides it too.
     */
    private fun applyEncryptType(encryptTextView: TextView, passwordLayout: View, encryType: String) {
        encryptTextView.text = ResourceLabelMap.INSTANCE.getLabel(encryType) ?: getText(R.string.trans0556)
        passwordLayout.visibility = if ("open".equals(encryType, true)) View.GONE else View.VISIBLE
    }

    /**
     * Redraws the auto-channel area from channel2g's mode and acsConfig. The extra rows show only
     * when the gateway supports the option, auto is on and an Acs exists. The scan-interval and
     * threshold rows appear only for "in_time". The switch state is set from the mode on every
     * call, which keeps it in step with loaded data.
     */
    private fun updateChannelSection() {
        val gatewayId = UtilsManager.getInstance(activity).getGatewayId()
        mAutoChannelLayout.visibility = View.VISIBLE

        val isAutoChannel = channel2g?.mode == "auto"
        mAutoChannelSwitch.state = isAutoChannel

        if (!ModelFeatures.INSTANCE.isFeatureSupported(gatewayId, "auto channel select option")) {
            mTriggerMethodLayout.visibility = View.GONE
            mTrafficThresholdLayout.visibility = View.GONE
            mTrafficThresholdHint.text = ""
            mScanIntervalLayout.visibility = View.GONE
        } else {
            if (isAutoChannel && acsConfig != null) {
                var methodDesc = ""
                mTriggerMethodLayout.visibility = View.VISIBLE
                if (acsConfig?.switchStrategy == "in_time") {
                    // The exact 01:00–06:00 window gets its own label. Any other in_time window
                    // uses the generic one, matching position 2 versus 1 in the trigger picker.
                    methodDesc = if (acsConfig?.beginTime == "01:00" && acsConfig?.endTime == "06:00") {
                        getString(R.string.trans0788)
                    } else {
                        getString(R.string.trans0787)
                    }
                    mScanIntervalLayout.visibility = View.VISIBLE
                    // Shows seconds as whole minutes, using integer division: 1800 shows "30", and
                    // 90 shows "1".
                    mScanIntervalText.text = (acsConfig?.interval?.div(60) ?: 0).toString()
                    mTrafficThresholdLayout.visibility = View.VISIBLE
                    mTrafficThresholdHint.text = getString(R.string.trans0791)
                    // 1000000 shows "1Mbps". Integer division drops any fraction, so 1500000 also
                    // shows "1Mbps".
                    mTrafficThresholdText.text = (acsConfig?.trafficThreshold?.div(1000000) ?: 0).toString() + "Mbps"
                } else {
                    methodDesc = getString(R.string.trans0786)
                    mScanIntervalLayout.visibility = View.GONE
                    mTrafficThresholdLayout.visibility = View.GONE
                    mTrafficThresholdHint.text = ""
                }
                mTriggerMethodText.text = methodDesc
            } else {
                mTriggerMethodLayout.visibility = View.GONE
                mScanIntervalLayout.visibility = View.GONE
                mTrafficThresholdLayout.visibility = View.GONE
                mTrafficThresholdHint.text = ""
            }
        }

        // With auto channel on, the channel rows lose their arrow and stop taking taps, so the
        // picker cannot change a channel the device chooses itself.
        if (isAutoChannel) {
            m2gChannelTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            m2gChannelLayout.isClickable = false
            m5gChannelTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            m5gChannelLayout.isClickable = false
        } else {
            // The activity!! assertion throws if this runs while the fragment is detached, for
            // example from a late result.
            val iconEnter = ContextCompat.getDrawable(activity!!, R.drawable.ic_enter)
            m2gChannelTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, iconEnter, null)
            m2gChannelLayout.isClickable = true
            m5gChannelTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, iconEnter, null)
            m5gChannelLayout.isClickable = true
        }
    }
}
