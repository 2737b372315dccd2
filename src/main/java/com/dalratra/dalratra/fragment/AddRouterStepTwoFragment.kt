/*
 * Guides the user through connecting the phone to the router's Wi-Fi and then through a setup
 * chain that decides which router screen comes next. It shows the current SSID and checks whether
 * the router answers. The Done button runs the chain in order: fetch router meta, check the
 * initial state, then either log in and open initial settings, or check WAN status and the bind
 * state and open the bind screen. The request handles, the requestBusy flag and the fetched router
 * are shared along the chain. Every broadcast and onStop cancels whatever chain is running.
 */
package com.dalratra.dalratra.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.android.volley.Request

import com.laki.wifi.R
import com.dalratra.dalratra.activity.BindRouterActivity
import com.dalratra.dalratra.activity.InitialRouterSettingsActivity
import com.dalratra.dalratra.activity.RecheckRouterAdministratorPasswordActivity
import com.dalratra.dalratra.activity.BaseActivity
import com.dalratra.dalratra.model.response.MeshIsWanConnectedResponse
import com.dalratra.dalratra.model.response.Router
import com.dalratra.dalratra.model.response.RouterBindCheckResponse
import com.dalratra.dalratra.model.response.RouterIsInitialResponse
import com.dalratra.dalratra.model.response.RouterResponse
import com.dalratra.dalratra.model.response.WanStatusResponse
import com.dalratra.dalratra.net.DefaultVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.RouterGsonObjectRequest
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.util.LocationUtils
import com.dalratra.dalratra.util.NetworkSettingsDialogs
import com.dalratra.dalratra.util.NetworkUtils
import com.dalratra.dalratra.util.NetworkUtils2
import com.dalratra.dalratra.view.CenterPopupDialog

import org.apache.commons.lang3.StringUtils

/**
 * Screen results come back through onActivityResult, keyed by request codes 5, 6, 13, 14 and 34,
 * and the permission result through code 203.
 */
class AddRouterStepTwoFragment : BaseFragment() {

    private lateinit var currentWifiTextView: TextView
    private lateinit var connectSuccessLayout: View
    private lateinit var connectDalratraGroup: Group
    private lateinit var goSettingsTextView: TextView
    lateinit var doneTextView: TextView
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it lives as long as the
     * fragment's view.
     */
    private var wifiStateReceiver: WifiStateReceiver? = null
    /**
     * Stays non-null while a connection probe is in flight, and requestInitialCheck refuses to
     * start another one while it is set; the probe's cleanup clears it.
     */
    private var initialCheckRequest: Request<*>? = null
    private var routerInitialRequest: Request<*>? = null
    private var wanStatusRequest: Request<*>? = null
    private var bindCheckRequest: Request<*>? = null
    private var metaRequest: Request<*>? = null
    /**
     * The serial from the meta response, which becomes the stored gateway id and is the key for
     * the bind check.
     */
    private var routerSn: String? = null
    /**
     * The gateway id that was stored before routerSn replaced it; it is written back when the bind
     * screen (code 14) returns without RESULT_OK.
     */
    private var previousGatewayId: String? = null
    private var router: Router? = null
    private var warningDialog: CenterPopupDialog? = null
    /**
     * Set when fetchRouterMeta starts the chain and cleared by whichever step ends it, so extra
     * Done taps are ignored while a chain runs.
     */
    private var requestBusy = false
    private var loginRequest: RouterGsonObjectRequest<*>? = null

    /**
     * Lets the location dialog appear at most once per created view, because refreshWifiName
     * clears it before showing the dialog.
     */
    private var locationPromptPending = false


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dalratra_fragment_add_router_step_two, container, false)
        currentWifiTextView = view.findViewById(R.id.textview_current_wifi)
        connectSuccessLayout = view.findViewById(R.id.layout_connect_successful)
        connectDalratraGroup = view.findViewById(R.id.group_connect_dalratra)
        goSettingsTextView = view.findViewById(R.id.textview_go_settings)
        doneTextView = view.findViewById(R.id.text_done)

        // Request code 5: when Wi-Fi settings returns RESULT_OK, the name is refreshed and
        // settings are opened again.
        view.findViewById<TextView>(R.id.textview_go_settings).setOnClickListener {
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            startActivityForResult(intent, 5)
        }
        doneTextView.setOnClickListener {
            fetchRouterMeta()
        }

        // Set before the receiver is registered, so the first refresh that finds the SSID
        // unreadable while location is off can show the prompt.
        locationPromptPending = true
        registerWifiReceiver()

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.unregisterReceiver(wifiStateReceiver)

    }

    /**
     * Only RESULT_OK results are routed by code. A failed bind (14) restores the previous gateway
     * id, and every other code is ignored in that case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Activity.RESULT_OK == resultCode) {
            when (requestCode) {

                14 -> // Bind successful
                    activity?.apply { finish() }
                // Code 6 comes from the password recheck or initial settings screens and is
                // handled the same way as a return from Wi-Fi settings.
                5, 6 -> {
                    activity?.apply { refreshWifiName() }
                    val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                    startActivityForResult(intent, 5)
                }
                13 -> openBindRouter()

                // The SSID can only be read once location services are on; the quotes around it
                // are stripped, so "\"Home\"" is shown as Home.
                34 -> {
                    if (LocationUtils.isLocationEnabled(activity?.applicationContext)) {
                        val info: WifiInfo? = NetworkUtils2.getWifiInfo()
                        info?.let {
                            val ssid: String = it.ssid
                            val formatSSID = ssid.substring(1, ssid.length - 1)
                            currentWifiTextView.text = getString(R.string.trans0061) + ": " + formatSSID

                        }
                    }

                }
            }
        } else if (requestCode == 14) {
            // Undoes the gateway id swap made in fetchRouterMeta when binding is cancelled or
            // fails.
            UtilsManager.getInstance(activity).setGatewayId(previousGatewayId)
        }
    }
    /**
     * The result returns as code 34 and refreshes the label once location is on.
     */
    private fun openLocationSettings() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        startActivityForResult(intent, 34)
    }

    /**
     * Called after a connection probe fails; the network settings warning appears only when
     * NetworkUtils reports a VPN.
     */
    private fun showVpnWarningIfConnected(){
        val isVpnConnected = NetworkUtils.isVpnConnected()
        if (isVpnConnected) {
            NetworkSettingsDialogs.INSTANCE.showWarningDialog(activity)
        }
    }


    /**
     * The chain step reached from checkRouterInitial when the router is not in its initial state.
     */
    @SuppressLint("MissingPermission")
    private fun checkWanStatus() {
        if (activity == null) return
        wanStatusRequest = Server.getInstance().meshWanStatusGet(null,
                object : DefaultVolleyListener<MeshIsWanConnectedResponse>(activity, true) {
                    override fun onSuccess(response: MeshIsWanConnectedResponse) {
                        val wanStatusResponse = response.wanStatusResponse
                        // The static Companion field (a qualifier would name the nested class).
                        val wanStatus = WanStatusResponse.Companion
                        // The status is compared without regard to case. Only a connected WAN
                        // moves on to checkRouterBound, which then dismisses the popup and resets
                        // requestBusy. Any other status, or a missing status, sends the user to
                        // recheck the admin password under code 6 and ends the chain here.
                        if (wanStatusResponse != null
                                && wanStatus.getSTATUS_CONNECTED().equals(wanStatusResponse.status, true)) {
                            checkRouterBound()
                        } else {
                            openRecheckPassword(wanStatusResponse?.status)
                            (activity as? BaseActivity)?.dismissPopup()
                            requestBusy = false
                        }
                    }

                    // A failure ends the chain: the toast is shown, the busy flag is cleared and
                    // the loading popup is dismissed.
                    override fun onFailure(errorPrompt: ErrorPrompt) {
                        (activity as BaseActivity).showToast(getString(errorPrompt.messageId))
                        requestBusy = false
                        (activity as? BaseActivity)?.dismissPopup()
                    }
                })
    }

    /**
     * Probes whether the router answers. It runs from onStart with a loading popup and from the
     * receiver without one, and the guard keeps at most one probe in flight.
     */
    private fun requestInitialCheck(showLoading: Boolean) {
        if (activity == null || initialCheckRequest != null) return

        if (showLoading) {
            (activity as BaseActivity).showLoadingPopup(currentWifiTextView)
        }
        initialCheckRequest = Server.getInstance().routerIsInitial(null,
                object : DefaultVolleyListener<RouterIsInitialResponse>(activity, true) {
                    override fun onSuccess(response: RouterIsInitialResponse) {
                        if (!response.isInitial && response.isInitial) {
                            showConnectPendingState()
                        } else {
                            showConnectSuccessState()
                        }
                    }

                    // Clearing the handle is what lets the guard above accept the next probe.
                    override fun cleanup() {
                        (activity as? BaseActivity)?.dismissPopup()
                        initialCheckRequest = null
                    }

                    // Error code 999 suppresses the toast, and the pending state brings back the
                    // link to Wi-Fi settings.
                    override fun onFailure(errorPrompt: ErrorPrompt) {
                        showVpnWarningIfConnected()
                        val errorCode = errorPrompt.errorCode
                        if (errorCode == null || errorCode != 999) {
                            (activity as? BaseActivity)?.showToast(getString(errorPrompt.messageId))

                        }

                        showConnectPendingState()
                    }
                })
    }

    /**
     * Cancels every tracked request, clears all handles and the busy flag, and so drops any chain
     * in progress. It is called from onStop and on each connectivity broadcast.
     */
    private fun cancelRequests() {
        initialCheckRequest?.cancel()
        initialCheckRequest = null
        routerInitialRequest?.cancel()
        routerInitialRequest = null
        wanStatusRequest?.cancel()
        wanStatusRequest = null
        bindCheckRequest?.cancel()
        bindCheckRequest = null
        metaRequest?.cancel()
        metaRequest = null
        loginRequest?.cancel()
        loginRequest = null
        requestBusy = false
    }

    /**
     * Also reached from onActivityResult code 13. The router extra is added only when a meta fetch
     * has stored a router.
     */
    fun openBindRouter() {
        val intent = Intent(activity, BindRouterActivity::class.java)
                .apply {
                    router?.let {
                        putExtra("extraRouter", it)
                    }
                }
        startActivityForResult(intent, 14)
    }

    /**
     * The wanStatus argument is not put into the intent. The screen returns under code 6, which
     * reopens Wi-Fi settings.
     */
    private fun openRecheckPassword(wanStatus: String?) {
        val intent = Intent(activity, RecheckRouterAdministratorPasswordActivity::class.java)
                .apply {
                    putExtra("extraFirstStepBind", true)
                    router?.let {
                        putExtra("extraRouter", it)
                    }
                }
        startActivityForResult(intent, 6)
    }

    /**
     * Checks by serial whether the router is already bound: a bound router shows the warning
     * dialog, otherwise the bind screen opens. Its cleanup ends the chain.
     */
    private fun checkRouterBound() {
        if (activity == null) return
        bindCheckRequest = Server.getInstance().routerBindCheck(routerSn,
                object : DefaultVolleyListener<RouterBindCheckResponse>(activity, true) {
                    override fun onSuccess(response: RouterBindCheckResponse) {
                        if (response.isBinded) {
                            showWarningDialog()
                        } else {
                            openBindRouter()
                        }
                    }

                    override fun cleanup() {
                        super.cleanup()
                        (activity as? BaseActivity)?.dismissPopup()
                        requestBusy = false
                    }

                    override fun onFailure(errorPrompt: ErrorPrompt) {
                        (activity as BaseActivity).showToast(getString(errorPrompt.messageId))
                    }
                })
    }

    /**
     * There is no activity check here; its only caller, the meta success path, runs after
     * fetchRouterMeta has already checked.
     */
    private fun checkRouterInitial() {
        routerInitialRequest = Server.getInstance().routerIsInitial(null,
                object : DefaultVolleyListener<RouterIsInitialResponse>(activity, true) {
                    override fun onSuccess(response: RouterIsInitialResponse) {
                        // On the initial branch the chain's popup and busy flag are released here,
                        // because loginRouter goes on to open its own screen.
                        if (response.isInitial) {
                            loginRouter()
                            activity?.also { (it as BaseActivity).dismissPopup() }
                            requestBusy = false
                        } else {
                            checkWanStatus()
                        }
                    }

                    override fun cleanup() {
                        super.cleanup()
                        routerInitialRequest = null
                    }

                    override fun onFailure(errorPrompt: ErrorPrompt) {
                        activity?.apply {
                            // Error code 999 gets a fixed message instead of the prompt's own
                            // message.
                            if (errorPrompt.errorCode == 999) {
                                (this as? BaseActivity)?.showToast(getString(R.string.trans0039))
                            } else {
                                (this as? BaseActivity)?.showToast(getString(errorPrompt.messageId))

                            }
                            (this as? BaseActivity)?.dismissPopup()
                        }
                        requestBusy = false
                    }
                })
    }

    /**
     * Calls routerLogin with true and an empty string. On success the session goes to the activity
     * and initial settings open under code 6. On failure the password recheck screen is opened
     * with startActivity, so no result comes back from it.
     */
    private fun loginRouter() {
        loginRequest = Server.getInstance().routerLogin(true, "",
                object : DefaultVolleyListener<String>(activity, true) {
                    override fun onSuccess(response: String) {
                        loginRequest?.setSession(activity)

                        val intent = Intent(activity, InitialRouterSettingsActivity::class.java)
                        router?.also { router ->
                            intent.putExtra("extraRouter", router)
                        }
                        startActivityForResult(intent, 6)
                    }

                    override fun cleanup() {
                        super.cleanup()
                        loginRequest = null
                    }

                    override fun onFailure(errorPrompt: ErrorPrompt) {
                        val intent = Intent(activity, RecheckRouterAdministratorPasswordActivity::class.java)
                        intent.putExtra("extraFirstStepBind", true)
                        router?.also { router ->
                            intent.putExtra("extraRouter", router)
                        }
                        startActivity(intent)
                    }
                }) as RouterGsonObjectRequest<*>
    }

    /**
     * Entry point of the chain, triggered from Done. It returns at once with no activity, while a
     * chain is busy, or while an initial-state request is pending.
     */
    fun fetchRouterMeta() {
        if (activity == null || requestBusy || routerInitialRequest != null) return
        requestBusy = true

        (activity as BaseActivity).showLoadingPopup(currentWifiTextView)
        metaRequest = Server.getInstance().routerMetaGet(null, object : DefaultVolleyListener<RouterResponse>(activity, true) {
            override fun onSuccess(response: RouterResponse) {
                if (response.router != null) {
                    routerSn = response.router.sn
                    router = response.router

                    // The old gateway id is saved before the serial overwrites it, so a failed
                    // bind can restore it.
                    previousGatewayId = UtilsManager.getInstance(activity).getGatewayId()
                    UtilsManager.getInstance(activity).setGatewayId(routerSn)

                    checkRouterInitial()
                } else {
                    (activity as? BaseActivity)?.dismissPopup()
                    requestBusy = false
                }
            }

            override fun onFailure(errorPrompt: ErrorPrompt) {
                val errorCode = errorPrompt.errorCode
                if (errorCode != null && errorCode == 999) {
                    (activity as? BaseActivity)?.showToast(getString(R.string.trans0039))
                } else {
                    (activity as? BaseActivity)?.showToast(getString(errorPrompt.messageId))

                }
                (activity as? BaseActivity)?.dismissPopup()
                requestBusy = false
            }

            override fun cleanup() {
                super.cleanup()
                routerInitialRequest = null
            }
        })
    }

    /**
     * On API 26 and later the SSID is shown only when fine location is granted. Without it, the
     * user either gets a rationale toast or a permission request under code 203. A null WifiInfo
     * shows the trans0062 text instead of a name.
     */
    @SuppressLint("MissingPermission")
    private fun refreshWifiName() {
        if (activity == null) return

        val info: WifiInfo? = NetworkUtils2.getWifiInfo()

        info?.apply {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    val ssid = info.ssid
                    val formatSSID = ssid.substring(1, ssid.length - 1)
                    currentWifiTextView.text = getString(R.string.trans0061) + ": " + formatSSID
                    // An empty SSID or "<unknown ssid>" means the name can't be read. If location
                    // services are also off, the location dialog is offered once.
                    if (StringUtils.isEmpty(ssid) || ssid.equals("<unknown ssid>", true)) {
                        if (!LocationUtils.isLocationEnabled(activity!!.applicationContext) && locationPromptPending) {
                            locationPromptPending = false
                            showLocationDialog()
                        }
                    }

                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!,
                                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                        (activity as BaseActivity).showToast(resources.getText(R.string.trans0347).toString())
                    } else {
                        ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                203)
                    }
                }
            } else {
                val ssid = info.ssid
                val formatSSID = ssid.substring(1, ssid.length - 1)
                currentWifiTextView.text = getString(R.string.trans0061) + ": " + formatSSID

            }
        }
                ?: run {
                    currentWifiTextView.text = getText(R.string.trans0062)

                }
    }

    /**
     * Handles code 203: a denial shows the rationale toast, and in every case the SSID is read
     * again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 203) {
            // An empty grantResults, as when the request is interrupted, skips the toast.
            if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                (activity as? BaseActivity)?.showToast(resources.getText(R.string.trans0347).toString())
            }
            val info: WifiInfo? = NetworkUtils2.getWifiInfo()
            // A null WifiInfo gives "", which the length guard below leaves as it is.
            val ssid: String = info?.ssid
                    ?: ""
            // The SSID is reported wrapped in quotes
            val formatSSID = if (ssid.length >= 2) ssid.substring(1, ssid.length - 1) else ssid
            currentWifiTextView.text = getString(R.string.trans0061) + ": " + formatSSID

        }
    }


    /**
     * Shows the connected layout and a visible Done button, and hides the settings link. A failure
     * in these view calls is only printed.
     */
    private fun showConnectSuccessState() {
        try {
            currentWifiTextView.visibility = View.VISIBLE
            connectDalratraGroup.visibility = View.GONE
            connectSuccessLayout.visibility = View.VISIBLE
            doneTextView.text = getString(R.string.trans0019)
            doneTextView.visibility = View.VISIBLE
            goSettingsTextView.visibility = View.GONE
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Done is made INVISIBLE rather than GONE, so it keeps its layout space while the settings
     * link is shown.
     */
    private fun showConnectPendingState() {
        try {
            currentWifiTextView.visibility = View.VISIBLE
            connectDalratraGroup.visibility = View.VISIBLE
            connectSuccessLayout.visibility = View.GONE
            doneTextView.text = getString(R.string.trans0063)
            doneTextView.visibility = View.INVISIBLE
            goSettingsTextView.visibility = View.VISIBLE
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The dialog is built once and reused, and it is shown only when it is not already showing.
     * onStop dismisses it and drops it, so it is rebuilt after the next start.
     */
    private fun showWarningDialog() {
        if (warningDialog == null && activity != null) {
            warningDialog = CenterPopupDialog(activity!!, null, R.drawable.img_warning, null,
                    getString(R.string.trans0078), getString(R.string.trans0024), null).apply {
                setPositiveClickListener {
                    warningDialog?.dismiss()
                }
                setCanceledOnTouchOutside(false)
                setCancelable(false)
            }
        }
        if (warningDialog?.isShowing == false && activity != null) {
            warningDialog?.show()
            warningDialog?.setPositiveTextColor()

        }
    }


    /**
     * A new dialog is built on each call; its positive button opens location settings under code
     * 34.
     */
    private fun showLocationDialog() {
        activity?.let {
            CenterPopupDialog(it, null, null, null, resources.getString(R.string.trans0593),
                    resources.getString(R.string.trans0594), null, true).apply {
                setPositiveClickListener {
                    dismiss()
                    openLocationSettings()
                }
                setCanceledOnTouchOutside(false)
                setCancelable(false)
                show()
                setPositiveTextColor()
            }
        }
    }


    /**
     * Each start probes the router with a loading popup and refreshes the displayed Wi-Fi name.
     */
    override fun onStart() {
        super.onStart()
        requestInitialCheck(true)
        refreshWifiName()
    }

    /**
     * Stopping drops every in-flight request and the bind warning dialog.
     */
    override fun onStop() {
        super.onStop()
        cancelRequests()
        warningDialog?.dismiss()
        warningDialog = null
    }

    /**
     * Listens for connectivity, network state, Wi-Fi state and location provider changes on the
     * host activity.
     */
    private fun registerWifiReceiver() {
        wifiStateReceiver = WifiStateReceiver()
        val filter = IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        }
        activity?.registerReceiver(wifiStateReceiver, filter)
    }

    /**
     * An inner class, so it can reach the fragment's requests and views directly.
     */
    inner class WifiStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.action?.apply {
                when (this) {
                    // Any network change cancels the running chain and restarts the probe without
                    // a loading popup.
                    WifiManager.WIFI_STATE_CHANGED_ACTION, ConnectivityManager.CONNECTIVITY_ACTION, WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                        if (activity == null) return
                        cancelRequests()
                        requestInitialCheck(false)
                    }
                    LocationManager.PROVIDERS_CHANGED_ACTION-> {
                        // Only the displayed Wi-Fi name is refreshed
                    }
                    else -> return
                }

                // Reached for the three network actions and for location provider changes; every
                // other action returns before this line.
                refreshWifiName()
            }


        }
    }

    companion object {
    }
}
