/*
 * Lets the user turn a custom WAN MAC address on or off for the shown mesh and submits the change
 * to the router. On create, loadWanMacInfo fetches the current setting, and its cleanup calls
 * applyWanMacState, which sets the switch, the field and the save control from wanHwMac. Saving
 * checks the typed MAC with validateMacInput, then asks for confirmation before submitWanMac sends
 * it. Turning the switch off while a custom MAC is active asks whether to restore the default MAC
 * instead. A successful submit opens the reboot countdown screen and finishes this one.
 */
package com.dalratra.dalratra.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.laki.wifi.R
import com.dalratra.dalratra.listener.MacAddressWatcher
import com.dalratra.dalratra.model.WANHWMAC
import com.dalratra.dalratra.model.response.MeshInfoWanMacResponse
import com.android.volley.Request
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.util.NetworkUtils2
import com.dalratra.dalratra.view.CenterPopupDialog
import com.dalratra.dalratra.view.SlideSwitch

class WanMacUpdateActivity : TitleBarActivity(), SlideSwitch.SlideListener {
    private lateinit var slideSwitch: SlideSwitch
    private lateinit var macAddressLayout: ViewGroup
    private lateinit var macEditText: EditText
    private lateinit var macErrorView: View
    private lateinit var saveView: View
    
    /**
     * Stays null until a load returns a non-null wanhwmac, and validateMacInput and close read it
     * to decide their outcome.
     */
    private var wanHwMac: WANHWMAC? = null
    /**
     * A non-null request means a call is in flight, and the load and submit methods return early
     * while it is set.
     */
    private var meshInfoRequest: Request<*>? = null
    private var submitRequest: Request<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wan_mac_update)
        slideSwitch = findViewById(R.id.switch_mac)
        macAddressLayout = findViewById(R.id.layout_mac_address)
        macEditText = findViewById(R.id.edit_mac_address)
        macErrorView = findViewById(R.id.text_mac_address_error)
        saveView = findViewById(R.id.text_save)
        saveView.setOnClickListener { onSaveClicked() }
        macEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSaveEnabled()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        // Errors are hidden while the field is focused and checked again only when focus leaves
        // it.
        macEditText.setOnFocusChangeListener { _, _ ->
            onMacFocusChanged()
        }
        slideSwitch.setSlideListener(this)
        saveView.isEnabled = false
        macEditText.addTextChangedListener(MacAddressWatcher(macEditText))

        // With loadOnly true, a successful load only stores wanHwMac and dismisses the popup. It
        // never submits, so submitTypedMac has no effect here.
        loadWanMacInfo(true, true)
    }

    /**
     * Both request fields are nulled as well as cancelled, so the early-return guards let new
     * requests run when the screen comes back.
     */
    override fun onPause() {
        super.onPause()
        meshInfoRequest?.cancel()
        meshInfoRequest = null
        submitRequest?.cancel()
        submitRequest = null
    }

    /**
     * Runs the checks in a fixed order: format and multicast first, then the default-MAC check,
     * which only runs once wanHwMac is known.
     */
    private fun validateMacInput(): Boolean {
        val input = macEditText.text.toString().trim()
        val validFormat = NetworkUtils2.formatMacAddressValid(input)
        // dropLastWhile drops trailing empty pieces, so "aa:bb:" splits to ["aa", "bb"]. A true
        // result from isMulticastMac counts as an error here.
        val partsRejected = NetworkUtils2.isMulticastMac(input.split(":".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray())
        if (!validFormat || partsRejected) {
            macEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning))
            macErrorView.visibility = View.VISIBLE
            return false
        }
        // If the router's setting has not loaded, there is no default MAC to compare against, so a
        // well-formed MAC is accepted.
        if (wanHwMac == null) {
            macEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title))
            macErrorView.visibility = View.GONE
            return true
        }
        // The router's factory MAC cannot be used as a custom one
        if (isDefaultMac()) {
            macErrorView.visibility = View.VISIBLE
            macEditText.setTextColor(ContextCompat.getColor(this, R.color.text_warning))
            return false
        }
        macErrorView.visibility = View.GONE
        macEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title))
        return true
    }

    /**
     * Both sides have their colons stripped and are compared ignoring case, so "AA:BB:CC:DD:EE:FF"
     * matches a default of "aabbccddeeff".
     */
    private fun isDefaultMac(): Boolean {
        val input = macEditText.text.toString().trim()
            .replace(":", "")
        return input.equals(
            NetworkUtils2.formatMacAddress(wanHwMac?.defaultMac).replace(":", ""),
            ignoreCase = true
        )
    }

    private fun onSaveClicked() {
        if (validateMacInput()) {
            showConfirmDialog(true)
        }
    }

    private fun onMacFocusChanged() {
        if (!macEditText.hasFocus()) {
            validateMacInput()
        } else {
            macErrorView.visibility = View.GONE
            macEditText.setTextColor(ContextCompat.getColor(this, R.color.text_title))
        }
    }

    /**
     * When the switch is off, save stays enabled because the request would restore the default
     * MAC. When it is on, a blank field disables save.
     */
    private fun updateSaveEnabled() {
        if (slideSwitch.state) {
            val mac = macEditText.text.toString().trim()
            saveView.isEnabled = !mac.isBlank()
        } else {
            saveView.isEnabled = true
        }
    }

    override fun open(view: View) {
        setMacFieldVisible(true)
        updateSaveEnabled()
    }

    override fun close(view: View) {
        setMacFieldVisible(false)
        updateSaveEnabled()
        // The restore prompt appears only when the router reports a custom MAC. Otherwise, turning
        // the switch off just hides the field.
        if (wanHwMac?.isChangeMac == true) {
            showConfirmDialog(false)
        }
    }

    /**
     * Called after a failed submit. When the failed submit was a restore to the default (value
     * false), the switch is put back on.
     */
    private fun applySwitchOn(value: Boolean) {
        if (!value) {
            slideSwitch.state = true
        }
    }

    private fun setMacFieldVisible(visible: Boolean) {
        val visibility = if (visible) {
            View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the hidden views' space in the layout.
            View.INVISIBLE
        }
        macAddressLayout.visibility = visibility
        saveView.visibility = visibility
    }

    /**
     * loadOnly true only stores the result. When false, a successful load goes straight on to
     * submitWanMac(submitTypedMac).
     */
    private fun loadWanMacInfo(loadOnly: Boolean, submitTypedMac: Boolean) {
        showLoadingPopup(saveView)
        // The loading popup is shown before this guard, so a repeated call still shows it and then
        // relies on the pending request.
        if (meshInfoRequest != null) return

        val meshId = UtilsManager.getInstance(this).getShownMeshId()
        meshInfoRequest = Server.getInstance().meshInfoWanMacGet(
            meshId,
            object : DefaultAuthVolleyListener<MeshInfoWanMacResponse>(this) {
                override fun onSuccess(response: MeshInfoWanMacResponse) {
                    if (response.wanhwmac != null) {
                        wanHwMac = response.wanhwmac
                        // The popup stays up here because submitWanMac's cleanup dismisses it
                        // after the follow-up request.
                        if (!loadOnly) {
                            submitWanMac(submitTypedMac)
                        }
                    }
                    if (loadOnly) {
                        dismissPopup()
                    }
                }

                // Clears the in-flight marker, then syncs the switch, field and save control with
                // whatever wanHwMac now holds.
                override fun cleanup() {
                    meshInfoRequest = null
                    applyWanMacState()
                }

                override fun onFailure(errorPrompt: ErrorPrompt) {
                    super.onFailure(errorPrompt)
                    dismissPopup()
                }
            })
    }

    /**
     * In every branch, save starts disabled. Only a custom MAC turns the switch on, shows the
     * field and fills it with currentMac.
     */
    private fun applyWanMacState() {
        val mac = wanHwMac
        if (mac == null) {
            saveView.isEnabled = false
            slideSwitch.state = false
            setMacFieldVisible(false)
        } else if (mac.isChangeMac) {
            saveView.isEnabled = false
            slideSwitch.state = true
            setMacFieldVisible(true)
            macEditText.setText(mac.currentMac)
        } else {
            saveView.isEnabled = false
            slideSwitch.state = false
            setMacFieldVisible(false)
        }
    }

    private fun submitWanMac(isUpdate: Boolean) {
        showLoadingPopup(saveView)
        // A second tap while a submit is pending only re-shows the popup and sends nothing.
        if (submitRequest != null) return
        val meshId = UtilsManager.getInstance(this).getShownMeshId()
        // Either the entered MAC without separators, or the default MAC to restore it
        val mac = if (isUpdate) macEditText.text.toString().trim()
            .replace(":", "") else wanHwMac?.defaultMac ?: ""
        submitRequest = Server.getInstance().meshConfigWanMacUpdate(
            meshId,
            mac,
            object : DefaultAuthVolleyListener<String>(this) {
                override fun onSuccess(response: String) {
                    val intent = Intent(
                        this@WanMacUpdateActivity,
                        RebootCountDownPopupActivity::class.java
                    )
                    // The countdown screen receives the gateway id under "extraRouterSn", and this
                    // activity finishes so the user does not return to stale settings.
                    intent.putExtra("extraRouterSn", UtilsManager.getInstance(this@WanMacUpdateActivity).getGatewayId())
                    startActivity(intent)
                    finish()
                }

                // Dismisses the popup and clears the in-flight marker so a later submit can run.
                override fun cleanup() {
                    super.cleanup()
                    dismissPopup()
                    submitRequest = null
                }

                override fun onFailure(errorMsg: String) {
                    super.onFailure(errorMsg)
                    applySwitchOn(isUpdate)
                }
            })
    }

    /**
     * submitTypedMac true submits the typed MAC; false submits the default MAC.
     */
    private fun showConfirmDialog(submitTypedMac: Boolean) {
        val dialog = CenterPopupDialog(
            this, null, R.drawable.img_warning, null,
            getString(R.string.trans0229),
            getString(R.string.trans0024),
            getString(R.string.trans0025)
        )
        // The dialog is dismissed before submitting so that the loading popup from submitWanMac is
        // not shown beneath it.
        dialog.setPositiveClickListener {
            dialog.dismiss()
            submitWanMac(submitTypedMac)
        }
        dialog.show()
    }
}
