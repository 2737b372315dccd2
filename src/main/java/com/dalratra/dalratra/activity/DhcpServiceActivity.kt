/*
 * Lets the user edit a mesh network's DHCP server settings: the gateway IP, the start and end of
 * the address pool, and the lease time. On creation it loads the current settings with
 * requestLanNetInfo and fills the fields from them. Each edit of the gateway IP rewrites the first
 * three octets of the start and end fields, and it shows a notice when the IP differs from the
 * loaded one. The save button is enabled once all three addresses are non-empty, but the fields
 * are only fully checked when it is tapped. After the user confirms, buildConfigJson builds the
 * request body and submitLanNetUpdate sends it; on success the activity hands off to a reboot
 * countdown screen and closes.
 */
package com.dalratra.dalratra.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.android.volley.Request
import com.laki.wifi.R
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.view.CenterPopupDialog
import org.json.JSONException
import org.json.JSONObject
import org.apache.commons.lang3.StringUtils

/**
 * 功能說明：設定 DHCP Server、起始/結束 IP與租期。
 */

class DhcpServiceActivity : com.dalratra.dalratra.activity.TitleBarActivity() {

    // DHCP 設定重要欄位：Gateway IP、DHCP start/end、租期。
    lateinit var ipEditText: EditText
    lateinit var startIpTextView: TextView
    lateinit var endIpTextView: TextView
    lateinit var releaseTimeTextView: TextView
    lateinit var saveTextView: TextView
    private lateinit var promptChangedLayout: View
    private lateinit var invalidIpTextView: TextView
    private lateinit var invalidIpStartTextView: TextView
    private lateinit var invalidIpEndTextView: TextView


    /**
     * Holds the configuration from the last successful load, or null before one arrives.
     * syncStartEndIp compares against its gateway IP, and the release-time picker and its result
     * read and write its lease time.
     */
    private var dhcpServer: com.dalratra.dalratra.model.response.DhcpServer? = null


    /**
     * Each request field stays non-null while its call is in flight and is cleared in the
     * listener's cleanup. The null check before sending stops a second request while one is
     * running.
     */
    private var lanNetInfoCall: Request<*>? = null
    private var updateCall: Request<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.merkcu_activity_dhcp_service)

        ipEditText = findViewById(R.id.edit_text_ip)
        startIpTextView = findViewById(R.id.text_start_ip)
        endIpTextView = findViewById(R.id.text_end_ip)
        releaseTimeTextView = findViewById(R.id.edit_text_release_time)
        saveTextView = findViewById(R.id.text_save)
        promptChangedLayout = findViewById(R.id.layout_prompt_changed)

        invalidIpTextView = findViewById(R.id.text_ip_invalid)
        invalidIpStartTextView = findViewById(R.id.text_ip_start_invalid)
        invalidIpEndTextView = findViewById(R.id.text_ip_end_invalid)


        // This watcher runs syncStartEndIp on every change, including programmatic setText calls
        // such as those in requestLanNetInfo.
        ipEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                syncStartEndIp()
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        // Leaving the field runs the full gateway IP check, and entering it clears any warning.
        // showInputDialog clears this focus, so opening either pool dialog also validates the
        // gateway IP.
        ipEditText.onFocusChangeListener = View.OnFocusChangeListener { view, b ->
            handleIpFocusState()
        }

        // The warning is cleared before the dialog opens, and the start address is checked again
        // only after the user confirms a new value.
        startIpTextView.setOnClickListener {
            invalidIpStartTextView.visibility = View.GONE
            startIpTextView.setTextColor(ContextCompat.getColor(this, R.color.text_title))
            showInputDialog(getString(R.string.trans0441), startIpTextView.text.toString().trim(), object : com.dalratra.dalratra.view.IpEditDialog.IpConfirmListener {
                override fun onConfirm(text: String) {
                    startIpTextView.text = text
                    updateSaveButton()
                    validateStartIp()
                }

            })
        }
        // Works like the start handler. validateEndIp compares the new end suffix with the current
        // start suffix.
        endIpTextView.setOnClickListener {
            invalidIpEndTextView.visibility = View.GONE
            endIpTextView.setTextColor(ContextCompat.getColor(this, R.color.text_title))
            showInputDialog(getString(R.string.trans0442), endIpTextView.text.toString().trim(), object : com.dalratra.dalratra.view.IpEditDialog.IpConfirmListener {
                override fun onConfirm(text: String) {
                    endIpTextView.text = text
                    updateSaveButton()
                    validateEndIp()
                }

            })
        }
        releaseTimeTextView.setOnClickListener { openReleaseTimePicker() }
        saveTextView.setOnClickListener { showSaveConfirm() }

        // A second watcher is given a pattern that matches any character other than a digit or a
        // dot.
        ipEditText.addTextChangedListener(
            com.dalratra.dalratra.listener.RegexTextWatcher(
                ipEditText,
                "[^0-9.]"
            )
        )

        // Runs after all listeners are attached, so the fields filled from the response go through
        // the text watcher.
        requestLanNetInfo()
    }

    /**
     * The focus flag is ignored and the view's current focus is read instead.
     */
    private fun handleIpFocusState() {
        if (!ipEditText.hasFocus()) {
            validateIpAddress()
        } else {

            invalidIpTextView.visibility = View.GONE
            ipEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title))
        }
    }


    /**
     * The changed-notice is shown unless a configuration is loaded and its IP matches the typed
     * text, ignoring case. So it stays visible after a failed load.
     */
    private fun syncStartEndIp() {
        val ip: String = ipEditText.text.toString().trim { it <= ' ' }
        if (dhcpServer != null && dhcpServer!!.netInfoResponse.ip != null && ip.equals(
                dhcpServer!!.netInfoResponse.ip,
                ignoreCase = true
            )
        ) {
            promptChangedLayout.visibility = View.GONE
        } else {
            promptChangedLayout.visibility = View.VISIBLE
        }

        // Empty pieces are dropped only for the count. Kotlin's split keeps a trailing empty
        // string, so "192.168.1." gives three non-empty pieces and triggers the rewrite, while
        // "192.168." gives two and leaves the pool fields alone.
        if (!TextUtils.isEmpty(ip)) {
            val ipSegments: MutableList<String> = ArrayList()
            val split: Array<String> = ip.split("\\.".toRegex()).toTypedArray()
            for (i in split) {
                if (!TextUtils.isEmpty(i)) {
                    ipSegments.add(i)
                }
            }
            if (ipSegments.size >= 3) {
                // The unfiltered split is passed, and composeIpAddress reads only its first three
                // entries.
                startIpTextView.text = composeIpAddress(startIpTextView, split.asList())
                endIpTextView.text = composeIpAddress(endIpTextView, split.asList())
            }
        }
        updateSaveButton()
    }

    private fun composeIpAddress(targetView: TextView, ipSegments: List<String>): String {
        val target: String = targetView.text.toString().trim()
        val targetSegments: List<String> = target.split("\\.".toRegex()).toTypedArray().asList()

        return if (targetSegments.size >= 4) {
            (ipSegments[0] + "." + ipSegments[1] + "." + ipSegments[2] + "." + targetSegments[3])
        } else {
            (ipSegments[0] + "." + ipSegments[1] + "." + ipSegments[2] + ".")
        }
    }

    private fun showInputDialog(
        title: String,
        text: String,
        dialogListener: com.dalratra.dalratra.view.IpEditDialog.IpConfirmListener
    ) {
        // Clears focus first so the gateway IP is validated before the modal dialog takes over.
        ipEditText.clearFocus()
        com.dalratra.dalratra.view.IpEditDialog(this, title, text, getString(R.string.trans0024), dialogListener).show()
    }

    private fun submitLanNetUpdate() {
        val meshId = com.dalratra.dalratra.prefs.UtilsManager.getInstance(this).getShownMeshId()
        // Nothing is sent when there is no shown mesh ID.
        if (updateCall == null && !StringUtils.isEmpty(meshId)) {
            showLoadingPopup(saveTextView)
            updateCall =
                com.dalratra.dalratra.net.Server.getInstance().meshConfigLanNetUpdate(
                    buildConfigJson(),
                    object : DefaultAuthVolleyListener<String>(this) {
                        // On success the router serial passed on is the gateway ID from
                        // preferences, and status checking after reboot is turned on. finish()
                        // keeps this screen out of the back stack.
                        override fun onSuccess(pData: String) {
                            val intent = Intent(
                                this@DhcpServiceActivity,
                                RebootCountDownPopupActivity::class.java
                            )
                            intent.putExtra(
                                "extraRouterSn",
                                com.dalratra.dalratra.prefs.UtilsManager.getInstance(this@DhcpServiceActivity).getGatewayId()
                            )
                            intent.putExtra("extraRebootCheckRouterStatus", true)
                            startActivity(intent)
                            finish()
                        }

                        // Resets the in-flight marker so a later save can be sent, and hides the
                        // loading popup shown before the call.
                        override fun cleanup() {
                            super.cleanup()
                            updateCall = null
                            dismissPopup()
                        }
                    })
        }
    }

    /**
     * Short-circuit order matters. If the gateway IP fails, the start and end checks do not run,
     * and their warnings keep their previous state.
     */
    private fun isFormValid(): Boolean {
        return validateIpAddress() && validateStartIp() && validateEndIp()
    }

    /**
     * An end value without exactly four dot-separated parts counts as invalid, but no warning is
     * shown. This covers "10.0.0." produced by composeIpAddress.
     */
    private fun validateEndIp(): Boolean {
        val endIp: String = endIpTextView.text.toString().trim()
        val ipSegments: List<String> = endIp.split("\\.".toRegex()).toTypedArray().asList()
        if (ipSegments.size != 4) {
            endIpTextView.setTextColor(ContextCompat.getColor(this, R.color.text_title))
            invalidIpEndTextView.visibility = View.GONE
            return false
        }
        val endValue: String = ipSegments[3]
        // Only the last octet is range-checked, to 1..254. The first three are assumed to match
        // the gateway.
        if (!com.dalratra.dalratra.util.NetworkUtils2.isNumeric(endValue) || !(endValue.toInt() >= 1 && endValue.toInt() <= 254)) {
            invalidIpEndTextView.visibility = View.VISIBLE
            invalidIpEndTextView.text = getString(R.string.trans0395)
            endIpTextView.setTextColor(
                ContextCompat.getColor(this, R.color.text_warning)
            )
            return false
        }
        val startIpText: String = startIpTextView.text.toString().trim()
        val startIpSegments: List<String> =
            startIpText.split("\\.".toRegex()).toTypedArray().asList()
        // The order check runs only when the start address is complete and numeric. The end suffix
        // must be strictly greater: start .100 with end .100 or .50 shows the order message.
        if ((startIpSegments.size == 4) && com.dalratra.dalratra.util.NetworkUtils2.isNumeric(
                startIpSegments[3]
            ) && (endValue.toInt() <= startIpSegments[3].toInt())
        ) {
            invalidIpEndTextView.visibility = View.VISIBLE
            invalidIpEndTextView.text = getString(R.string.trans0472)
            endIpTextView.setTextColor(
                ContextCompat.getColor(this, R.color.text_warning)
            )
            return false
        }
        invalidIpEndTextView.visibility = View.GONE
        endIpTextView.setTextColor(ContextCompat.getColor(this, R.color.text_title))
        return true
    }

    /**
     * Valid means non-empty, accepted by isValidStaticIp with the "staticInternetIp" mode, a
     * private address, and not accepted by isIpWithinMask with 255.255.255.0. All four conditions
     * must hold.
     */
    private fun validateIpAddress(): Boolean {
        var ip = ipEditText.getText().toString().trim { it <= ' ' }
        val valid =
            !StringUtils.isEmpty(ip)
                    && com.dalratra.dalratra.util.NetworkUtils2.isValidStaticIp(
                ip,
                "staticInternetIp"
            ) && com.dalratra.dalratra.util.NetworkUtils2.isPrivateIp(ip)
                    && !com.dalratra.dalratra.util.NetworkUtils2.isIpWithinMask(
                ip,
                "255.255.255.0"
            )

        if (!valid) {

            invalidIpTextView.visibility = View.VISIBLE
            ipEditText.setTextColor(
                ContextCompat.getColor(this, R.color.text_warning)
            )
            return false
        }
        invalidIpTextView.visibility = View.GONE
        ipEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title))
        return true
    }

    /**
     * Checks only for non-empty text. Whether the values are correct is decided when save is
     * tapped.
     */
    private fun updateSaveButton() {
        val ip: String = ipEditText.getText().toString().trim { it <= ' ' }
        val startIp: String = startIpTextView.getText().toString().trim()
        val endIp: String = endIpTextView.getText().toString().trim()
        val enabled: Boolean =
            (!StringUtils.isEmpty(ip) && !StringUtils.isEmpty(
                startIp
            ) && !StringUtils.isEmpty(endIp))
        saveTextView.setEnabled(enabled)
    }

    /**
     * Mirrors validateEndIp for the start field. An incomplete value returns false without showing
     * a warning.
     */
    private fun validateStartIp(): Boolean {
        val startIp: String = startIpTextView.text.toString().trim()
        val ipSegments: List<String> = startIp.split("\\.".toRegex()).toTypedArray().asList()
        if (ipSegments.size != 4) {
            startIpTextView.setTextColor(ContextCompat.getColor(this, R.color.text_title))
            invalidIpStartTextView.visibility = View.GONE
            return false
        }
        val startValue: String = ipSegments[3]
        if (!com.dalratra.dalratra.util.NetworkUtils2.isNumeric(startValue) || !(startValue.toInt() >= 1 && startValue.toInt() <= 254)) {
            invalidIpStartTextView.visibility = View.VISIBLE
            invalidIpStartTextView.text = getString(R.string.trans0395)
            startIpTextView.setTextColor(
                ContextCompat.getColor(this, R.color.text_warning)
            )
            return false
        }
        val endIpText: String = endIpTextView.text.toString().trim()
        val endIpSegments: List<String> =
            endIpText.split("\\.".toRegex()).toTypedArray().asList()
        // An order conflict is reported on the end field's warning and colour, not the start
        // field's. The start field's own warning is then left as it was.
        if ((endIpSegments.size == 4) && com.dalratra.dalratra.util.NetworkUtils2.isNumeric(
                endIpSegments[3]
            ) && (endIpSegments[3].toInt() <= startValue.toInt())
        ) {
            invalidIpEndTextView.visibility = View.VISIBLE
            invalidIpEndTextView.text = getString(R.string.trans0472)
            endIpTextView.setTextColor(
                ContextCompat.getColor(this, R.color.text_warning)
            )
            return false
        }
        invalidIpStartTextView.visibility = View.GONE
        startIpTextView.setTextColor(ContextCompat.getColor(this, R.color.text_title))
        return true
    }

    /**
     * Builds the body sent by submitLanNetUpdate. It contains mesh_id, type "dhcp_server", and a
     * dhcp_server object made by serialising a DhcpServer with Gson.
     */
    fun buildConfigJson(): String {
        val config = JSONObject()
        val shownMeshId = com.dalratra.dalratra.prefs.UtilsManager.getInstance(this).getShownMeshId()
        try {
            config.put("mesh_id", shownMeshId)
            config.put("type", "dhcp_server")

            val timeLabels = com.dalratra.dalratra.util.NetworkUtils2.getTimeLabels(this)
            val timeValues = com.dalratra.dalratra.util.NetworkUtils2.getTimeValues(this)
            // 8*60*60 = 28800 is used when the displayed label matches none of the time labels.
            var releaseTimeValue: Long = (8 * 60 * 60).toLong()
            // Labels and values are read as parallel lists. The label is matched ignoring case,
            // and the value at the same index is used.
            for (i in timeLabels.indices) {
                if (timeLabels[i].equals(
                        releaseTimeTextView.getText().toString().trim { it <= ' ' },
                        ignoreCase = true
                    )
                ) {
                    releaseTimeValue = timeValues[i].toLong()
                    break
                }
            }
            val gatewayIp: String = ipEditText.text.toString().trim { it <= ' ' }
            val server =
                com.dalratra.dalratra.model.response.DhcpServer(
                    startIpTextView.text.toString().trim(),
                    endIpTextView.text.toString().trim(),
                    releaseTimeValue,
                    com.dalratra.dalratra.model.response.NetInfoResponse(
                        gatewayIp
                    )
                )
            val serverJson: String = com.dalratra.dalratra.model.GsonUtils.INSTANCE.gson().toJson(server)
            config.put("dhcp_server", JSONObject(serverJson))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return config.toString()
    }

    private fun requestLanNetInfo() {
        val meshId = com.dalratra.dalratra.prefs.UtilsManager.getInstance(this).getShownMeshId()
        if (lanNetInfoCall == null && !StringUtils.isEmpty(meshId)) {
            showLoadingPopup(saveTextView)
            lanNetInfoCall =
                com.dalratra.dalratra.net.Server.getInstance()
                    .meshInfoLanNetGet(
                        meshId,
                        object : DefaultAuthVolleyListener<com.dalratra.dalratra.model.response.LANNetInfoResponse>(
                            this
                        ) {
                            override fun onSuccess(pData: com.dalratra.dalratra.model.response.LANNetInfoResponse) {
                                // dhcpServer is assigned before the fields are filled. The setText
                                // on the IP field triggers syncStartEndIp, which then finds a
                                // matching IP and hides the changed-notice.
                                val lanNetConfig = pData.lanNetConfig
                                if (lanNetConfig != null) {
                                    dhcpServer = lanNetConfig.dhcpServer
                                    dhcpServer?.let { server ->
                                        ipEditText.setText(server.netInfoResponse.ip)
                                        ipEditText.setSelection(server.netInfoResponse.ip!!.length)
                                        // The pool fields are set after the IP field, so the
                                        // server's values replace whatever the watcher wrote into
                                        // them.
                                        startIpTextView.setText(server.ipStart)
                                        endIpTextView.setText(server.ipEnd)

                                        val timeLabels = com.dalratra.dalratra.util.NetworkUtils2.getTimeLabels(
                                            this@DhcpServiceActivity
                                        )
                                        val timeValues = com.dalratra.dalratra.util.NetworkUtils2.getTimeValues(
                                            this@DhcpServiceActivity
                                        )
                                        // Index 2 is the label used when the lease time matches no
                                        // entry in the value list.
                                        var releaseTimeLabel = timeLabels[2]
                                        for (i in timeValues.indices) {
                                            if (timeValues[i].equals(
                                                    server.leaseTime.toString()
                                                )
                                            ) {
                                                releaseTimeLabel = timeLabels[i]
                                                break
                                            }
                                        }
                                        releaseTimeTextView.setText(releaseTimeLabel)
                                    }
                                }
                            }

                            override fun onFailure(errorPrompt:com.dalratra.dalratra.net.ErrorPrompt) {
                                super.onFailure(errorPrompt)
                                // After a failed load the release field shows a fixed string,
                                // which may match no time label. buildConfigJson would then send
                                // the 28800 default.
                                releaseTimeTextView.setText(getString(R.string.trans0447))
                            }

                            override fun cleanup() {
                                super.cleanup()
                                lanNetInfoCall = null
                                dismissPopup()
                            }
                        })
        }
    }

    /**
     * The current lease is passed only when a configuration is loaded and the lease is positive.
     * Request code 20 ties this call to onActivityResult.
     */
    private fun openReleaseTimePicker() {
        val intent = Intent(this, ReleaseTimeActivity::class.java)
        dhcpServer?.leaseTime?.let { leaseTime ->
            if (leaseTime.toInt() > 0) intent.putExtra(
                "extraSelectedReleaseTime",
                leaseTime.toString()
            )
        }
        startActivityForResult(intent, 20)
    }

    private fun showSaveConfirm() {
        if (isFormValid()) {
            val popupDialog = CenterPopupDialog(
                this@DhcpServiceActivity, null,
                R.drawable.img_warning, null, getString(R.string.trans0229),
                getString(R.string.trans0024), getString(R.string.trans0025)
            )
            popupDialog.setPositiveClickListener {
                popupDialog.dismiss()
                submitLanNetUpdate()
            }
            popupDialog.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request 20 that carries data is handled.
        if (Activity.RESULT_OK == resultCode && requestCode == 20 && data != null) {
            val value = data.getStringExtra("extraSelectedReleaseTime")
            if (value != null) {
                val label = com.dalratra.dalratra.util.NetworkUtils2.getTimeLabelForValue(this, value)
                // A value with no matching label is ignored, and both the stored lease and the
                // displayed label stay unchanged.
                if (label == null) return
                // The lease on the loaded configuration is updated only if one exists. The label
                // set below is what buildConfigJson maps back to a value.
                dhcpServer?.leaseTime = value.toLong()
                releaseTimeTextView.setText(label)
            }
        }
    }
}
