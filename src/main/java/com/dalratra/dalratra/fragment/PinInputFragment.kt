/*
 * Runs a screen that asks the server to send a verification code to an account and then checks the
 * code the user enters. On view creation it reads the account name, type and activity type from
 * the arguments, sends a code, and starts a 60-second countdown on the send button. A hidden
 * EditText feeds PinTextWatcher, which copies the digits into four TextViews and calls verifyCode
 * once four digits are present. For "mobile" accounts, an SMS consent receiver opens the Play
 * services consent screen, and onActivityResult puts the extracted code into the EditText, which
 * starts the same watcher path. onDestroyView cancels the timer, both requests and the receiver.
 */
package com.dalratra.dalratra.fragment

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.android.volley.Request
import com.google.android.gms.auth.api.phone.SmsRetriever

import com.google.android.gms.common.api.Status
import com.laki.wifi.R
import com.dalratra.dalratra.activity.TitleBarActivity
import com.dalratra.dalratra.listener.SettingsCallback
import com.dalratra.dalratra.model.response.BooleanResponse
import com.dalratra.dalratra.model.response.ResultResponse
import com.dalratra.dalratra.model.response.Sign
import com.dalratra.dalratra.net.DefaultVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.util.NetworkUtils2

class PinInputFragment : BaseFragment() {
    private lateinit var firstText: TextView
    private lateinit var secondText: TextView
    private lateinit var thirdText: TextView
    private lateinit var fourthText: TextView
    private lateinit var editText: EditText

    private lateinit var errorText: TextView
    private lateinit var hintText: TextView
    private lateinit var sendPinButton: Button

    /**
     * Non-null while a send call is pending, so sendCaptcha returns early instead of sending
     * twice. The listener's cleanup resets it.
     */
    private var sendRequest: Request<*>? = null
    private var accountName: String? = null
    private var accountType: String? = null
    private var activityType: String? = null
    /**
     * The old timer is cancelled before a new one starts, so only one countdown writes the button
     * text.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Plays the same guard role for verifyCode that sendRequest plays for sendCaptcha.
     */
    private var verifyRequest: Request<*>? = null
    /**
     * Kept so it can be unregistered before it is registered again and in onDestroyView.
     */
    private var smsReceiver: BroadcastReceiver? = null

    private fun onSendClick(view: View) {
        sendCaptcha()
    }

    private fun autoVerify() {
        verifyCode()
    }

    private fun registerSmsReceiver() {
        // Any earlier receiver is removed first, so repeated calls never leave two receivers
        // registered.
        smsReceiver?.let {
            activity?.unregisterReceiver(it)
            smsReceiver = null
        }

        smsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED" == intent.action) {
                    val extras: Bundle? = intent.extras
                    val status: Status = extras?.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS") as Status
                    // Only a status whose statusCode equals 0 opens the consent screen; others are
                    // ignored.
                    if (status.statusCode == 0) {
                        val smsIntent: Intent? = extras?.getParcelable<Intent>("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT")
                        try {
                            // Request code 48 links this launch to the check in onActivityResult.
                            startActivityForResult(smsIntent, 48)
                        } catch (e: ActivityNotFoundException) {
                            // No screen can show the consent prompt; the code must be typed in.
                        }
                    }
                }
            }
        }

        activity?.let {
            // A null sender asks Play services to watch for the next incoming SMS from any number.
            SmsRetriever.getClient(it).startSmsUserConsent(null)
        }

        val intentFilter = IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
        // The broadcast permission limits who can deliver this action, and the main-looper handler
        // runs onReceive on the UI thread.
        activity?.registerReceiver(smsReceiver, intentFilter, "com.google.android.gms.auth.api.phone.permission.SEND", Handler(Looper.getMainLooper()))
    }

    private fun sendCaptcha() {
        // Returns doing nothing if a send is already pending, or if the arguments lacked an
        // account name or type.
        if (sendRequest != null || accountType == null || accountName == null) {
            return
        }

        hintText.visibility = View.INVISIBLE
        (activity as? TitleBarActivity)?.showLoadingPopup(sendPinButton)
        sendRequest = Server.getInstance().userCaptchaSend(
            accountType!!,
            accountName!!,
            activityType,
            object : DefaultVolleyListener<BooleanResponse>(activity) {
                override fun onSuccess(response: BooleanResponse) {
                    // Only a true status starts the countdown and shows the hint. A false status
                    // leaves the button enabled and the error text as it was.
                    if (response.statusResponse?.status == true) {
                        errorText.text = ""
                        startResendTimer()

                        hintText.visibility = View.VISIBLE
                        editText.requestFocus()
                        NetworkUtils2.showKeyboardDelayed(editText)
                    }
                }

                override fun cleanup() {
                    super.cleanup()
                    // Clearing sendRequest here is what allows the next sendCaptcha call through.
                    sendRequest = null
                    (activity as? TitleBarActivity)?.dismissPopup()
                }

                override fun onFailure(errorPrompt: ErrorPrompt) {
                    errorText.text = getString(errorPrompt.messageId)
                }
            }
        )
    }

    private fun startResendTimer() {
        countDownTimer?.let {
            it.cancel()
            countDownTimer = null
        }

        // The button first shows trans0811 formatted with 60. Each tick formats the remaining
        // whole seconds, so 59400 ms left shows 59.
        sendPinButton.text = getString(R.string.trans0811, 60)
        sendPinButton.isEnabled = false

        // Counts down 60000 ms in 1000 ms ticks, then re-enables the button with trans0616.
        countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onFinish() {
                sendPinButton.text = getString(R.string.trans0616)
                sendPinButton.isEnabled = true
            }

            override fun onTick(millis: Long) {
                sendPinButton.text = getString(R.string.trans0811, millis / 1000)
            }
        }.apply {
            start()
        }
    }

    private fun verifyCode() {
        if (verifyRequest != null || accountType == null || accountName == null) {
            return
        }

        (activity as? TitleBarActivity)?.showLoadingPopup(sendPinButton)
        // The trimmed text is both sent to the server and passed on to onUpdate.
        val captcha = editText.text.toString().trim()
        verifyRequest = Server.getInstance().userCaptchaVerify(
            accountType!!,
            accountName!!,
            captcha,
            object : DefaultVolleyListener<ResultResponse<Sign?>>(activity) {
                override fun onSuccess(response: ResultResponse<Sign?>) {
                    (activity as? TitleBarActivity)?.dismissPopup()
                    errorText.text = ""
                    // Only a host activity implementing SettingsCallback receives the account
                    // type, name, code and returned sign.
                    if (activity is SettingsCallback) {
                        (activity as SettingsCallback).onUpdate(accountType!!, accountName!!, captcha, response.response?.sign!!)
                    }
                }

                override fun cleanup() {
                    super.cleanup()
                    verifyRequest = null
                }

                override fun onFailure(errorPrompt: ErrorPrompt) {
                    // For E_300306, a new code is requested and the loading popup stays up for
                    // that send. Any other error dismisses the popup and brings the keyboard back.
                    if (errorPrompt == ErrorPrompt.E_300306) {
                        sendCaptcha()
                    } else {
                        editText.context.run {
                            NetworkUtils2.showKeyboard(this, editText)
                        }

                        (activity as? TitleBarActivity)?.dismissPopup()
                    }
                    // Clearing the input also blanks the four boxes through PinTextWatcher.
                    editText.setText("")
                    errorText.text = getString(errorPrompt.messageId)
                }
            }
        )
    }

    private fun initView(view: View) {
        firstText = view.findViewById(R.id.text_first)
        secondText = view.findViewById(R.id.text_second)
        thirdText = view.findViewById(R.id.text_third)
        fourthText = view.findViewById(R.id.text_fourth)

        editText = view.findViewById(R.id.edit_text)
        editText.addTextChangedListener(
            PinTextWatcher(
                listOf(firstText, secondText, thirdText, fourthText),
                this
            )
        )

        errorText = view.findViewById(R.id.text_error)
        hintText = view.findViewById(R.id.text_hint)
        sendPinButton = view.findViewById(R.id.btn_send)

        // If the name or type is missing here, both sendCaptcha and verifyCode return early.
        accountName = arguments?.getString("extraAccountName")
        accountType = arguments?.getString("extraAccountType")
        activityType = arguments?.getString("extraActivityType")
        // Email accounts get two joined strings as the hint. Every other type gets trans0814 with
        // the account name.
        hintText.text = if ("email" == accountType) {
            "${getString(R.string.trans0808, accountName)}${getString(R.string.trans0812)}"
        } else {
            getString(R.string.trans0814, accountName)
        }

        sendPinButton.setOnClickListener {
            onSendClick(it)
        }

        if ("mobile" == accountType) {
            registerSmsReceiver()
        }

        // A code is requested as soon as the view is built, before any tap.
        sendCaptcha()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Uses only results for request 48 that the user accepted and that carry data. A missing
        // message or unextractable code returns silently.
        if (requestCode == 48 && resultCode == Activity.RESULT_OK && data != null) {
            val message: String = data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE") ?: return
            val smsCode: String = NetworkUtils2.extractSmsCode(message) ?: return
            // Setting the text drives PinTextWatcher, which verifies automatically once four
            // digits are present.
            editText.setText(smsCode)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_pin_input, container, false)
        initView(view)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling here stops the timer and request callbacks from touching this fragment's
        // views after they are destroyed.
        countDownTimer?.cancel()
        sendRequest?.cancel()
        verifyRequest?.cancel()
        smsReceiver?.let {
            activity?.unregisterReceiver(it)
            smsReceiver = null
        }
    }

    /**
     * Mirrors the hidden EditText's digits into the four display boxes and triggers verification.
     */
    class PinTextWatcher(
        private val list: List<TextView>,
        private val fragment: PinInputFragment
    ) : TextWatcher {
        override fun beforeTextChanged(p0: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Each digit is matched on its own and every non-digit is skipped, so "1a23" fills the
            // boxes with 1, 2 and 3.
            val matcher = "\\d{1}".toRegex().findAll(s?.toString() ?: "")
            // Ends as the number of digits minus one, and stays -1 when there are none.
            var index = -1
            // All boxes are blanked first, so deleted digits disappear from the display.
            list.forEach {
                it.text = null
            }

            matcher.forEach {
                index++
                list[index].text = it.value
                // Any typed digit clears the previous error message.
                fragment.errorText.text = ""
            }

            // An index above 2 means at least four digits. For example, "1234" ends with index 3,
            // hides the keyboard and verifies.
            if (index > 2) {
                fragment.activity?.let {
                    NetworkUtils2.hideKeyboard(it, fragment.sendPinButton)
                }
                fragment.autoVerify()
            }
        }

        override fun afterTextChanged(p0: Editable?) {
        }
    }
}
