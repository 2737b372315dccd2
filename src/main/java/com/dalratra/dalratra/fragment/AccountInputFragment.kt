/*
 * The fragment collects a mobile number or an email address, asks the server for that account's
 * status, and passes an accepted account to the hosting activity through
 * SettingsCallback.onSelect. initView reads the flow and account type from the arguments and wires
 * both input layouts. It then calls updateViewsForType, which shows the layout for the current
 * type and sets up the views for the current flow. Typing re-evaluates the next button and clears
 * the error text. Pressing next, or completing input, calls submitAccountCheck, which allows only
 * one request at a time through accountRequest. The response either selects the account or shows
 * an error specific to the flow; cleanup and onDestroyView release the pending request.
 */
package com.dalratra.dalratra.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.android.volley.Request
import com.laki.wifi.R
import com.dalratra.dalratra.activity.LoginActivity
import com.dalratra.dalratra.activity.PrivatePolicyActivity
import com.dalratra.dalratra.activity.TitleBarActivity
import com.dalratra.dalratra.listener.EditTextGroupAction
import com.dalratra.dalratra.listener.SettingsCallback
import com.dalratra.dalratra.model.response.ResultResponse
import com.dalratra.dalratra.model.response.Status
import com.dalratra.dalratra.net.DefaultVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.AccountStorage
import com.dalratra.dalratra.util.NetworkUtils2
import com.dalratra.dalratra.view.EmailInputLayout
import com.dalratra.dalratra.view.MobileInputLayout

class AccountInputFragment : BaseFragment() {
    /**
     * Flow name taken from the arguments. Only "register", "reset_password" and "update_account"
     * change the per-flow views and error messages; any other value leaves them as the layout
     * defines them.
     */
    private var activityType: String? = null
    /**
     * "mobile" selects the mobile layout. Any other non-null value uses the email layout, but the
     * local email-format check runs only when the value is exactly "email".
     */
    private var accountType: String? = null
    /**
     * Holds the request while it is in flight. While it is non-null, new submissions are ignored;
     * it is cleared in cleanup and in onDestroyView.
     */
    private var accountRequest: Request<*>? = null

    private lateinit var currentAccountText: TextView
    private lateinit var accountTypeImage: ImageView
    private lateinit var mobileLayout: MobileInputLayout
    private lateinit var emailLayout: EmailInputLayout
    private lateinit var errorText: TextView
    private lateinit var privacyPolicyViewStub: ViewStub
    /**
     * Stays null until the privacy ViewStub inflates. That happens only when the register flow
     * makes the stub VISIBLE.
     */
    private var privacyPolicyCheckbox: CheckBox? = null
    private lateinit var typeChangeText: TextView
    private lateinit var nextButton: Button

    /**
     * Reads the visible layout's text, checks the email format locally, shows the loading popup,
     * and then queries the account status. Nothing happens when accountType is null.
     */
    private fun submitAccountCheck() {
        // Drops repeated taps and input-complete events while a query is pending.
        if (accountRequest != null) {
            return
        }
        if (accountType != null) {
            val accountName = if (accountType == "mobile") {
                mobileLayout.text
            } else {
                emailLayout.text
            }
            // Mobile numbers are sent as entered. Only email input is rejected before the network
            // call.
            if (accountType == "email" && !NetworkUtils2.isValidEmail(accountName)) {
                errorText.setText(R.string.trans0617)
                return
            }
            (activity as? TitleBarActivity)?.showLoadingPopup(accountTypeImage)
            // Storing the request here makes later calls return early until cleanup clears it.
            accountRequest = Server.getInstance().userAccountStatus(accountType!!, accountName,
                object : DefaultVolleyListener<ResultResponse<Status?>>(activity) {

                    // Chooses the message by flow and by email or mobile type. For a flow name it
                    // does not handle, the existing error text is left as it is.
                    private fun showStatusError() {
                        when (activityType) {
                            "reset_password" -> {
                                errorText.text =
                                    getString(if (accountType == "email") R.string.trans0836 else R.string.trans0818)
                            }
                            "update_account" -> {
                                errorText.text =
                                    getString(if (accountType == "email") R.string.trans0856 else R.string.trans0130)
                            }
                            "register" -> {
                                if (accountType == "email") {
                                    errorText.text = buildStatusMessage(
                                        getString(R.string.trans0806),
                                        accountType!!, accountName
                                    )
                                } else {
                                    errorText.text = buildStatusMessage(
                                        getString(R.string.trans0815),
                                        accountType!!, accountName
                                    )
                                }
                                // Without LinkMovementMethod, taps would not reach the
                                // ClickableSpan in the register message.
                                errorText.movementMethod = LinkMovementMethod.getInstance()
                            }
                        }
                    }

                    // Header followed by an underlined link to the login screen and an arrow icon
                    private fun buildStatusMessage(
                        header: String, type: String, name: String
                    ): SpannableStringBuilder {
                        // The colour, click and underline spans cover only the placeholder text.
                        // For example, a 10-character header and a 5-character placeholder give
                        // spans over 10..15.
                        val placeHolder: CharSequence = getString(R.string.trans0854)
                        val ssb = SpannableStringBuilder(header)
                        val start = ssb.length
                        ssb.append(placeHolder)
                        val end = ssb.length
                        val color = ContextCompat
                            .getColor(errorText.context, R.color.text_title)
                        ssb.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        val clickableSpan: ClickableSpan = object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                val i = Intent(this@AccountInputFragment.activity, LoginActivity::class.java)
                                i.putExtra("extraAccountType", type)
                                i.putExtra("extraAccountName", name)
                                // CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the
                                // task instead of stacking another one. The account type and name
                                // travel as extras.
                                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                startActivity(i)
                            }
                        }
                        ssb.setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        // Forces the link colour and underline on each draw, so the theme's
                        // default link colour does not override the title colour.
                        val ul: UnderlineSpan = object : UnderlineSpan() {
                            override fun updateDrawState(tp: TextPaint) {
                                super.updateDrawState(tp)
                                tp.color = color
                                tp.isUnderlineText = true
                            }
                        }
                        ssb.setSpan(ul, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        // Appends four spaces, and the icon span replaces the last two. From
                        // length 15, the text grows to 19 and the icon covers 17..19, leaving two
                        // plain spaces after the link.
                        ssb.append("    ")
                        val icon =
                            ContextCompat.getDrawable(errorText.context, R.drawable.ic_enter_small)
                        if (icon != null) {
                            // Bounds must be set before an ImageSpan can draw the drawable; here
                            // they are the drawable's intrinsic size. If the drawable is missing,
                            // no icon is added.
                            icon.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
                            val imageSpan = ImageSpan(icon, ImageSpan.ALIGN_BASELINE)
                            ssb.setSpan(
                                imageSpan, ssb.length - 2, ssb.length,
                                Spanned.SPAN_INCLUSIVE_INCLUSIVE
                            )
                        }
                        return ssb
                    }

                    // accountName is the value captured when the request was sent, not the current
                    // field text.
                    override fun onSuccess(response: ResultResponse<Status?>) {
                        // Resetting needs an existing account, the other flows need a free one
                        val isReset = activityType == "reset_password"
                        val data = response.response
                        // A null body counts as a mismatch. For example, reset_password with
                        // "registered" selects the account, while register with "registered" shows
                        // the login link instead.
                        if (data != null && data.status == if (isReset) "registered" else "unregistered") {
                            val callback = this@AccountInputFragment.activity as? SettingsCallback
                            callback?.onSelect(accountType!!, accountName)
                        } else {
                            showStatusError()
                        }
                    }

                    override fun onFailure(errorPrompt: ErrorPrompt) {
                        // Request failures show the message resource that ErrorPrompt carries,
                        // replacing any earlier error.
                        errorText.text = getString(errorPrompt.messageId)
                    }

                    // Releases the single-request guard so the next tap can submit again, and
                    // dismisses the popup shown before the request.
                    override fun cleanup() {
                        super.cleanup()
                        (this@AccountInputFragment.activity as? TitleBarActivity)?.dismissPopup()
                        accountRequest = null
                    }
                })
        }
    }

    /**
     * The button is enabled only when the active layout reports valid input and, in the register
     * flow, the privacy box is checked.
     */
    private fun updateNextButtonState() {
        // Short-circuit evaluation keeps the checkbox from being read outside register. In
        // register, the stub was already inflated by updateViewsForType, so the checkbox is set.
        val agree = activityType != "register" || privacyPolicyCheckbox!!.isChecked
        val valid = if (accountType == "mobile") {
            mobileLayout.isInputValid()
        } else {
            emailLayout.isInputValid()
        }
        nextButton.isEnabled = agree && valid
    }

    /**
     * Runs at setup and after each type toggle. It applies the flow settings first, then the type
     * settings, and finally clears any error shown for the previous type.
     */
    private fun updateViewsForType() {
        when (activityType) {
            "register" -> {
                typeChangeText.visibility = View.VISIBLE
                currentAccountText.visibility = View.GONE
                // Making the stub VISIBLE inflates it the first time, which calls
                // onPrivacyViewInflated.
                privacyPolicyViewStub.visibility = View.VISIBLE
                if (accountType != "mobile") {
                    emailLayout.setHint(getString(R.string.trans0798))
                } else {
                    mobileLayout.setHint(getString(R.string.trans0851))
                }
            }
            "reset_password" -> {
                typeChangeText.visibility = View.INVISIBLE
                currentAccountText.visibility = View.GONE
                privacyPolicyViewStub.visibility = View.GONE
                val accountName = arguments?.getString("extraAccountName")
                if (accountType != "mobile") {
                    if (TextUtils.isEmpty(accountName)) {
                        emailLayout.initEmptyInput()
                    } else {
                        emailLayout.setText(accountName!!)
                    }
                    emailLayout.setHint(getString(R.string.trans0816))
                } else {
                    // A mobile name of "-" is treated like an empty one and not placed in the
                    // field.
                    if (TextUtils.isEmpty(accountName) || accountName == "-") {
                        mobileLayout.initEmptyInput()
                    } else {
                        mobileLayout.setText(accountName!!)
                    }
                    mobileLayout.setHint(getString(R.string.trans0817))
                }
            }
            "update_account" -> {
                typeChangeText.visibility = View.INVISIBLE
                currentAccountText.visibility = View.VISIBLE
                privacyPolicyViewStub.visibility = View.GONE
                if (accountType != "mobile") {
                    emailLayout.setHint(getString(R.string.trans0853))
                } else {
                    // Only the mobile layout gets extra setup for the update flow.
                    mobileLayout.prepareForAccountUpdate()
                    mobileLayout.setHint(getString(R.string.trans0850))
                }
            }
        }
        // The hidden layout is deactivated and the shown one activated, so only the visible input
        // stays active.
        if (accountType == "mobile") {
            typeChangeText.text = getString(R.string.trans0833)
            accountTypeImage.setImageResource(R.drawable.ic_register_phone)
            mobileLayout.visibility = View.VISIBLE
            emailLayout.visibility = View.GONE
            emailLayout.deactivate()
            mobileLayout.activate()
        } else {
            typeChangeText.text = getString(R.string.trans0807)
            accountTypeImage.setImageResource(R.drawable.ic_register_email)
            mobileLayout.visibility = View.GONE
            emailLayout.visibility = View.VISIBLE
            mobileLayout.deactivate()
            emailLayout.activate()
        }
        errorText.text = ""
    }

    @SuppressLint("CutPasteId")
    private fun initView(v: View) {
        // With no arguments, both values are null. accountType then stays null and
        // submitAccountCheck does nothing.
        activityType = arguments?.getString("extraActivityType")
        // The "email" default applies only when the key is missing from the bundle.
        accountType = arguments?.getString("extraAccountType", "email")
        currentAccountText = v.findViewById(R.id.text_current_account)
        val am = AccountStorage.getInstance(currentAccountText.context)
        val account: String
        if (accountType == "mobile") {
            var countryCode = am.get("keyCountryCode")
            // Removes every "+", so a stored "+86" becomes "86" and the text is built from "86-"
            // followed by the stored number.
            if (countryCode != null && countryCode.startsWith("+")) {
                countryCode = countryCode.replace("+", "")
            }
            val phoneNumber = am.get("keyPhoneNumber")
            account = getString(R.string.trans0709, "$countryCode-$phoneNumber")
        } else {
            val email = am.get("keyEmail")
            account = getString(R.string.trans0852, email)
        }
        currentAccountText.text = account
        accountTypeImage = v.findViewById(R.id.image_account_type)
        // Hides the keyboard, then submits only if the first field is not blank after trimming and
        // the privacy condition holds. A checkbox that has not been inflated counts as agreement.
        val actionListener = EditTextGroupAction { editTexts ->
            NetworkUtils2.hideKeyboard(requireContext(), editTexts[0])
            val agree = if (activityType == "register" && privacyPolicyCheckbox != null) {
                privacyPolicyCheckbox!!.isChecked
            } else {
                true
            }
            val input = editTexts[0].text.toString()
            if (!TextUtils.isEmpty(input.trim()) && agree) {
                submitAccountCheck()
            }
        }
        mobileLayout = v.findViewById(R.id.layout_mobile)
        // Each edit re-checks the button and removes a stale server error.
        mobileLayout.addInputChangedListener { _ ->
            updateNextButtonState()
            errorText.text = ""
        }
        mobileLayout.setMOnInputCompleteListener(actionListener)
        emailLayout = v.findViewById(R.id.layout_email)
        emailLayout.addInputChangedListener { _ ->
            updateNextButtonState()
            errorText.text = ""
        }
        emailLayout.setMOnInputCompleteListener(actionListener)
        errorText = v.findViewById(R.id.text_error)
        privacyPolicyViewStub = v.findViewById(R.id.view_stub_privacy_policy)
        // The listener must be set before updateViewsForType makes the stub visible. Otherwise
        // inflation would happen without wiring the checkbox.
        privacyPolicyViewStub.setOnInflateListener(ViewStub.OnInflateListener(this::onPrivacyViewInflated))
        typeChangeText = v.findViewById(R.id.text_type_change)
        typeChangeText.setOnClickListener { onTypeChangeClick(it) }
        nextButton = v.findViewById(R.id.btn_next)
        nextButton.setOnClickListener { onNextClick(it) }
        // Runs only after every lateinit view is assigned, because it touches all of them.
        updateViewsForType()
        val callback = activity as? SettingsCallback
        // Reports the starting type to the host. onTypeChangeClick reports each new type the same
        // way.
        callback?.onRemove(accountType!!)
    }

    private fun onTypeChangeClick(v: View) {
        // Toggles between the two types; a null type becomes "mobile".
        accountType = if ("mobile" == accountType) "email" else "mobile"
        val callback = activity as? SettingsCallback
        callback?.onRemove(accountType!!)
        updateViewsForType()
    }

    private fun onNextClick(v: View) {
        submitAccountCheck()
    }

    private fun onPrivacyViewInflated(stub: ViewStub, inflated: View) {
        privacyPolicyCheckbox = inflated.findViewById(R.id.checkbox_privacy_policy)
        privacyPolicyCheckbox!!.setOnCheckedChangeListener(this::onPrivacyCheckChanged)
        val privacyPolicyText = inflated.findViewById<TextView>(R.id.text_privacy_policy)
        privacyPolicyText.setOnClickListener { openPrivacyPolicy(it) }
        // Underlines the whole label by adding the paint flag to the existing flags.
        privacyPolicyText.paintFlags = privacyPolicyText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    private fun onPrivacyCheckChanged(btn: CompoundButton?, isChecked: Boolean) {
        updateNextButtonState()
    }

    private fun openPrivacyPolicy(v: View) {
        val intent = Intent(activity, PrivatePolicyActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    /**
     * Every result is forwarded to the mobile layout. A result with request code 9 and RESULT_OK
     * also clears the error text.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mobileLayout.handleActivityResult(requestCode, resultCode, data)
        if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
            errorText.text = ""
        }
    }

    override fun onCreateView(
        layoutInflater: LayoutInflater, viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View {
        val view = layoutInflater.inflate(R.layout.fragment_account_input, viewGroup, false)
        // The views are wired before the view is returned.
        initView(view)
        return view
    }

    /**
     * Cancels a pending request when the view goes away and clears the guard, so a new view can
     * submit again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (accountRequest != null) {
            accountRequest!!.cancel()
        }
        accountRequest = null
    }
}
