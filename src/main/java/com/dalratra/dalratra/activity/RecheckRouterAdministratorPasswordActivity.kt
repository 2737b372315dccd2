/*
 * Asks for the router administrator password again, logs in to the router with it, and moves on
 * once the login succeeds. The login button follows whether the field has text. A tap hides the
 * keyboard, shows a loading popup and sends one login request, which is kept in loginRequest until
 * its listener cleans up or onPause cancels it. On success the password is encrypted and stored
 * under the current gateway id. The flow then either continues to the WAN status check of a
 * first-step bind or restarts at the home screen.
 */
package com.dalratra.dalratra.activity

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.laki.wifi.R
import com.dalratra.dalratra.listener.FocusHighlighter
import com.dalratra.dalratra.listener.RegexTextWatcher
import com.dalratra.dalratra.model.response.Router
import com.dalratra.dalratra.net.DefaultVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.RouterGsonObjectRequest
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.util.AesCipher
import com.dalratra.dalratra.util.NetworkUtils2
import com.dalratra.dalratra.util.PrefsStore
import org.apache.commons.lang3.StringUtils

class RecheckRouterAdministratorPasswordActivity : TitleBarActivity() {
    private lateinit var passwordEditText: EditText
    private lateinit var eyeView: ImageView
    private lateinit var loginText: TextView

    /**
     * Set when a login is sent and cleared by the listener's cleanup or by onPause. onSuccess
     * reads it to attach the session, so a request that was already cleared skips that step.
     */
    private var loginRequest: RouterGsonObjectRequest<*>? = null
    /**
     * Read once from the extraFirstStepBind extra, default false, and decides where
     * navigateAfterLogin goes.
     */
    private var firstStepBind: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_recheck_administrator_password)

        passwordEditText = findViewById(R.id.edit_text_admin_password)
        eyeView = findViewById(R.id.image_visibility_password)
        loginText = findViewById(R.id.text_login)

        passwordEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                loginText.isEnabled = !StringUtils.isEmpty(passwordEditText.text.toString())
            }
        })

        eyeView.setOnClickListener { togglePasswordVisibility() }

        loginText.setOnClickListener { attemptLogin() }

        firstStepBind = intent.getBooleanExtra("extraFirstStepBind", false)

        // Login starts disabled. The watcher enables it only while StringUtils.isEmpty returns false for the
        // current text.
        loginText.isEnabled = false

        passwordEditText.addTextChangedListener(RegexTextWatcher(passwordEditText))

        // Keeps the default font, since Android can switch a field to a monospace font when its
        // input type is a password type.
        passwordEditText.setTypeface(Typeface.DEFAULT)

        val line: View = findViewById(R.id.line)
        passwordEditText.onFocusChangeListener = FocusHighlighter(line)
    }

    override fun onPause() {
        super.onPause()

        // Cancelling on pause stops a late response from navigating or storing a password while
        // the screen is not shown.
        if (loginRequest != null) {
            loginRequest!!.cancel()
            loginRequest = null
        }
    }

    private fun navigateAfterLogin() {
        // In the bind flow, the Router parcel this screen received is forwarded unchanged to the
        // WAN status popup. Otherwise the app goes back to the home screen.
        if (firstStepBind) {
            val router: Router? = intent.getParcelableExtra<Router>("extraRouter")
            val intent = Intent(this, BindCheckWanStatusPopupActivity::class.java)
            intent.putExtra("extraInternetAbnormalUpperLayerActivity", false)
            intent.putExtra("extraRouter", router)
            startActivity(intent)
            finish()
        } else goToHome()
    }

    private fun attemptLogin() {
        // The click path checks for empty text as well, because only the watcher sets the button
        // state.
        if (StringUtils.isEmpty(
                passwordEditText.text.toString()
            )
        ) return

        showLoadingPopup(passwordEditText)

        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(passwordEditText.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

        loginRequest = Server.getInstance().routerLogin(
            true, passwordEditText.text.toString(),
            object : DefaultVolleyListener<String>(this, true) {
                public override fun onSuccess(response: String) {
                    if (loginRequest != null) {
                        loginRequest!!.setSession(this@RecheckRouterAdministratorPasswordActivity)
                    }

                    // The password is saved only when a gateway id is known. It is encrypted with
                    // AesCipher and stored in PrefsStore under that id, and navigation happens
                    // either way.
                    val gatewayId =
                        UtilsManager.getInstance(this@RecheckRouterAdministratorPasswordActivity).getGatewayId()

                    if (gatewayId != null) {
                        val password = AesCipher.INSTANCE
                            .encrypt(null, passwordEditText.text.toString())

                        PrefsStore.INSTANCE.put(gatewayId, password)
                    }

                    navigateAfterLogin()
                }

                // Clears loginRequest and dismisses the loading popup shown by attemptLogin.
                public override fun cleanup() {
                    super.cleanup()
                    loginRequest = null
                    dismissPopup()
                }

                public override fun onFailure(errorPrompt: ErrorPrompt) {
                    // A null error code, or the codes 10999 and 999, show a fixed toast. Any other
                    // code goes to the listener's default failure handling. For example, code 500
                    // would reach super.onFailure, while 999 would only show the toast.
                    val errorCode = errorPrompt.getErrorCode()
                    if (errorCode != null && errorCode != 10999 && errorCode != 999) {
                        super.onFailure(errorPrompt)
                        return
                    }

                    showToast(getText(R.string.trans0039).toString())
                }
            }) as RouterGsonObjectRequest<*>?
    }

    private fun togglePasswordVisibility() {
        // The selected state of the eye icon means the password is shown. Selecting it switches to
        // a visible-password type, and unselecting it goes back to a masked text password.
        if (eyeView.isSelected()) {
            eyeView.setSelected(false)
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        } else {
            eyeView.setSelected(true)
            passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
        }
        // Changing the input type can reset the font and the cursor, so the default typeface is
        // restored and the cursor is moved to the end of the text. A failure there is only logged.
        passwordEditText.setTypeface(Typeface.DEFAULT)
        try {
            passwordEditText.setSelection(passwordEditText.getText().toString().length)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun goToHome() {
        // setResult(RESULT_OK) comes before finish, so a caller that started this screen for a
        // result sees success while home opens with the flags NetworkUtils2 sets.
        val intent: Intent = Intent(this, HomeActivity::class.java)
        NetworkUtils2.setNewTaskFlags(intent)
        startActivity(intent)
        setResult(RESULT_OK)
        finish()
    }
}
