/*
 * A login landing page with three actions: sign in through LoginActivity, open the router's web
 * entrance, or open feedback. After a successful login it either starts HomeActivity or, when
 * built with newInstance(true), returns RESULT_OK to its activity; both paths then finish the
 * activity. The web entrance first asks the router through routerIsInitial. That request is kept
 * in pendingRequest, so taps do not stack and onStop can cancel it. If the request fails, a dialog
 * leading to the system Wi-Fi settings is shown.
 */
package com.dalratra.dalratra.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.laki.wifi.R
import com.dalratra.dalratra.activity.BaseActivity
import com.dalratra.dalratra.activity.FeedbackActivity
import com.dalratra.dalratra.activity.HomeActivity
import com.dalratra.dalratra.activity.LoginActivity
import com.dalratra.dalratra.config.ServerUrls
import com.dalratra.dalratra.model.response.RouterIsInitialResponse
import com.dalratra.dalratra.net.BaseRequest
import com.dalratra.dalratra.net.DefaultVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.util.NetworkSettingsDialogs
import com.dalratra.dalratra.util.NetworkUtils
import com.dalratra.dalratra.util.NetworkUtils2
import com.dalratra.dalratra.view.CenterPopupDialog

class LoginFragment : BaseFragment() {
    /**
     * Read from the arguments in onCreateView. It decides where navigateAfterLogin goes.
     */
    private var isBindRouter = false
    private lateinit var webEntranceView: TextView
    private var pendingRequest: BaseRequest<*>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.dalratra_fragment_login, container, false)
        webEntranceView = view.findViewById<View>(R.id.text_web_entrance) as TextView
        view.findViewById<View>(R.id.text_login)
            .setOnClickListener(View.OnClickListener { v: View? -> this.openLoginActivity() })
        view.findViewById<View>(R.id.text_web_entrance)
            .setOnClickListener(View.OnClickListener { v: View? -> this.checkRouterInitial() })
        view.findViewById<View>(R.id.text_feedback)
            .setOnClickListener(View.OnClickListener { v: View? -> this.openFeedback() })
        if (arguments != null) {
            isBindRouter =
                arguments!!.getBoolean(EXTRA_IS_BIND_ROUTER, false)
        }
        return view
    }

    override fun onStop() {
        super.onStop()
        // Any stop cancels the router check, even when the activity is not finishing, and clears
        // pendingRequest here directly.
        if (pendingRequest != null) {
            pendingRequest!!.cancel()
            pendingRequest = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result from LoginActivity is acted on. Results for
        // REQUEST_CODE_WIFI_SETTINGS fall through.
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == REQUEST_CODE_LOGIN) {
                navigateAfterLogin()
            }
        }
    }

    companion object {
        private const val EXTRA_IS_BIND_ROUTER: String = "extraIsBindRouter"
        private const val REQUEST_CODE_LOGIN: Int = 4
        private const val REQUEST_CODE_WIFI_SETTINGS: Int = 5

        /**
         * The flag travels in the arguments bundle, so it is read back in onCreateView even after
         * the fragment is recreated.
         */
        fun newInstance(isBindRouter: Boolean): LoginFragment {
            val fragment: LoginFragment = LoginFragment()
            val args: Bundle = Bundle()
            args.putBoolean(
                EXTRA_IS_BIND_ROUTER,
                isBindRouter
            )
            fragment.setArguments(args)
            return fragment
        }
    }

    private fun openLoginActivity() {
        if (getActivity() == null) {
            return
        }
        startActivityForResult(
            Intent(getActivity(), LoginActivity::class.java),
            REQUEST_CODE_LOGIN
        )
    }

    private fun checkRouterInitial() {
        if (getActivity() == null) {
            return
        }
        // Ignores taps while a check is in flight.
        if (pendingRequest != null) {
            return
        }
        if (NetworkUtils.isVpnConnected()) {
            NetworkSettingsDialogs.INSTANCE.showWarningDialog(getActivity())
            return
        }
        (getActivity() as BaseActivity).showLoadingPopup(webEntranceView)
        // The response content is not inspected, so any success opens the web entrance URL.
        pendingRequest = Server.getInstance().routerIsInitial(
            null,
            object : DefaultVolleyListener<RouterIsInitialResponse>(getActivity()) {
                public override fun onSuccess(response: RouterIsInitialResponse) {
                    (getActivity() as? BaseActivity)?.dismissPopup()
                    openWebEntranceUrl()
                }

                // Clears pendingRequest so another tap can start a check.
                override fun cleanup() {
                    super.cleanup()
                    pendingRequest = null
                }

                // Any failure, whatever its error code, dismisses the loading popup and offers the
                // Wi-Fi settings dialog if the activity is still attached.
                public override fun onFailure(error: ErrorPrompt) {
                    if (getActivity() != null) {
                        (getActivity() as BaseActivity).dismissPopup()
                        showWifiSettingsDialog()
                    }
                }
            }
        ) as BaseRequest<*>?
    }

    private fun navigateAfterLogin() {
        if (getActivity() == null) {
            return
        }
        if (!isBindRouter) {
            val intent: Intent = Intent(getActivity(), HomeActivity::class.java)
            startActivity(intent)
        } else {
            // In the bind flow, the calling activity gets RESULT_OK instead of going to home.
            getActivity()!!.setResult(Activity.RESULT_OK)
        }
        // Both paths finish the hosting activity.
        getActivity()!!.finish()
    }

    private fun openWebEntranceUrl() {
        NetworkUtils2.openUrl(getActivity(), ServerUrls.INSTANCE.getBaseUrl())
    }

    private fun showWifiSettingsDialog() {
        if (getActivity() == null) {
            return
        }
        val ctx = context
        var dialog: CenterPopupDialog? = null
        // With no context the dialog stays null, and the safe calls below do nothing.
        if (ctx != null) {
            dialog = CenterPopupDialog(
                ctx,
                null as String?,
                R.drawable.img_wifilist,
                null as String?,
                getString(R.string.trans0039), getString(R.string.trans0134), null as String?, true
            )
        }
        val listener: View.OnClickListener = View.OnClickListener { v: View? ->
            dialog?.dismiss()
            startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_CODE_WIFI_SETTINGS)
        }
        dialog?.setPositiveClickListener(listener)
        dialog?.show()
        if (dialog != null) {
            dialog.setPositiveTextColor(null)
        }
    }

    private fun openFeedback() {
        val intent: Intent = Intent(getActivity(), FeedbackActivity::class.java)
        // SINGLE_TOP reuses a FeedbackActivity that is already on top instead of stacking another
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }
}
