/*
 * Shows the name of the connected Wi-Fi network and, when the diagnose button is tapped, asks the
 * router for its details to decide whether the phone is on a Dalratra network before opening
 * DiagnoseActivity. The shown name is refreshed when the page resumes and on connectivity
 * broadcasts, but the wifiRefreshDone flag lets a refresh run only once until onFragmentPause
 * clears it. On Android O and later, reading the SSID depends on the fine-location permission and
 * the system location switch. Permission and settings results come back through
 * onRequestPermissionsResult and onActivityResult. The router check keeps its in-flight request in
 * routerRequest, so repeated taps do not start a second one.
 */
package com.dalratra.dalratra.fragment

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WifiInfo
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.android.volley.Request
import com.laki.wifi.R
import com.dalratra.dalratra.DalratraApplication
import com.dalratra.dalratra.activity.BaseActivity
import com.dalratra.dalratra.activity.DiagnoseActivity
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.response.MacResponse
import com.dalratra.dalratra.model.response.RouterResponse
import com.dalratra.dalratra.net.DefaultVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.util.LocationUtils
import com.dalratra.dalratra.util.NetworkSettingsDialogs
import com.dalratra.dalratra.util.NetworkUtils
import com.dalratra.dalratra.util.NetworkUtils2
import com.dalratra.dalratra.view.CenterPopupDialog

class DiagnoseFragment : PageFragment() {

    private var currentWifiText: TextView? = null
    private var connectivityReceiver: ConnectivityReceiver? = null
    /**
     * Non-null while a router lookup is in flight. The listener's cleanup clears it, and onStop
     * cancels it when the activity is finishing.
     */
    private var routerRequest: Request<*>? = null
    /**
     * Set once a refresh, a toast or a return from location settings has run. While true,
     * refreshWifiInfo does nothing, so later broadcasts cannot repeat the permission prompt or the
     * toast. onFragmentPause resets it.
     */
    private var wifiRefreshDone = false
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_diagnose, container, false)
        currentWifiText = view.findViewById<TextView>(R.id.textview_current_wifi)
        view.findViewById<View>(R.id.text_diagnose).setOnClickListener(View.OnClickListener { v: View? ->
            startDiagnosis()
        })
        // Registered here and unregistered in onDestroyView, so the receiver lives as long as the
        // view.
        registerConnectivityReceiver()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val activity: Activity = getActivity() ?: return
        activity.unregisterReceiver(connectivityReceiver)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the Wi-Fi permission request is handled. An empty result array, which a cancelled
        // request produces, is ignored.
        if (!(requestCode == REQUEST_PERMISSION_GET_WIFI && grantResults.size > 0)) {
            return
        }
        if (grantResults.get(0) == PackageManager.PERMISSION_GRANTED) {
            // Passing false means that after a fresh grant, a disabled location switch clears the
            // text instead of opening the location dialog.
            updateWifiDisplay(false)
        } else {
            showMessage(getResources().getText(R.string.trans0347).toString())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked. updateWifiDisplay(false) reads the location switch again and
        // clears the text if it is still off.
        if (requestCode == REQUEST_LOCATION_SERVICE) {
            wifiRefreshDone = true
            updateWifiDisplay(false)
        }
    }

    override fun onFragmentResume() {
        super.onFragmentResume()
        refreshWifiInfo()
    }

    override fun onFragmentPause() {
        super.onFragmentPause()
        // Clearing the flag lets the next resume refresh the Wi-Fi name again.
        wifiRefreshDone = false
    }

    override fun onStop() {
        super.onStop()
        val activity: Activity? = getActivity()
        // The request is cancelled only when the activity is finishing, so a plain stop, such as
        // going to the background, lets it complete.
        if (activity != null && activity.isFinishing()) {
            if (routerRequest != null) {
                routerRequest!!.cancel()
            }
            routerRequest = null
        }
    }

    private fun registerConnectivityReceiver() {
        connectivityReceiver = ConnectivityReceiver()
        val intentFilter: IntentFilter = IntentFilter()
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        intentFilter.addAction("android.net.wifi.STATE_CHANGE")
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED")
        val activity: Activity? = getActivity()
        if (activity != null) {
            activity.registerReceiver(connectivityReceiver, intentFilter)
        }
    }

    private fun refreshWifiInfo() {
        var ssid: String
        // Needs an attached activity and the bound TextView. The flag is set before any branch, so
        // broadcasts arriving later do not re-enter the permission or toast paths.
        if (getActivity() != null && currentWifiText != null && !wifiRefreshDone) {
            wifiRefreshDone = true
            // A null WifiInfo leads to the no-Wi-Fi text in the else branch below.
            val info: WifiInfo? = NetworkUtils2.getWifiInfo()
            if (info != null) {
                // From O on, the SSID is shown through updateWifiDisplay, and only after
                // fine-location permission is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (ContextCompat.checkSelfPermission(
                            getActivity()!!,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // Passing true means that if location services are off, the
                        // location-settings dialog is offered.
                        updateWifiDisplay(true)
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                            getActivity()!!,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    ) {
                        showMessage(getResources().getText(R.string.trans0347).toString())
                    } else {
                        // The answer arrives in onRequestPermissionsResult with
                        // REQUEST_PERMISSION_GET_WIFI.
                        this.requestPermissions(
                            arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
                            REQUEST_PERMISSION_GET_WIFI
                        )
                    }
                } else {
                    // Below O the SSID is shown directly. The substring drops the first and last
                    // characters, which are the double quotes WifiInfo puts around a UTF-8 SSID,
                    // so "Home" in quotes becomes Home.
                    ssid = info.ssid
                    if (currentWifiText != null) {
                        currentWifiText!!.setText(
                            getString(R.string.trans0061) + ": " + ssid.substring(
                                1,
                                ssid.length - 1
                            )
                        )
                    }
                }
            } else {
                if (currentWifiText != null) {
                    currentWifiText!!.setText(getText(R.string.trans0062))
                }
            }


        }
    }

    inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Reacts to the same three actions registered in registerConnectivityReceiver. The
            // refresh still depends on wifiRefreshDone.
            if (intent.action == ACTION_WIFI_CHANGED || intent.action == ACTION_WIFI_CHANGED2 || intent.action == ACTION_WIFI_CHANGED3
            ) {
                if (getActivity() == null) {
                    return
                }
                refreshWifiInfo()
            }
        }
    }

    private fun showLocationDialog() {
        val activity: Activity = getActivity() ?: return
        // Cancel and outside touches are turned off below, so the user has to choose one of the
        // two buttons.
        val centerPopupDialog: CenterPopupDialog = CenterPopupDialog(
            activity,
            null as String?,
            null as Int?,
            null as String?,
            getResources().getString(R.string.trans0593),
            getResources().getString(R.string.trans0594),
            null as String?, true
        )
        centerPopupDialog.setPositiveClickListener(View.OnClickListener { v: View? ->
            centerPopupDialog.dismiss()
            // The result returns through onActivityResult with REQUEST_LOCATION_SERVICE.
            this.startActivityForResult(
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                REQUEST_LOCATION_SERVICE
            )
        })
        centerPopupDialog.setNegativeClickListener(View.OnClickListener { v: View? ->
            centerPopupDialog.dismiss()
            // Declining leaves location off, so updateWifiDisplay(false) clears the text.
            updateWifiDisplay(false)
        })
        centerPopupDialog.setCanceledOnTouchOutside(false)
        centerPopupDialog.setCancelable(false)
        centerPopupDialog.show()
        centerPopupDialog.setPositiveTextColor()
    }

    private fun showMessage(msg: String) {
        val baseActivity: BaseActivity? = getActivity() as? BaseActivity
        baseActivity?.showToast(msg)
        // Each message also marks the refresh as done, so the next broadcast does not repeat the
        // toast before the page is paused.
        wifiRefreshDone = true
    }

    private fun updateWifiDisplay(needToCheckLocation: Boolean) {
        val ssid: String?
        if (LocationUtils.isLocationEnabled(DalratraApplication.getInstance()?.getApplicationContext())) {
            val info: WifiInfo? = NetworkUtils2.getWifiInfo()
            ssid = info?.ssid
            if (currentWifiText != null) {
                // Drops the surrounding quote characters, as refreshWifiInfo does.
                currentWifiText!!.setText(getString(R.string.trans0061) + ": " + ssid?.substring(1, ssid.length - 1))
            }
        } else if (needToCheckLocation) {
            showLocationDialog()
        } else {
            //显示Empty
            if (currentWifiText != null) {
                currentWifiText!!.setText("")
            }
        }
    }

    private fun startDiagnosis() {
        // With a VPN active, diagnosis is refused and a warning dialog is shown.
        if (NetworkUtils.isVpnConnected()) {
            NetworkSettingsDialogs.INSTANCE.showWarningDialog(activity)
            return
        }
        checkWhetherConnectedDalratraWifi()
    }

    private fun openDiagnoseActivity() {
        val activity: Activity = getActivity() ?: return
        val activity2: Intent = Intent(getActivity(), DiagnoseActivity::class.java)
        startActivity(activity2)
    }

    private fun checkWhetherConnectedDalratraWifi() {
        val activity: Activity = getActivity() ?: return
        (getActivity() as BaseActivity).showLoadingPopup(currentWifiText)
        // A request already in flight is not duplicated. That request's cleanup dismisses the
        // loading popup.
        if (routerRequest != null) {
            return
        }

        routerRequest = Server.getInstance().routerMetaGet(
            null,
            object : DefaultVolleyListener<RouterResponse>(getActivity()) {
                public override fun onSuccess(response: RouterResponse) {
                    // A null router skips the MAC comparison and goes to the not-Dalratra message.
                    val router = response.router
                    if (router != null) {
                        // A blank value means no gateway MAC is stored, so the check falls through
                        // to the not-Dalratra message.
                        val json: String = UtilsManager.getInstance(getActivity()).getGatewayMac()
                        val macInfo: MacResponse? =
                            if (json.isNotBlank()) GsonUtils.INSTANCE.gson()
                                .fromJson(json, MacResponse::class.java) else null
                        // Both the LAN MAC and the wlan0 MAC must match the stored values,
                        // ignoring case. Kotlin's String?.equals treats two nulls as equal, so a
                        // value missing on both sides still counts as a match.
                        if (macInfo != null && router.mac?.lan.equals(
                                macInfo.lan,
                                ignoreCase = true
                            ) && router.mac?.wlan0Mac.equals(macInfo.wlan0Mac, ignoreCase = true)
                        ) {
                            openDiagnoseActivity()
                            return
                        }
                    }
                    onConnectedWifiNotDalratra()
                }

                public override fun onFailure(error: ErrorPrompt) {
                    // An error with a code other than 999 gets the listener's default handling. A
                    // null code or 999 is reported as not-Dalratra.
                    if (error.errorCode != null && 999 != error.errorCode) {
                        super.onFailure(error)
                        return
                    }
                    onConnectedWifiNotDalratra()
                }

                override fun cleanup() {
                    super.cleanup()
                    // Clearing routerRequest lets the next tap start a new check.
                    routerRequest = null
                    (getActivity() as? BaseActivity)?.dismissPopup()
                }
            }
        )
    }

    private fun onConnectedWifiNotDalratra() {
        // trans0280 is a format string whose placeholder takes the stored mesh SSID. A null SSID
        // is formatted as the text null.
        val formatStr: String = getString(R.string.trans0280)
        val wifiName: String? =
            UtilsManager.getInstance(getActivity()).getMeshSsid()
        showMessage(String.format(formatStr, wifiName))
    }

    companion object {
        /**
         * Request codes that are matched in onActivityResult and onRequestPermissionsResult.
         */
        private const val REQUEST_LOCATION_SERVICE: Int = 34
        private const val REQUEST_PERMISSION_GET_WIFI: Int = 203
        /**
         * The same action strings as in the IntentFilter. ConnectivityReceiver filters on them.
         */
        private const val ACTION_WIFI_CHANGED: String = "android.net.conn.CONNECTIVITY_CHANGE"
        private const val ACTION_WIFI_CHANGED2: String = "android.net.wifi.STATE_CHANGE"
        private const val ACTION_WIFI_CHANGED3: String = "android.net.wifi.WIFI_STATE_CHANGED"
    }
}
