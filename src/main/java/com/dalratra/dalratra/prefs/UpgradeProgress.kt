/*
 * Tracks the firmware upgrade stage of a mesh network, runs a countdown timer per stage, shows
 * percentage text and an animation, and opens a result screen when a stage ends. The status string
 * is "online" when idle, or one of "downloading", "installing" or "upgrading". onMeshStatusChanged
 * takes the status the mesh reports, compares it with the local status, and then calls
 * updateProgress to start timers, openResultPage to finish, or reset to go idle. Each timer is
 * created with this object and its stage name, and updateProgressText draws the stage percentage.
 * Nodes supplied by setNodes provide per-node download progress and go to the result screen.
 */
package com.dalratra.dalratra.prefs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.laki.wifi.R
import com.dalratra.dalratra.DalratraApplication
import com.dalratra.dalratra.activity.FirmwareSingleUpgradeResultActivity
import com.dalratra.dalratra.activity.FirmwareUpgradeResultActivity
import com.dalratra.dalratra.activity.HomeActivity
import com.dalratra.dalratra.model.response.Router
import com.dalratra.dalratra.util.NetworkUtils2
import pl.droidsonroids.gif.GifImageView

/**
 * rootView must contain the gif_progress and text_progress views, because both are looked up when
 * the object is created.
 */
class UpgradeProgress(context: Context, rootView: ViewGroup) {
    private val progressView: GifImageView = rootView.findViewById(R.id.gif_progress)
    private val progressText: TextView = rootView.findViewById(R.id.text_progress)
    private val context: Context? = context
    var status = "online"
    private val nodes = ArrayList<Router>()
    /**
     * One timer per stage; null means it is not running, and a non-null timer is never replaced,
     * so repeated updates do not restart the countdown.
     */
    private var upgradeTimer: StatusCountdownTimer? = null
    private var downloadTimer: StatusCountdownTimer? = null
    private var installTimer: StatusCountdownTimer? = null

    /**
     * Returns to idle: clears the nodes, sets status to "online" and cancels all three timers.
     */
    fun reset() {
        nodes.clear()
        status = "online"
        cancelTimers()
    }

    /**
     * Any stored list for the mesh being shown counts, even an empty one.
     */
    private fun hasFirmware(): Boolean {
        val data = FirmwareStore.INSTANCE.loadFirmwareList(UtilsManager.getInstance(context).getShownMeshId())
        return data != null
    }

    /**
     * The broadcast is sent only when the context is an Activity that is not finishing.
     */
    private fun broadcastMeshOnline() {
        if (context !is Activity || context.isFinishing) return
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent("com.dalratra.mesh_status_change")
                        .putExtra("meshStatus", "online"))
    }

    /**
     * A given stage replaces status; if status then is not a stage (null on an idle object, or
     * "online"), the gateway type decides it: "M6" gives "downloading", any other type gives
     * "upgrading". For example, updateProgress(null) while idle with a non-M6 gateway starts the
     * 180000 ms upgrade timer, which ticks every 1000 ms.
     */
    fun updateProgress(statusChange: String?) {
        val mGatewayId = UtilsManager.getInstance(context).getGatewayId()
        statusChange?.let { status = statusChange }
        if (!isInProgress())
            status = if ("M6" == NetworkUtils2.getDeviceType(mGatewayId)) "downloading" else "upgrading"


        when (status) {
            "downloading" -> {
                if (downloadTimer == null) {
                    downloadTimer = StatusCountdownTimer(200000L, 1000L, this, status).apply { start() }
                }
            }
            "installing" -> {
                // Moving to installing ends the download countdown, so only one of the two is ever
                // running.
                downloadTimer?.cancel()
                downloadTimer = null
                if (installTimer == null) {
                    installTimer = StatusCountdownTimer(200000L, 1000L, this, status).apply { start() }
                }
            }
            "upgrading" -> {
                if (upgradeTimer == null) {
                    upgradeTimer = StatusCountdownTimer(180000L, 1000L, this, status).apply { start() }
                }
            }
        }
    }

    fun openResultPage(upgradeMode: String, upgradeResult: String) {
        // Status goes to "online" and the broadcast is sent before the firmware check, so the mesh
        // is reported online even when no page opens.
        status = "online"
        broadcastMeshOnline()
        val firmwareList = FirmwareStore.INSTANCE.loadFirmwareList(UtilsManager.getInstance(context).getShownMeshId())
        if (firmwareList == null || firmwareList.isEmpty()) return
        var intent = Intent()
        when (upgradeMode) {
            "downloading" -> {
                intent.setClass(context!!, FirmwareSingleUpgradeResultActivity::class.java)
                // Both a timeout and a reported download failure are shown as "downloadFailed",
                // and any other result from this stage as "unknown".
                if (upgradeResult == "timeout" || upgradeResult == "downloadFailed") {
                    intent.putExtra("upgradeResult", "downloadFailed")
                } else {
                    intent.putExtra("upgradeResult", "unknown")
                }
            }
            "upgrading" -> {
                intent.setClass(context!!, FirmwareUpgradeResultActivity::class.java)
                intent.putExtra("upgradeResult", upgradeResult)
            }
            "installing" -> {
                intent.setClass(context!!, FirmwareSingleUpgradeResultActivity::class.java)
                intent.putExtra("upgradeResult", upgradeResult)
            }
        }
        intent.putParcelableArrayListExtra("extraNodeList", nodes)
        // The page opens and state is reset only when the last entry in the application's activity
        // list is HomeActivity; otherwise the intent is dropped and the nodes and timers are kept.
        val topActivity = DalratraApplication.getInstance()?.getActivities()?.lastOrNull()
        topActivity?.componentName?.className?.let {
            if (it == HomeActivity::class.java.name) {
                context!!.startActivity(intent)
                reset()
            }
        }
    }

    fun isInProgress() = status == "downloading" || status == "installing" || status == "upgrading"

    fun hasActiveTimer() = upgradeTimer != null || downloadTimer != null || installTimer != null

    fun updateProgressText(status: String, elapsedMillis: Long) {
        when (status) {
            "upgrading" -> {
                try {
                    var pro = 0
                    elapsedMillis.let {
                        // Percent of the 180000 ms upgrade stage: 90000 ms elapsed gives 50, and a
                        // zero or negative time gives 0.
                        pro = if (elapsedMillis <= 0) 0 else (elapsedMillis * 100 / 180000).toInt()
                    }
                    val prompt = context?.getText(R.string.trans0385).toString()
                    // The animation is set only when the text does not already hold the prompt, so
                    // it is not restarted on every tick.
                    if (!progressText.text.contains(prompt)) {
                        progressView.setImageResource(R.drawable.anim_upgrade)
                    }
                    progressText.text = "$prompt $pro%"
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }
            "installing" -> {
                try {
                    var pro = 0
                    elapsedMillis.let {
                        // Measured against the 200000 ms install stage, so 90000 ms elapsed gives
                        // 45.
                        pro = if (elapsedMillis <= 0) 0 else (elapsedMillis * 100 / 200000).toInt()
                    }
                    val prompt = context?.getText(R.string.trans0385).toString()
                    if (!progressText.text.contains(prompt)) {
                        progressView.setImageResource(R.drawable.anim_upgrade)
                    }
                    progressText.text = "$prompt $pro%"
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }
            "downloading" -> {
                val prompt = context?.getText(R.string.trans0662).toString()
                if (!progressText.text.contains(prompt)) {
                    progressView.setImageResource(R.drawable.anim_download)
                }
                var appear = false
                val firmwares = FirmwareStore.INSTANCE.loadFirmwareList(UtilsManager.getInstance(context).getShownMeshId())
                firmwares?.let {
                    // Download progress comes from the nodes rather than the elapsed time: the
                    // first node whose sn matches a stored firmware supplies the percentage, and a
                    // progress of -1 opens the download-failed result.
                    for (item in firmwares) {
                        for (node in nodes) {
                            if (item.sn == node.sn) {
                                if (node.progress == -1) {
                                    openResultPage("downloading", "downloadFailed")
                                    break
                                }
                                progressText.text = "$prompt ${node.progress}%"
                                appear = true
                                break
                            }
                        }
                    }
                }
                // Shows 0% when no node matched a stored firmware.
                if (!appear) progressText.text = "$prompt 0%"
            }
        }
    }

    /**
     * Each timer is also nulled, so hasActiveTimer turns false and updateProgress can create new
     * ones.
     */
    fun cancelTimers() {
        upgradeTimer?.cancel()
        upgradeTimer = null
        downloadTimer?.cancel()
        downloadTimer = null
        installTimer?.cancel()
        installTimer = null
    }

    /**
     * Copies the entries, so later changes to the caller's list do not reach this object.
     */
    fun setNodes(nodeList: ArrayList<Router>) {
        nodes.clear()
        nodes.addAll(nodeList)
    }

    fun onMeshStatusChanged(originStatus: String) {
        when (originStatus) {
            "online" -> {
                // An online report during a stage keeps the current timers going; once idle, a
                // stored firmware list means the upgrade succeeded, and no list means there is
                // nothing to report.
                if (isInProgress()) {
                    updateProgress(status)
                } else {
                    if (hasFirmware()) {
                        openResultPage("upgrading", "success")
                    } else {
                        reset()
                    }
                }
            }
            "upgrading" -> {
                // A stage reported by the mesh that differs from the local one ends with an
                // "unknown" result.
                if (status != "upgrading") {
                    openResultPage("upgrading", "unknown")
                }
            }
            "installing" -> {
                if (status != "installing") {
                    openResultPage("installing", "unknown")
                }
            }
            "downloading" -> {
                if (status == "downloading") {
                    // The -1 is ignored here, because the downloading branch reads node progress
                    // and not elapsed time.
                    updateProgressText(status, -1)
                } else if (status == "installing") {
                    updateProgress(status)
                } else {
                    openResultPage("downloading", "downloadFailed")
                }
            }
        }

    }
}
