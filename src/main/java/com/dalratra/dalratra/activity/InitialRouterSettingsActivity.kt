/*
 * Collects a Wi-Fi name, a Wi-Fi password and, optionally, a separate admin password, then passes
 * them to BindCheckWanStatusPopupActivity. onCreate binds the views and attaches a watcher to each
 * field that recomputes whether Done is enabled. It then starts fetchMeshMeta, which can prefill
 * the Wi-Fi name from the server. The selected state of the admin checkbox is the shared flag:
 * when selected, the admin field is hidden and the Wi-Fi password is reused as the admin password.
 * onDoneClicked validates the name, then the Wi-Fi password, then the admin password if it is
 * shown, and stops at the first error with a toast.
 */
package com.dalratra.dalratra.activity

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.laki.wifi.R
import com.dalratra.dalratra.listener.FocusHighlighter
import com.dalratra.dalratra.listener.RegexTextWatcher
import com.dalratra.dalratra.model.response.MeshMetaResponse
import com.dalratra.dalratra.model.response.Router
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.util.NetworkUtils2
import org.apache.commons.lang3.StringUtils

class InitialRouterSettingsActivity : TitleBarActivity() {

    private lateinit var wifiNameEditText: EditText
    private lateinit var wifiNameDivider: View

    private lateinit var wifiPasswordEditText: EditText
    private lateinit var wifiPasswordDivider: View

    private lateinit var passwordImageView: ImageView

    /**
     * Selected means the admin password is the same as the Wi-Fi password. This flag drives the
     * admin layout's visibility, the Done-button rule and the admin password that gets sent.
     */
    private lateinit var adminCheckboxImageView: ImageView
    private lateinit var adminDivider: View

    private lateinit var adminPasswordLayout: View
    private lateinit var adminEditText: EditText
    private lateinit var adminEyeImageView: ImageView

    private lateinit var doneButton: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dalratra_activity_inital_router_settings)

        wifiNameEditText = findViewById(R.id.edit_text_wifi_name)
        wifiNameDivider = findViewById(R.id.divider_wifi_name)

        wifiPasswordEditText = findViewById(R.id.edit_text_wifi_password)
        wifiPasswordDivider = findViewById(R.id.divider_wifi_password)
        passwordImageView = findViewById(R.id.image_password_eye)

        adminCheckboxImageView = findViewById(R.id.checkbox_admin)
        adminDivider = findViewById(R.id.divider_admin)

        adminEditText = findViewById(R.id.edit_text_admin)
        adminEyeImageView = findViewById(R.id.image_admin_eye)
        adminPasswordLayout = findViewById(R.id.layout_admin_password)

        doneButton = findViewById(R.id.button_done)

        adminCheckboxImageView.setOnClickListener {
            toggleAdminPassword()
        }

        passwordImageView.setOnClickListener {
            togglePasswordVisibility()
        }

        adminEyeImageView.setOnClickListener {
            toggleAdminPasswordVisibility()
        }

        doneButton.setOnClickListener {
            onDoneClicked()
        }

        // This watcher and the two below it all call updateDoneButtonState on every edit, so the
        // button always reflects the current contents of the three fields.
        wifiPasswordEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateDoneButtonState()
            }
        })

        wifiNameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateDoneButtonState()
            }
        })

        adminEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateDoneButtonState()
            }
        })

        wifiNameEditText.onFocusChangeListener = FocusHighlighter(wifiNameDivider)
        wifiPasswordEditText.onFocusChangeListener = FocusHighlighter(wifiPasswordDivider)
        adminEditText.onFocusChangeListener = FocusHighlighter(adminDivider)

        wifiPasswordEditText.addTextChangedListener(RegexTextWatcher(wifiPasswordEditText))
        // The typeface is reset here and again after every inputType change in the toggles, so
        // masked and visible modes render in the same font.
        wifiPasswordEditText.typeface = Typeface.DEFAULT

        adminEditText.addTextChangedListener(RegexTextWatcher(adminEditText))
        adminEditText.typeface = Typeface.DEFAULT

        // Done starts disabled because both required fields are empty until the user types or
        // fetchMeshMeta fills in the name.
        doneButton.isEnabled = false

        passwordImageView.isSelected = false
        adminEyeImageView.isSelected = false
        // The initial state is a shared admin password with the admin layout gone, so only the
        // name and the Wi-Fi password are needed to enable Done.
        adminCheckboxImageView.isSelected = true
        adminPasswordLayout.visibility = View.GONE

        fetchMeshMeta()
    }

    /**
     * Failures are ignored, and onInvalidSession returns false. On success the SSID is written
     * only when wifiResponse exists. Setting the text fires the name watcher, so the Done state
     * updates without an explicit call.
     */
    private fun fetchMeshMeta() {
        val server = Server.getInstance()
        server.meshMetaGet(
            null,
            object : DefaultAuthVolleyListener<MeshMetaResponse>(this, true) {
                override fun onInvalidSession(force: Boolean): Boolean = false

                override fun onFailure(errorPrompt: ErrorPrompt) {
                }

                override fun onSuccess(meshMetaResponse: MeshMetaResponse) {
                    if (meshMetaResponse.wifiResponse != null) {
                        wifiNameEditText.setText(meshMetaResponse.wifiResponse?.ssid)
                        // The cursor goes to the trimmed length rather than the raw length. For
                        // example, "Home " has length 5 but trims to 4, so the cursor lands before
                        // the trailing space.
                        wifiNameEditText.setSelection(wifiNameEditText.text.toString().trim { it <= ' ' }.length)
                    }
                }

            }
        )
    }

    /**
     * Selecting the checkbox hides the admin layout, and clearing it shows the layout. Done is
     * recomputed because the admin field only counts while it is visible.
     */
    private fun toggleAdminPassword() {
        if (adminCheckboxImageView.isSelected) {
            adminCheckboxImageView.isSelected = false
            adminPasswordLayout.visibility = View.VISIBLE
        } else {
            adminCheckboxImageView.isSelected = true
            adminPasswordLayout.visibility = View.GONE
        }

        updateDoneButtonState()
    }

    /**
     * A selected eye means plain text is shown. Changing inputType can move the cursor, so
     * setSelection puts it back at the end; any exception from that is printed and otherwise
     * ignored.
     */
    private fun togglePasswordVisibility() {
        var inputType: Int

        if (passwordImageView.isSelected) {
            passwordImageView.isSelected = false
            inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD
            inputType = inputType or InputType.TYPE_CLASS_TEXT
        } else {
            passwordImageView.isSelected = true
            inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }

        wifiPasswordEditText.inputType = inputType
        wifiPasswordEditText.typeface = Typeface.DEFAULT

        try {
            wifiPasswordEditText.setSelection(wifiPasswordEditText.text.toString().length)
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }
    }

    /**
     * Works like togglePasswordVisibility, but for the admin field, and it also recomputes the
     * Done state afterwards.
     */
    private fun toggleAdminPasswordVisibility() {
        var inputType: Int

        if (adminEyeImageView.isSelected) {
            adminEyeImageView.isSelected = false
            inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD
            inputType = inputType or InputType.TYPE_CLASS_TEXT
        } else {
            adminEyeImageView.isSelected = true
            inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }

        adminEditText.inputType = inputType
        adminEditText.typeface = Typeface.DEFAULT

        try {
            adminEditText.setSelection(adminEditText.text.toString().length)
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }

        updateDoneButtonState()
    }

    private fun onDoneClicked() {
        val wifiName = wifiNameEditText.text.toString().trim()
        val erroWifiMesage =
            NetworkUtils2.getDeviceNameError(this, wifiName)

        // A blank message means the name is valid. A non-blank one is shown as a toast and nothing
        // is launched.
        if (erroWifiMesage.isNotBlank()) {
            showToast(erroWifiMesage)
            return
        }

        val wifiPWPassword = wifiPasswordEditText.text.toString()
        val errorPWMessage = NetworkUtils2.getWifiPasswordError(this, wifiPWPassword)
        if (!StringUtils.isEmpty(errorPWMessage)) {
            showToast(errorPWMessage)
            return
        }

        val adminPassword = adminEditText.text.toString()
        // The admin error is always computed, but it is only enforced below when the checkbox is
        // cleared, because a selected checkbox means the admin field is not used.
        val errorAdminMessage = NetworkUtils2.getWpaPasswordError(this, adminPassword)
        if (!adminCheckboxImageView.isSelected) {
            if (!StringUtils.isEmpty(errorAdminMessage)) {
                showToast(errorAdminMessage)
                return
            }
        }

        // With the checkbox selected the Wi-Fi password doubles as the admin password
        val currentAdminPassword = if (adminCheckboxImageView.isSelected) {
            wifiPasswordEditText.text.toString()
        } else {
            adminEditText.text.toString()
        }

        // The router comes from the intent that started this screen. It is forwarded only when
        // present, so the next screen may receive no router extra.
        val router = intent.getParcelableExtra<Router>("extraRouter")
        val checkWanStatusIntent = Intent(this, BindCheckWanStatusPopupActivity::class.java)
        checkWanStatusIntent.putExtra("extraInternetAbnormalUpperLayerActivity", true)
        checkWanStatusIntent.putExtra("extraWifiName",
            wifiNameEditText.text.toString().trim())
        // The Wi-Fi password is sent untrimmed, while the name was trimmed above.
        checkWanStatusIntent.putExtra("extraWifiPassword", wifiPasswordEditText.text.toString())
        checkWanStatusIntent.putExtra("extraAdminPassword", currentAdminPassword)
        if (null != router) {
            checkWanStatusIntent.putExtra("extraRouter", router)
        }
        startActivity(checkWanStatusIntent)
    }

    /**
     * Only the name is trimmed, of every char <= ' '. So a name of "  " keeps Done disabled, but a
     * password of " " counts as filled.
     */
    private fun updateDoneButtonState() {
        val wifiName = wifiNameEditText.text.toString().trim { it <= ' ' }
        val wifiPassword = wifiPasswordEditText.text.toString()
        val adminPassword = adminEditText.text.toString()

        val loginEnabled =
            !StringUtils.isEmpty(wifiName) && !StringUtils.isEmpty(wifiPassword)

        // With the checkbox cleared, the admin field must also be non-empty; with it selected,
        // only the name and the Wi-Fi password matter.
        doneButton.isEnabled = if (!adminCheckboxImageView.isSelected) {
            loginEnabled && !StringUtils.isEmpty(adminPassword)
        } else {
            loginEnabled
        }
    }
}
