/*
 * Shows the VPN list for the currently shown mesh, lets the user connect or disconnect one entry,
 * delete the selected entries, and open the add screen. onResume calls retryLoad, which fetches
 * the list and then the connection status through handleVpnInfo. A tap on a switch goes through
 * open or close, then toggleVpn and sendVpnConfigUpdate, and ends back in handleVpnInfo. While the
 * server reports a connect or disconnect still in progress, VpnInfoHandler polls the status every
 * 10 seconds, with a retry limit. Each request field is non-null only while its call is in flight,
 * which blocks duplicate calls; cleanup clears it and onStop cancels it.
 */
package com.dalratra.dalratra.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import androidx.core.content.ContextCompat
import com.laki.wifi.R
import com.dalratra.dalratra.adapter.VpnListAdapter
import com.dalratra.dalratra.listener.IntegerCallback
import com.dalratra.dalratra.model.response.VPN
import com.dalratra.dalratra.model.response.VPNInfoResponse
import com.dalratra.dalratra.model.response.VPNResponse
import com.android.volley.Request
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.view.SlideSwitch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference

class VpnListActivity : DeleteModeActivity(), IntegerCallback, SlideSwitch.SlideListener {
    /**
     * Counts status polls during one connect or disconnect; it is reset in onResume and whenever
     * polling ends.
     */
    private var retryCount = 0
    private var vpnInfoHandler: VpnInfoHandler? = null
    private var configRequest: Request<*>? = null
    /**
     * Default VPN id captured before a config update, so showConnectedState can redraw the state
     * from before the request.
     */
    private var connectedVpnId: String? = null
    /**
     * Last connected time and enabled flag taken from a status response; showConnectedState
     * redraws from them.
     */
    private var connectedTime: Long = 0
    private var vpnConnected = false
    private var vpnAdapter: VpnListAdapter? = null
    private var vpnGetRequest: Request<*>? = null
    private var vpnInfoRequest: Request<*>? = null
    private var deleteRequest: Request<*>? = null

    override fun initContent() {
        vpnAdapter = VpnListAdapter(this@VpnListActivity)
        bindAdapter(vpnAdapter)
    }

    override fun retryLoad() {
        // A load already in flight makes this a no-op, so repeated resumes do not stack requests.
        if (vpnGetRequest != null) return
        val meshId =
            UtilsManager.getInstance(this@VpnListActivity).getShownMeshId()
        // Posting to doneText defers the popup to the view's message queue instead of showing it
        // synchronously.
        doneText.post { showLoadingPopup(doneText) }
        vpnGetRequest = Server.getInstance()
            .meshVPNGet(
                meshId,
                object :
                    DefaultAuthVolleyListener<VPNResponse>(this@VpnListActivity) {
                    private fun dismissPopupOf(activity: VpnListActivity) {
                        activity.dismissPopup()
                    }

                    override fun cleanup() {
                        super.cleanup()
                        vpnGetRequest = null
                        // The right title action is enabled only when the loaded list has at least
                        // one item.
                        rightTitleText.setEnabled(
                            if (vpnAdapter != null && vpnAdapter!!.itemCount > 0)
                                true else false
                        )
                    }

                    override fun onSuccess(response: VPNResponse) {
                        if (vpnAdapter == null) {
                            vpnAdapter = VpnListAdapter(this@VpnListActivity)
                            recyclerView.adapter = vpnAdapter
                        }

                        vpnAdapter?.setVpnList(response.vpnList)
                        // sync vpn info and update adapter data
                        handleVpnInfo(true, false, response.vpnList)
                        // Reports 0 to this activity's callback on success; the failure path below
                        // reports -1.
                        onItemSelected(0)
                    }

                    override fun onFailure(prompt: ErrorPrompt) {
                        super.onFailure(prompt)
                        doneText.post { dismissPopupOf(this@VpnListActivity) }
                        onItemSelected(-1)
                    }
                }
            )

    }

    override fun hideAllActions() {
        super.hideAllActions()
        backText.text = getText(R.string.trans0402)
        middleTitleText.text = getText(R.string.trans0402)
    }

    override fun close(which: View) {
        toggleVpn(which, false)
    }

    /**
     * Deletes the selected VPNs with a JSON body such as {"mesh_id": m, "vpn_ids": ["a","b"]} for
     * the selected ids a and b. The popup is shown before the in-flight guard is checked.
     */
    override fun registerListener(listener: IntegerCallback) {
        showLoadingPopup(doneText)
        if (deleteRequest != null) return
        val meshId =
            UtilsManager.getInstance(this).getShownMeshId()
        var jsonString = ""
        val arr = JSONArray()
        val obj = JSONObject()
        // Relies on the adapter existing, its selection being non-null, and every selected item
        // being a VPN.
        vpnAdapter!!.selectedItems!!.forEach { selected -> arr.put((selected as VPN).id) }
        try {
            obj.put("mesh_id", meshId)
            obj.put("vpn_ids", arr)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        jsonString = obj.toString()
        deleteRequest =
            Server.getInstance()
                .meshVPNDelete(jsonString,
                    object :
                        DefaultAuthVolleyListener<String>(this@VpnListActivity) {
                        override fun onSuccess(response: String) {
                            if (vpnAdapter != null) vpnAdapter!!.exitSelectionMode()
                            exitDeleteMode()
                            // The caller's listener hears 0 only after the server accepted the
                            // delete.
                            listener.onItemSelected(0)
                        }

                        override fun cleanup() {
                            super.cleanup()
                            deleteRequest = null
                            // Dismissing in cleanup hides the popup on both success and failure.
                            dismissPopup()
                        }
                    })
    }

    override fun hideNoContentView() {
        if (vpnAdapter == null) {
            vpnAdapter = VpnListAdapter(this)
            recyclerView.adapter = vpnAdapter
        }
        // Limit of five entries: with five or more rows a toast is shown and the add screen does
        // not open.
        if (vpnAdapter!!.itemCount >= 5) {
            showToast(getString(R.string.trans0060))
            return
        }
        startActivity(Intent(this, VpnAddOrDetailActivity::class.java))
    }

    //-------------------
    //  Lifecycle
    // ------------------
    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending status poll (what 13) so none runs after the activity is gone.
        vpnInfoHandler?.removeMessages(13)
    }

    override fun onResume() {
        super.onResume()
        // Each time the screen becomes visible, polling starts from zero and the list is reloaded.
        retryCount = 0
        networkErrorLayout.visibility = View.GONE
        noContentLayout.visibility = View.GONE
        contentLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_select_button))
        retryLoad()
    }

    override fun onStop() {
        super.onStop()

        // Cancelling and nulling every request keeps the in-flight guards from blocking the reload
        // on the next resume.
        vpnGetRequest?.let {
            it.cancel()
            vpnGetRequest = null
        }
        deleteRequest?.let {
            it.cancel()
            deleteRequest = null
        }
        vpnInfoRequest?.let {
            it.cancel()
            vpnInfoRequest = null
        }
        configRequest?.let {
            it.cancel()
            configRequest = null
        }
    }

    //-------------------
    //  Logic
    // ------------------
    override fun open(which: View) {
        toggleVpn(which, true)
    }

    /**
     * shouldDismiss is true only for the call after the list load; shouldConnect is the direction
     * of the last requested change; list is only checked for emptiness.
     */
    private fun handleVpnInfo(
        shouldDismiss: Boolean,
        shouldConnect: Boolean,
        list: List<VPN>?
    ) {
        if (shouldDismiss && (list == null || list.isEmpty())) {
            dismissPopup()
            return
        }

        // A status request already in flight makes this call, including a scheduled poll, do
        // nothing.
        if (vpnInfoRequest != null) return
        val meshId =
            UtilsManager.getInstance(this).getShownMeshId()
        vpnInfoRequest =
            Server.getInstance()
                .meshVPNInfoGet(
                    meshId,
                    null,
                    object :
                        DefaultAuthVolleyListener<VPNInfoResponse>(this) {
                        private fun dismissPopupOf(activity: VpnListActivity) {
                            activity.dismissPopup()
                        }

                        override fun cleanup() {
                            super.cleanup()
                            vpnInfoRequest = null
                            doneText.post { dismissPopupOf(this@VpnListActivity) }
                        }

                        override fun onSuccess(response: VPNInfoResponse) {
                            response.vpnNetInfo?.let {
                                if (vpnAdapter == null) {
                                    vpnAdapter = VpnListAdapter(this@VpnListActivity)
                                    recyclerView.adapter = vpnAdapter
                                }
                                // A missing id or status reaches the adapter as an empty string.
                                vpnAdapter?.setDefaultVpn(
                                    it.defaultVPNId ?: "",
                                    it.status ?: "",
                                    it.connectedTime,
                                    it.isEnabled
                                )
                                // update properties
                                vpnConnected = it.isEnabled
                                connectedTime = it.connectedTime
                                // controls stay disabled while a connection change is in progress
                                val shouldTransiting = it.isConnecting || it.isDisconnecting
                                setControlsEnabled(!shouldTransiting)
                                val errorPromptCompanion: ErrorPrompt.Companion = ErrorPrompt.Companion
                                val prompt = if (it.errorPrompt != null) errorPromptCompanion.getErrorPrompt(it.errorPrompt!!.error) else null
                                // reset retry counter or schedule next fetch inside
                                handleConnectionResult(
                                    shouldTransiting,
                                    shouldConnect,
                                    it.status,
                                    if (shouldConnect && !it.isConnected) prompt else null
                                )
                            }
                        }

                        override fun onFailure(prompt: ErrorPrompt) {
                            // After a config change, error codes 300402 and 408 are handled as a
                            // still-running transition: controls stay disabled and polling
                            // continues with a "disconnected" status.
                            if (!shouldDismiss) {
                                if (prompt.errorCode != null && prompt.errorCode == 300402) {
                                    setControlsEnabled(false)
                                    handleConnectionResult(
                                        true,
                                        shouldConnect,
                                        "disconnected",
                                        prompt
                                    )
                                    return
                                } else if (prompt.errorCode != null && prompt.errorCode == 408) {
                                    setControlsEnabled(false)
                                    handleConnectionResult(
                                        true,
                                        shouldConnect,
                                        "disconnected",
                                        prompt
                                    )
                                    return
                                }
                            }
                            // Any other failure, or any failure during the initial load, gets the
                            // default handling and redraws the state from before the request.
                            super.onFailure(prompt)
                            showConnectedState()
                        }
                    }
                )
    }

    private fun handleConnectionResult(
        shouldTransit: Boolean,
        shouldConnect: Boolean,
        status: String?,
        prompt: ErrorPrompt?
    ) {
        // ++retryCount runs only when shouldTransit is true. Results 1 to 7 schedule a poll. On
        // the 8th in-progress result, 8 < 8 is false, so polling stops.
        if (shouldTransit && ++retryCount < 8) {
            scheduleVpnInfoRequest(shouldConnect)
        } else {
            retryCount = 0
            // After giving up mid-transition, the last known state is redrawn. Otherwise the VPN
            // counts as connected unless the status equals "disconnected" ignoring case. A null
            // status therefore counts as connected.
            if (shouldTransit) showConnectedState() else vpnConnected = (!"disconnected".equals(
                status,
                ignoreCase = true
            ))
            // only show toast when errors occur
            prompt?.let { controller ->
                if (controller.errorCode != null) {
                    showToast(getString(controller.messageId))
                }
            }
        }
    }

    private fun scheduleVpnInfoRequest(shouldConnect: Boolean) {
        // The handler is created on first use and bound to the main looper.
        if (vpnInfoHandler == null) vpnInfoHandler = VpnInfoHandler(this)
        val message: Message = vpnInfoHandler!!.obtainMessage()
        message.what = 13
        val bundle = Bundle()
        // The delayed message carries the connect direction so the poll passes it back into
        // handleVpnInfo.
        bundle.putBoolean("isOpenVpn", shouldConnect)
        message.data = bundle
        vpnInfoHandler!!.sendMessageDelayed(message, (10 * 1000).toLong())
    }

    /**
     * doneText and rightTitleText are the two controls toggled while a change is pending.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        doneText.isEnabled = enabled
        rightTitleText.isEnabled = enabled
    }

    /**
     * Redraws the default row from connectedVpnId, vpnConnected and connectedTime and re-enables
     * the controls; used to restore the view after failures.
     */
    private fun showConnectedState() {
        if (vpnAdapter == null) {
            vpnAdapter = VpnListAdapter(this@VpnListActivity)
            recyclerView.adapter = vpnAdapter
        }
        vpnAdapter!!.setDefaultVpn(
            connectedVpnId ?: "",
            if (vpnConnected) "connected" else "disconnected",
            connectedTime,
            vpnConnected
        )
        setControlsEnabled(true)
    }

    private fun toggleVpn(which: View, connect: Boolean) {
        // A view whose tag is not a VPN with a non-null id is ignored.
        val data = if (which.tag == null || which.tag !is VPN || (which.tag as VPN).id == null) {
            return
        } else which.tag as VPN

        if (vpnAdapter == null) {
            vpnAdapter = VpnListAdapter(this)
            recyclerView.adapter = vpnAdapter
        }

        val defaultVpnId = vpnAdapter!!.connectedVpnId
        val currentEnabled = vpnAdapter!!.isDefaultEnabled
        if (connect) {
            // A request is sent only when it changes something. Ids are compared ignoring case:
            // with "a" enabled as default, connecting "A" sends nothing. Disconnect applies only
            // to the enabled default.
            if (!currentEnabled || (!data.id!!.equals(defaultVpnId, ignoreCase = true))) {
                sendVpnConfigUpdate(true, data.id, defaultVpnId)
            }
        } else if (currentEnabled && data.id!!.equals(defaultVpnId, ignoreCase = true)) {
            sendVpnConfigUpdate(false, data.id, defaultVpnId)
        }
    }

    private fun sendVpnConfigUpdate(
        shouldConnect: Boolean,
        vpnId: String?,
        defaultVpnId: String?
    ) {
        // Only one config change may be in flight; further taps are dropped until cleanup.
        if (configRequest != null) return
        // kept to restore the previous state when the request fails
        connectedVpnId = defaultVpnId
        if (vpnAdapter == null) {
            vpnAdapter = VpnListAdapter(this)
            recyclerView.adapter = vpnAdapter
        }
        // The adapter shows "connecting" or "disconnecting" with time 0 before the server answers.
        if (shouldConnect) vpnAdapter!!.setDefaultVpn(
            vpnId ?: "",
            "connecting",
            0,
            true
        )
            else vpnAdapter!!.setDefaultVpn(
                vpnId ?: "",
                "disconnecting",
                0,
                false
           )
        // Controls stay disabled until a status result or a failure re-enables them.
        setControlsEnabled(false)
        val meshId =
            UtilsManager.getInstance(this).getShownMeshId()
        configRequest = Server.getInstance()
            .meshVPNConfigUpdate(
                meshId,
                vpnId ?: "",
                if (shouldConnect) "connect" else "disconnect",
                object : DefaultAuthVolleyListener<String>(this@VpnListActivity) {
                    override fun onSuccess(response: String) {
                        // shouldDismiss false routes in-progress results and the two special error
                        // codes into polling.
                        handleVpnInfo(false, shouldConnect, null)
                    }

                    override fun cleanup() {
                        super.cleanup()
                        dismissPopup()
                        configRequest = null
                    }

                    override fun onFailure(prompt: ErrorPrompt) {
                        super.onFailure(prompt)
                        // On failure, the default from before the request, captured in
                        // connectedVpnId, is redrawn.
                        showConnectedState()
                    }
                }
            )
    }

    /**
     * Holding the activity through a WeakReference keeps pending delayed messages from keeping it
     * alive; messages other than 13 are ignored.
     */
    class VpnInfoHandler(vpnListActivity: VpnListActivity) : Handler(Looper.getMainLooper()) {
        private val activityRef = WeakReference<VpnListActivity>(vpnListActivity)
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // A message that arrives after the activity was collected does nothing.
            activityRef.get() ?: return

            if (msg.what == 13) {
                val isOpenVpn: Boolean = msg.data?.getBoolean("isOpenVpn") ?: false
                activityRef.get()?.let {
                    it.handleVpnInfo(false, isOpenVpn, null)
                }
            }
        }
    }
}
