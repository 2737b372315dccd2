/*
 * Edits an existing mesh VPN entry or creates a new one. onCreate may decode a VPN from the
 * "extraVpnJson" extra, and fillValueData copies it into the form and chooses which field groups
 * show for its protocol. Every text change or switch slide re-runs isValid to enable or disable
 * the save button. The protocol is picked in VpnProtocolPopupActivity, and its result comes back
 * through onActivityResult under request code 22. trySave checks field lengths, then updateVpn or
 * addVpn sends vpnJSONArgs through Server; the pending request is kept in a field so onStop can
 * cancel it, and a successful response closes the screen.
 */
package com.dalratra.dalratra.activity

import android.graphics.Typeface
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import com.laki.wifi.R
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.response.VPN
import com.dalratra.dalratra.net.BaseRequest
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.util.NetworkUtils2
import com.dalratra.dalratra.view.SlideSwitch
import org.apache.commons.lang3.StringUtils
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * The activity is registered as the listener of both SlideSwitch views, so sliding MPPE or MPPC
 * calls open or close below.
 */
class VpnAddOrDetailActivity : TitleBarActivity(), SlideSwitch.SlideListener {
    private lateinit var mVpnNameEditView: android.widget.EditText
    private lateinit var mProtocolTextView: android.widget.TextView
    private lateinit var mServerEditText: android.widget.EditText
    private lateinit var mUsernameEditView: android.widget.EditText
    private lateinit var mPasswordTitleTextView: android.widget.TextView
    private lateinit var mPasswordEditView: android.widget.EditText
    private lateinit var mEyeView: android.widget.ImageView
    private lateinit var mMppeSwitch: com.dalratra.dalratra.view.SlideSwitch
    private lateinit var mMppcSwitch: com.dalratra.dalratra.view.SlideSwitch
    private lateinit var mSaveTextView: android.widget.TextView
    /**
     * Decoded from the launching intent; null means create mode, and non-null selects update mode
     * and supplies the id, the OpenVPN config and the stored credentials.
     */
    private var mVpn: VPN? = null
    /**
     * Non-null while an update call is pending; the listener's cleanup and onStop set it back to
     * null.
     */
    private var mUpdateRequest: BaseRequest<*>? = null
    /**
     * Non-null while an add call is pending, and addVpn returns early while it is set.
     */
    private var mAddRequest: BaseRequest<*>? = null
    private lateinit var mOpenVPNDescriptionTextView: android.widget.TextView
    private lateinit var mProtocalGroup: androidx.constraintlayout.widget.Group
    private lateinit var mMppeMppcGroup: androidx.constraintlayout.widget.Group

    /**
     * Sliding either switch on or off only re-evaluates the save button.
     */
    override fun open(view: View) {
        updateSaveButton()
    }

    override fun close(view: View) {
        updateSaveButton()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result from the protocol popup started in showProtocolPop is handled,
        // and data is asserted non-null there.
        if (resultCode == android.app.Activity.RESULT_OK && requestCode == 22) {
            val vpnProtocol =
                data!!.getStringExtra("extraVpnProtocol") ?: ""
            // L2TP shows the server and credential group but hides MPPE/MPPC, because vpnJSONArgs
            // sends those switches only for PPTP.
            if ("l2tp".equals(vpnProtocol, ignoreCase = true)) {
                mProtocalGroup.visibility = android.view.View.VISIBLE
                mMppeMppcGroup.visibility = android.view.View.GONE
                mProtocolTextView.text = getString(R.string.trans0415)
                mOpenVPNDescriptionTextView.visibility = android.view.View.GONE
            } else if ("pptp".equals(vpnProtocol, ignoreCase = true)) {
                mProtocalGroup.visibility = android.view.View.VISIBLE
                mMppeMppcGroup.visibility = android.view.View.VISIBLE
                mProtocolTextView.text = getString(R.string.trans0414)
                mOpenVPNDescriptionTextView.visibility = android.view.View.GONE
            } else if ("openvpn".equals(mVpn!!.protocol, ignoreCase = true)) {
                mProtocalGroup.visibility = android.view.View.GONE
                mMppeMppcGroup.visibility = android.view.View.GONE
                mProtocolTextView.text = getString(R.string.openvpn)
                mOpenVPNDescriptionTextView.visibility = android.view.View.VISIBLE
            }
            // Changing the label changes which branch isValid takes, so the button is recomputed
            // afterwards.
            updateSaveButton()
        }
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vpn_add_or_detail)
        // All lateinit views are bound before any listener or fillValueData touches them, since
        // reading an unset lateinit throws.
        mVpnNameEditView = findViewById(R.id.edit_vpn_name)
        mProtocolTextView = findViewById(R.id.text_protocol)
        mServerEditText = findViewById(R.id.edit_server)
        mUsernameEditView = findViewById(R.id.edit_username)
        mPasswordTitleTextView = findViewById(R.id.text_password_title)
        mPasswordEditView = findViewById(R.id.edit_password)
        mEyeView = findViewById(R.id.image_password)
        mMppeSwitch = findViewById(R.id.switch_mppe)
        mMppcSwitch = findViewById(R.id.switch_mppc)
        mSaveTextView = findViewById(R.id.text_save)
        mOpenVPNDescriptionTextView = findViewById(R.id.text_openvpn_description)
        mProtocalGroup = findViewById(R.id.group_protocal)
        mMppeMppcGroup = findViewById(R.id.group_mppe_mppc)
        mEyeView.setOnClickListener { v: android.view.View? -> togglePassword() }
        findViewById<android.view.View>(R.id.layout_protocol)
            .setOnClickListener { v: android.view.View? -> showProtocolPop() }
        findViewById<android.view.View>(R.id.text_save)
            .setOnClickListener { v: android.view.View? -> trySave() }
        // The four text watchers differ only in the field they watch, and each one re-runs
        // validation on every edit.
        mVpnNameEditView.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSaveButton()
            }

            override fun afterTextChanged(s: android.text.Editable?) {}
        })
        mServerEditText.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSaveButton()
            }

            override fun afterTextChanged(s: android.text.Editable?) {}
        })
        mUsernameEditView.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSaveButton()
            }

            override fun afterTextChanged(s: android.text.Editable?) {}
        })
        mPasswordEditView.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSaveButton()
            }

            override fun afterTextChanged(s: android.text.Editable?) {}
        })
        // Without this extra mVpn stays null and the screen works in create mode.
        val vpnJson = intent.getStringExtra("extraVpnJson")
        if (vpnJson != null) {
            mVpn = GsonUtils.INSTANCE.gson().fromJson(vpnJson, VPN::class.java)
        }
        // The switch listeners are attached after this call, so restoring the stored MPPE/MPPC
        // states happens before any listener is set.
        fillValueData()
        mMppeSwitch.setSlideListener(this)
        mMppcSwitch.setSlideListener(this)
    }

    override fun onStop() {
        super.onStop()
        // Cancelling and clearing both fields means a save started after the activity returns can
        // send a fresh request.
        if (mUpdateRequest != null) {
            mUpdateRequest!!.cancel()
            mUpdateRequest = null
        }
        if (mAddRequest != null) {
            mAddRequest!!.cancel()
            mAddRequest = null
        }
    }

    private fun updateSaveButton() {
        val invalid = !isValid
        mSaveTextView.isEnabled = !invalid
    }

    private fun addVpn() {
        showLoadingPopup(mSaveTextView)
        // A second tap while an add is pending returns here, after the loading popup has already
        // been shown.
        if (mAddRequest != null) return
        val request: Any = Server.getInstance().meshVPNAdd(
            vpnJSONArgs(true),
            object : DefaultAuthVolleyListener<String>(this@VpnAddOrDetailActivity) {
                override fun onSuccess(response: String) {
                    finish()
                }

                override fun cleanup() {
                    super.cleanup()
                    dismissPopup()
                    mAddRequest = null
                }
            })
        // The returned request is kept so that onStop can cancel it and the guard above can see
        // it.
        mAddRequest = request as BaseRequest<*>?
    }

    /**
     * Builds the request body as a JSON string; for a PPTP update it looks like
     * {"mesh_id":…,"id":…,"name":"Office","protocol":…,"server":…,"username":…,"password":…,"pptp":{"mppe":true,"mppc":false}}.
     */
    private fun vpnJSONArgs(create: Boolean): String {
        val jsonObject = JSONObject()
        val pptpObject = JSONObject()
        val mesh_id = UtilsManager.getInstance(this).getShownMeshId()
        try {
            jsonObject.put("mesh_id", mesh_id)
            // The id is added only for updates, so a create request carries none.
            if (!create) jsonObject.put("id", if (mVpn == null) "" else mVpn!!.id)
            jsonObject.put("name", mVpnNameEditView.text.toString().trim { it <= ' ' })
            // The protocol value is taken from the displayed label rather than from mVpn.protocol,
            // and it is lowercased with the device locale.
            var protocol = mProtocolTextView.text.toString().trim { it <= ' ' }
            jsonObject.put("protocol", protocol.lowercase(Locale.getDefault()))
            // For OpenVPN the server and username fields are ignored; the config object comes from
            // mVpn, serialized by Gson and re-parsed into a JSONObject, and the credentials come
            // from the stored VPN.
            if ("openvpn".equals(protocol, ignoreCase = true)) {
                if (mVpn != null) {
                    jsonObject.put("openvpn", JSONObject(GsonUtils.INSTANCE.gson().toJson(mVpn!!.openVPN)))
                }
                if (!TextUtils.isEmpty(mVpn?.username)) {
                    jsonObject.put("username", mVpn?.username)
                    jsonObject.put("password", mVpn?.password)
                }
            } else {
                jsonObject.put("server", mServerEditText.text.toString().trim { it <= ' ' })
                jsonObject.put("username", mUsernameEditView.text.toString().trim { it <= ' ' })
                // Unlike the other fields, the password is sent untrimmed, so leading and trailing
                // spaces are kept, and it is sent only when StringUtils.isEmpty does not accept it.
                if (!StringUtils.isEmpty(mPasswordEditView.text.toString())) jsonObject.put(
                    "password",
                    mPasswordEditView.text.toString()
                )
                if ("pptp".equals(protocol, ignoreCase = true)) {
                    pptpObject.put("mppe", mMppeSwitch.state)
                    pptpObject.put("mppc", mMppcSwitch.state)
                    jsonObject.put("pptp", pptpObject)
                }
            }
        } catch (e: JSONException) {
            // On a JSONException the trace is printed and whatever keys were already put are still
            // sent.
            e.printStackTrace()
        }

        return jsonObject.toString()
    }

    /**
     * Copies mVpn into the form, or sets PPTP defaults for a new entry, and fixes which groups are
     * visible and whether save starts enabled.
     */
    private fun fillValueData() {
        if (mVpn != null) {
            mVpnNameEditView.setText(mVpn!!.name)
            // The raw protocol is shown first; a matching branch below replaces it with a
            // localized label, and an unrecognized protocol keeps the raw text.
            mProtocolTextView.setText(mVpn!!.protocol)
            mServerEditText.setText(mVpn!!.server)
            mUsernameEditView.setText(mVpn!!.username)
            mPasswordEditView.setText(mVpn!!.password)
            if ("l2tp".equals(mVpn!!.protocol, ignoreCase = true)) {
                mProtocalGroup.visibility = android.view.View.VISIBLE
                mMppeMppcGroup.visibility = android.view.View.GONE
                mProtocolTextView.text = getString(R.string.trans0415)
                mOpenVPNDescriptionTextView.visibility = android.view.View.GONE
                mVpnNameEditView.imeOptions = 5
            } else if ("pptp".equals(mVpn!!.protocol, ignoreCase = true)) {
                mProtocalGroup.visibility = android.view.View.VISIBLE
                mMppeMppcGroup.visibility = android.view.View.VISIBLE
                mProtocolTextView.text = getString(R.string.trans0414)
                mVpnNameEditView.imeOptions = 5
                val pptp = mVpn!!.pptp
                // The switches are restored only when the stored VPN has a pptp object; otherwise
                // they keep their layout state.
                if (pptp != null) {
                    mMppcSwitch.state = pptp!!.isMppc
                    mMppeSwitch.state = pptp!!.isMPPE
                }
                mOpenVPNDescriptionTextView.visibility = android.view.View.GONE
            } else if ("openvpn".equals(mVpn!!.protocol, ignoreCase = true)) {
                mProtocalGroup.visibility = android.view.View.GONE
                mMppeMppcGroup.visibility = android.view.View.GONE
                mProtocolTextView.text = getString(R.string.openvpn)
                mVpnNameEditView.imeOptions = 6
                mOpenVPNDescriptionTextView.visibility = android.view.View.VISIBLE
            }
            // An existing entry starts with save enabled without consulting isValid; the next edit
            // re-evaluates it.
            mSaveTextView.isEnabled = true
        } else {
            // A new entry defaults to the PPTP label with both groups visible, and save stays
            // disabled until isValid passes.
            mSaveTextView.isEnabled = false
            mProtocolTextView.text = getString(R.string.trans0414)
            mProtocalGroup.visibility = android.view.View.VISIBLE
            mMppeMppcGroup.visibility = android.view.View.VISIBLE
            mOpenVPNDescriptionTextView.visibility = android.view.View.GONE
            mVpnNameEditView.imeOptions = 5
        }
        // The password title is built by joining two string resources with a space.
        mPasswordTitleTextView.text =
            getText(R.string.trans0003).toString() + " " + getText(R.string.trans0411)
    }

    /**
     * Trims each field at every character up to the space code. L2TP or PPTP need name, server and
     * username, so a server of "   " trims to "" and returns false. A label matching no known
     * protocol falls through to true.
     */
    private val isValid: Boolean
        get() {
            val trim_alias = mVpnNameEditView.text.toString().trim { it <= ' ' }
            val trim_protocol = mProtocolTextView.text.toString().trim { it <= ' ' }
            val trim_server = mServerEditText.text.toString().trim { it <= ' ' }
            val trim_username = mUsernameEditView.text.toString().trim { it <= ' ' }
            if (trim_protocol.equals("l2tp", ignoreCase = true) || trim_protocol.equals(
                    "pptp",
                    ignoreCase = true
                )
            ) {
                if (StringUtils.isEmpty(trim_alias) || StringUtils.isEmpty(trim_protocol) || StringUtils.isEmpty(
                        trim_server
                    ) || StringUtils.isEmpty(trim_username)
                ) {
                    return false
                }
            } else if ("openvpn".equals(trim_protocol, ignoreCase = true)) {
                // OpenVPN needs an existing VPN with an uploaded config url
                if (mVpn == null) return false
                if (mVpn!!.openVPN == null) return false
                if (mVpn!!.openVPN!!.url.isBlank()) return false
                if (StringUtils.isEmpty(trim_alias)) return false
                return true
            }
            return true
        }

    /**
     * Checks run in order and the first failure shows a toast and stops; the length checks run
     * even for OpenVPN, where these fields are hidden.
     */
    private fun trySave() {
        // The trimmed name is checked with a limit of 20, and any non-empty message from
        // getAliasError blocks the save.
        val aliasErrMsg = NetworkUtils2.getAliasError(
            this,
            mVpnNameEditView.text.toString().trim { it <= ' ' }, 20
        )
        if (!StringUtils.isEmpty(aliasErrMsg)) {
            showToast(aliasErrMsg)
            return
        }

        if (!validateRequiredField(mServerEditText, R.string.trans0228)) return

        if (!validateRequiredField(mUsernameEditView, R.string.trans0261)) return

        if (!validateRequiredField(mPasswordEditView, R.string.trans0125)) return

        if (mVpn != null) updateVpn()
        else addVpn()
    }

    /**
     * A blank value passes, so this checks length only and not presence. A non-blank value fails
     * when isWithinByteLength rejects it for 64, for example a 65-character ASCII string, and the
     * given hint string is shown as the toast.
     */
    private fun validateRequiredField(editView: EditText, hintStringId: Int): Boolean {
        val password = editView.text.toString()
        if (!password.isBlank()
            && (!NetworkUtils2.isWithinByteLength(
                password, 64
            ))
        ) {
            val tips1 = getString(hintStringId)
            showToast(tips1)
            return false
        }
        return true
    }

    private fun updateVpn() {
        // Both guards come before the popup, so a duplicate tap or a missing VPN shows nothing.
        if (mUpdateRequest != null || mVpn == null) return
        showLoadingPopup(mSaveTextView)
        val request: Any = Server.getInstance().meshVPNUpdate(
            vpnJSONArgs(false),
            object : DefaultAuthVolleyListener<String>(this@VpnAddOrDetailActivity) {
                override fun onSuccess(response: String) {
                    finish()
                }

                override fun cleanup() {
                    super.cleanup()
                    // Clearing the field in cleanup lets the next save build a new request after
                    // the current one finishes.
                    mUpdateRequest = null
                    dismissPopup()
                }
            })
        mUpdateRequest = request as BaseRequest<*>?
    }

    /**
     * The eye's selected state records whether the password is visible, and each call flips it
     * together with the input type.
     */
    private fun togglePassword() {
        val isPasswordShown = mEyeView.isSelected
        if (isPasswordShown) {
            mEyeView.isSelected = false
            mPasswordEditView.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else {
            mEyeView.isSelected = true
            mPasswordEditView.inputType =
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }
        // The typeface is set again after the input type changes, and the cursor is moved to the
        // end of the current text.
        mPasswordEditView.typeface = Typeface.DEFAULT
        try {
            val content: String = mPasswordEditView.text.toString()
            mPasswordEditView.setSelection(content.length)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Maps the displayed label back to a protocol key for the popup; a non-empty label that
     * matches none of the three strings falls back to "l2tp".
     */
    private fun showProtocolPop() {
        var protocolKey: String
        val intent: android.content.Intent = android.content.Intent(
            this, VpnProtocolPopupActivity::class.java
        )
        val protocolLabel = mProtocolTextView.text.toString().trim { it <= ' ' }
        if (!StringUtils.isEmpty(protocolLabel)) {
            protocolKey = "l2tp"
            if (protocolLabel.equals(getString(R.string.trans0414), ignoreCase = true)) {
                protocolKey = "pptp"
            } else if (protocolLabel.equals(getString(R.string.trans0415), ignoreCase = true)) {
                protocolKey = "l2tp"
            } else if (protocolLabel.equals(getString(R.string.openvpn), ignoreCase = true)) {
                protocolKey = "openvpn"
            }
            intent.putExtra("extraVpnProtocol", protocolKey)
        } else if (mVpn != null) {
            if (!TextUtils.isEmpty(mVpn!!.protocol)) {
                intent.putExtra("extraVpnProtocol", mVpn!!.protocol)
            }
        }
        // The original protocol is sent separately, so the popup receives the saved value even
        // after the label has changed.
        if (mVpn != null) {
            if (!TextUtils.isEmpty(mVpn!!.protocol)) {
                intent.putExtra(
                    "extraOrigVpnProtocol",
                    mVpn!!.protocol
                )
            }
        }
        // The request code 22 is the one onActivityResult checks before reading the chosen
        // protocol.
        startActivityForResult(intent, 22)
    }
}
