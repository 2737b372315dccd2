/*
 * Drives the router-mesh home screen: it loads the account's mesh list, picks the current mesh,
 * works out whether its gateway can be reached through local access, and then keeps mesh info,
 * node lists, speeds, link state and firmware-upgrade progress on screen. Control runs
 * fetchMeshBriefList → checkMeshListState → selectCurrentMesh → fetchRouterMeta →
 * (checkRouterInitialState) → requestMeshInfo, and the cleanup of each mesh-info request queues
 * the next one on HomeHandler. While an upgrade is in progress, enterUpgradeMode replaces that
 * loop with a node poll through requestMeshNodes. Each in-flight call is held in its own request
 * field, which is null when idle and guards against duplicates; listener cleanups null it again,
 * and cancelRequests plus stopHandlerMessages end every request and poll when the page pauses or
 * the mesh changes.
 */
package com.dalratra.dalratra.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Request
import com.google.gson.reflect.TypeToken
import com.laki.wifi.R
import com.dalratra.dalratra.activity.AddTypeSelectActivity
import com.dalratra.dalratra.activity.DeviceListActivity
import com.dalratra.dalratra.activity.HomeActivity
import com.dalratra.dalratra.activity.InitialActivity
import com.dalratra.dalratra.activity.InternetDetailActivity
import com.dalratra.dalratra.activity.MeshDetailActivity
import com.dalratra.dalratra.activity.BaseActivity
import com.dalratra.dalratra.adapter.MeshDropdownAdapter
import com.dalratra.dalratra.animation.AnimationHelper
import com.dalratra.dalratra.config.ServerUrls
import com.dalratra.dalratra.manager.LocalAccessManager
import com.dalratra.dalratra.prefs.RouterMetaFetcher
import com.dalratra.dalratra.prefs.AccountStorage
import com.dalratra.dalratra.prefs.FirmwareStore
import com.dalratra.dalratra.prefs.FirmwareUpgradePrompter
import com.dalratra.dalratra.prefs.UpgradeProgress
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.NumberUnit
import com.dalratra.dalratra.model.response.Firmware
import com.dalratra.dalratra.model.response.MeshBriefInfoResponse
import com.dalratra.dalratra.model.response.MeshFirmwareListResponse
import com.dalratra.dalratra.model.response.MeshInfoResponse
import com.dalratra.dalratra.model.response.MeshInfoWanStats
import com.dalratra.dalratra.model.response.NodesResponse
import com.dalratra.dalratra.model.response.Router
import com.dalratra.dalratra.model.response.RouterIsInitialResponse
import com.dalratra.dalratra.model.response.RouterMeshBriefInfoResponse
import com.dalratra.dalratra.model.response.RouterMeshInfoResponse
import com.dalratra.dalratra.model.response.RouterResponse
import com.dalratra.dalratra.model.response.Speed
import com.dalratra.dalratra.net.BaseRequest
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.DefaultVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.topology.TopologyBuilder
import com.dalratra.dalratra.topology.TopologyViewController
import com.dalratra.dalratra.util.NetworkUtils2
import com.dalratra.dalratra.util.PrefsStore
import com.dalratra.dalratra.util.ViewUtils
import io.github.g00fy2.versioncompare.Version
import java.lang.ref.WeakReference
import org.apache.commons.lang3.StringUtils

/**
 * Acts as the click listener for the header icons, avatar, mesh title, add button, reload text and
 * web-entrance text, and as the item listener for the rows of the mesh dropdown.
 */
class RouterHomeFragment : PageFragment(), View.OnClickListener,
    AdapterView.OnItemClickListener, TopologyViewController {

    /**
     * Runs on the main looper, so polls fire on the UI thread, where the request methods touch
     * views. The fragment is held weakly: once it has been collected, get() returns null and a
     * late message does nothing instead of keeping the fragment alive.
     */
    class HomeHandler(routerHomeFragment: RouterHomeFragment) : Handler(Looper.getMainLooper()) {

        private val fragmentRef: WeakReference<RouterHomeFragment> = WeakReference(routerHomeFragment)

        override fun handleMessage(message: Message) {
            super.handleMessage(message)
            when (message.what) {
                // MESSAGE_REFRESH_MESH_INFO and MESSAGE_RETRY_MESH_INFO both re-request mesh info
                // without a loading popup.
                MESSAGE_REFRESH_MESH_INFO -> fragmentRef.get()?.requestMeshInfo(false)

                // The node poll is queued by enterUpgradeMode and by the cleanup of
                // requestMeshNodes. That cleanup queues it again, so the poll keeps running until
                // its message is removed.
                MESSAGE_REFRESH_NODES -> fragmentRef.get()?.requestMeshNodes(false)

                MESSAGE_RETRY_MESH_INFO -> fragmentRef.get()?.requestMeshInfo(false)

                else -> {}
            }
        }

        companion object {
            const val MESSAGE_REFRESH_MESH_INFO: Int = 6
            const val MESSAGE_REFRESH_NODES: Int = 10
            const val MESSAGE_RETRY_MESH_INFO: Int = 11
        }
    }

    /**
     * Cleared on pause and by each successful mesh-info response, and set again only by
     * resetMeshState and retryLoad. While it is true, fetchMeshBriefList and refreshing requests
     * show the loading popup, and fetchRouterMeta and checkRouterInitialState also start a
     * firmware check.
     */
    internal var active = true
    private var internetIcon: ImageView? = null
    private var internetDivider: View? = null
    private var internetText: TextView? = null
    private var wifiPointsIcon: ImageView? = null
    private var wifiPointsDivider: View? = null
    private var wifiPointsText: TextView? = null
    private var wifiPointsCornerMark: ImageView? = null
    private var devicesIcon: ImageView? = null
    private var deviceText: TextView? = null
    /**
     * Every lateinit view is bound in onCreateView, so reaching one from a callback before then
     * throws.
     */
    private lateinit var topPromptLayout: View
    private lateinit var topPromptText: TextView
    private var reloadLayout: View? = null
    private lateinit var actionBarLayout: View
    private lateinit var avatarView: View
    private lateinit var newNodeAnimImage: ImageView
    private lateinit var topMeshListView: View
    private lateinit var currentMeshLayout: View
    private lateinit var topMeshListText: TextView
    private lateinit var addNodeButton: View
    private lateinit var upText: TextView
    private lateinit var upUnitText: TextView
    private lateinit var downText: TextView
    private lateinit var downUnitText: TextView
    private lateinit var spinnerIcon: ImageView
    private lateinit var meshInfoLayout: View
    private lateinit var updateNoticeLayout: ViewGroup
    private lateinit var meshOverviewLayout: View
    private var webEntranceText: TextView? = null
    /**
     * Null until selectCurrentMesh or onItemClick chooses a mesh. requestMeshInfo returns early
     * while it is null, and the add button, mesh views and firmware check all need it to be
     * non-empty.
     */
    internal var currentMeshId: String? = null
    private var currentSsid: String? = null
    /**
     * Replaced wholesale by each mesh-info and node response and then passed to
     * upgradingHelper.setNodes, so the helper works on the most recent node set.
     */
    private val routerList: ArrayList<Router> = ArrayList()

    /**
     * hasMesh returns its negation. It is set in several places, including the cleanup of every
     * mesh-info request; retryLoad is the only place that clears it.
     */
    internal var meshEmpty = false
    /**
     * While true, freshly loaded node lists go through updateUpgradeStatus before the layout is
     * chosen. updateUpgradeState resets it to match upgradingHelper.isInProgress() each time it
     * runs.
     */
    private var upgradeMode = false

    /**
     * Created in onCreateView; the many handler!! calls rely on the view having been created.
     */
    private var handler: HomeHandler? = null
    private var meshListView: ListView? = null
    private var meshAdapter: MeshDropdownAdapter? = null
    private var meshPopup: PopupWindow? = null

    /**
     * Taken from the last successful mesh info. It feeds the speed text and the extra passed to
     * InternetDetailActivity.
     */
    private var wanStats: MeshInfoWanStats? = null
    /**
     * The last successful mesh info. It is null until the first response and again after
     * resetMeshState, and updateHeaderCounts skips the link-state update while it is null.
     */
    private var meshInfo: MeshInfoResponse? = null
    /**
     * Replaced by each mesh-list response; checkMeshListState treats null the same as an empty
     * list. The dropdown adapter receives this list when it is built and is updated later through
     * updateMeshAdapter.
     */
    private var meshBriefList: List<MeshBriefInfoResponse>? = ArrayList()
    /**
     * Built once by showTipsDialog and reused; updateHeaderCounts dismisses it when a node links
     * to the gateway again.
     */
    private var tipDialog: Dialog? = null

    /**
     * Created in onCreateView over updateNoticeLayout. Its status string ("online", "downloading",
     * "installing" or "upgrading" as set in this class) and isInProgress decide which layout
     * updateUpgradeState shows and how often nodes are polled.
     */
    private lateinit var upgradingHelper: UpgradeProgress
    /**
     * Each request field is non-null only while its call is in flight. The fetch methods return
     * early while their field is set, listener cleanups set it back to null, and cancelRequests
     * cancels and clears the fields.
     */
    private var otherRequest: BaseRequest<*>? = null
    private var initialRequest: BaseRequest<*>? = null
    private var meshBriefRequest: BaseRequest<*>? = null
    private var meshInfoRequest: BaseRequest<*>? = null
    private var secondaryRequest: BaseRequest<*>? = null
    private var nodesRequest: BaseRequest<*>? = null
    internal var metaRequest: Request<*>? = null
    /**
     * Keeps fetchFirmwareList from starting a second check while one is pending.
     */
    private var firmwareRequest: Request<*>? = null
    /**
     * A new receiver is made on each onResume, and each registration is paired with the unregister
     * in the next onPause.
     */
    private var wifiReceiver: WifiStateReceiver? = null

    /**
     * Binds the views, wires the click targets and creates the UpgradeProgress helper and
     * HomeHandler. No request starts here, because loading begins in onFragmentResume. The
     * activity!! call means the fragment must already be attached.
     */
    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View {
        val view: View = layoutInflater.inflate(R.layout.dalratra_fragment_router_home, viewGroup, false)
        topPromptLayout = view.findViewById(R.id.layout_prompt)
        topPromptText = view.findViewById(R.id.text_prompt)
        actionBarLayout = view.findViewById(R.id.layout_action_bar)
        avatarView = view.findViewById(R.id.image_avatar)
        topMeshListView = view.findViewById(R.id.layout_mesh_list)
        currentMeshLayout = view.findViewById(R.id.layout_current_mesh)
        topMeshListText = view.findViewById(R.id.text_mesh_list)
        addNodeButton = view.findViewById(R.id.image_add_node)
        upText = view.findViewById(R.id.text_up)
        upUnitText = view.findViewById(R.id.text_up_unit)
        downText = view.findViewById(R.id.text_down)
        downUnitText = view.findViewById(R.id.text_down_unit)
        spinnerIcon = view.findViewById(R.id.image_spinner_icon)
        meshInfoLayout = view.findViewById(R.id.layout_mesh_info)
        updateNoticeLayout = view.findViewById(R.id.layout_update_notice)
        upgradingHelper = UpgradeProgress(activity!!, updateNoticeLayout)
        meshOverviewLayout = view.findViewById(R.id.layout_mesh_overview)
        reloadLayout = view.findViewById(R.id.layout_reload)
        reloadLayout!!.findViewById<View>(R.id.text_reload).setOnClickListener(this)
        view.findViewById<View>(R.id.image_avatar).setOnClickListener(this)
        view.findViewById<View>(R.id.layout_mesh_list).setOnClickListener(this)
        view.findViewById<View>(R.id.image_add_node).setOnClickListener(this)
        internetIcon = view.findViewById<View>(R.id.image_internet) as ImageView?
        internetIcon!!.setOnClickListener(this)
        // The three header icons start selected; updateHeaderCounts deselects them when no node
        // links to the gateway.
        internetIcon!!.isSelected = true
        internetText = view.findViewById(R.id.text_internet)
        wifiPointsIcon = view.findViewById<View>(R.id.image_wifi_points) as ImageView?
        wifiPointsIcon!!.setOnClickListener(this)
        wifiPointsIcon!!.isSelected = true
        newNodeAnimImage = view.findViewById(R.id.image_new_node_anim)
        wifiPointsCornerMark = view.findViewById(R.id.image_wifi_points_coner_mark)
        wifiPointsText = view.findViewById(R.id.text_wifi_points)
        devicesIcon = view.findViewById<View>(R.id.image_devices) as ImageView?
        devicesIcon!!.setOnClickListener(this)
        devicesIcon!!.isSelected = true
        deviceText = view.findViewById(R.id.text_device)
        internetDivider = view.findViewById(R.id.divider_internet)
        wifiPointsDivider = view.findViewById(R.id.divider_wifi_points)
        webEntranceText = view.findViewById<View>(R.id.text_web_entrance) as TextView?
        webEntranceText!!.paint.flags = 8
        webEntranceText!!.setOnClickListener(this)
        webEntranceText!!.visibility = View.VISIBLE
        // onDestroy calls handler!!, so it relies on this line having run.
        handler = HomeHandler(this)
        // Upgrade mode is on at the start, so the first loaded node list goes through
        // updateUpgradeStatus; updateUpgradeState then sets the flag from the helper.
        upgradeMode = true
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The helper wraps views of this layout, so it is reset when those views go away.
        upgradingHelper.reset()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only queued node polls are removed here.
        handler!!.removeMessages(HomeHandler.MESSAGE_REFRESH_NODES)
    }

    override fun onFragmentPause() {
        super.onFragmentPause()
        // active stays false until resetMeshState or retryLoad runs, so loads after a pause skip
        // the loading popup.
        active = false
        // Every request and poll stops, so nothing refreshes while the page is hidden.
        cancelRequests()
    }

    override fun onFragmentResume() {
        super.onFragmentResume()
        // There are three cases. With no upgrade in progress, the mesh list is reloaded after 200
        // ms. With an upgrade in progress and a running timer, node polling resumes through
        // enterUpgradeMode without reloading the list. With an upgrade in progress and no timer,
        // nothing is started here.
        if (!upgradingHelper.isInProgress()) {
            // The fetch is posted as a Runnable on the handler, so a
            // removeCallbacksAndMessages(null) from stopHandlerMessages or scheduleMeshInfoRefresh
            // within those 200 ms drops it.
            handler?.postDelayed({ fetchMeshBriefList() }, 200L)
        } else if (upgradingHelper.hasActiveTimer()) {
            meshEmpty = true
            enterUpgradeMode()
        }
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, j: Long) {
        // The adapter must store a MeshBriefInfoResponse in each row's tag; any other tag makes
        // this cast throw.
        val response: MeshBriefInfoResponse = view.tag as MeshBriefInfoResponse
        val meshId: String? = currentMeshId
        // Only a real switch does any work. When no mesh is current yet, or the tapped mesh is
        // already current, the popup is just closed. Example: current "a", tap "b" → switch; tap
        // "a" → dismiss only.
        if (meshId != null && meshId != response.meshId) {
            currentMeshId = response.meshId
            currentSsid = response.ssid
            // The choice is saved so that selectCurrentMesh picks it again on the next mesh-list
            // load.
            UtilsManager.getInstance(activity).setShownMeshId(currentMeshId ?: "")
            UtilsManager.getInstance(activity).setMeshSsid(currentSsid)
            val gatewaySn: String?
            if (response.gatewayRouter != null) {
                gatewaySn = response.gatewayRouter!!.sn
                UtilsManager.getInstance(activity).setGatewayId(gatewaySn)
                // The gateway mac is stored as Gson JSON text, the same form selectCurrentMesh
                // writes.
                val json: String = GsonUtils.INSTANCE.gson().toJson(response.gatewayRouter!!.mac)
                UtilsManager.getInstance(activity).setGatewayMac(json)
            } else {
                gatewaySn = null
            }
            // This is a local broadcast, so only receivers inside this app process learn of the
            // switch.
            LocalBroadcastManager.getInstance(activity!!).sendBroadcast(Intent("com.merkcu.mesh.changed"))
            updateMeshSpinner(response.ssid)
            meshAdapter?.setSelectedMeshId(response.meshId)
            // The cached device lists, pending requests, polls and visible panels of the old mesh
            // are dropped before the new mesh loads. Calls go through the cloud until the new
            // gateway answers on this LAN, as on a Wi-Fi connect. Without a gateway sn, no meta
            // request is made, local access is switched off and mesh info comes from the cloud.
            clearDeviceLists()
            resetMeshState()
            hideAllViews()
            RouterMetaFetcher.INSTANCE.snMatched = false
            if (gatewaySn != null) {
                RouterMetaFetcher.INSTANCE.fetchRouterMeta(activity!!, gatewaySn)
                // resetMeshState has just cancelled any meta request and set active, so this call
                // is not skipped and it shows the loading popup.
                fetchRouterMeta(activity, gatewaySn, true)
            } else {
                LocalAccessManager.setLocalAccess(false)
                requestMeshInfo(true)
            }
        }
        // Dismissing fires onDropdownDismissed, which restores the header.
        meshPopup?.dismiss()
    }

    override fun onPause() {
        super.onPause()
        if (activity != null) {
            // Pairs with the registration in onResume; both use the host activity as the context.
            activity!!.unregisterReceiver(wifiReceiver)
        }
    }

    override fun onResume() {
        super.onResume()
        wifiReceiver = WifiStateReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED")
        intentFilter.addAction("android.net.wifi.STATE_CHANGE")
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        if (activity != null) {
            activity!!.registerReceiver(wifiReceiver, intentFilter)
        }
    }

    /**
     * Undoes what toggleMeshDropdown did on opening: the arrow rotates back and the avatar
     * returns. The add button comes back only when no upgrade is running and a mesh is selected.
     */
    private fun onDropdownDismissed() {
        val fragmentActivity = activity
        if (fragmentActivity != null) {
            spinnerIcon.startAnimation(AnimationUtils.loadAnimation(fragmentActivity, R.anim.rotate_180_0))
            actionBarLayout.setBackgroundColor(ContextCompat.getColor(fragmentActivity, R.color.bg_setting_item))
            avatarView.visibility = View.VISIBLE
            addNodeButton.visibility = if (upgradingHelper.isInProgress() || StringUtils.isEmpty(
                    currentMeshId
                )
            ) View.INVISIBLE else View.VISIBLE
        }
    }

    private fun onDropdownOutsideClick(view: View) {
        if (meshPopup != null) {
            meshPopup!!.dismiss()
        }
    }

    /**
     * Blanks the mesh page while another mesh loads. updateUpgradeState shows the right panels
     * again once mesh info arrives or fails.
     */
    private fun hideAllViews() {
        updateNoticeLayout.visibility = View.GONE
        topPromptLayout.visibility = View.GONE
        meshInfoLayout.visibility = View.GONE
        meshOverviewLayout.visibility = View.GONE
        addNodeButton.visibility = View.INVISIBLE
    }

    /**
     * Drops the old mesh's data and in-flight work. upgradeMode and active are set so the next
     * load recomputes upgrade status and shows the loading popup. The helper's status is set to
     * "online" and the helper is reset, so the new mesh starts from that status.
     */
    private fun resetMeshState() {
        meshInfo = null
        routerList.clear()
        upgradeMode = true
        active = true
        cancelRequests()
        upgradingHelper.status = "online"
        upgradingHelper.reset()
    }

    /**
     * A null prompt is ignored. Some error codes lead to an action instead of a banner and return
     * early. Any other code, or none, shows the banner for messageId.
     */
    private fun handleErrorPrompt(errorPrompt: ErrorPrompt?) {
        if (errorPrompt == null) {
            return
        }
        if (errorPrompt.errorCode != null) {
            val errorCode: Int? = errorPrompt.errorCode
            if (errorCode == 300501) {
                if (activity != null) {
                    // Clears what UtilsManager stores, then reloads the mesh list so the mesh is
                    // chosen again.
                    UtilsManager.getInstance(activity).clear()
                    fetchMeshBriefList()
                }
                return
            }
            if (errorCode == 300602) {
                if (activity != null) {
                    FirmwareUpgradePrompter.INSTANCE.checkUpdatePrompt(activity)
                }
                return
            }
            if (errorCode == 300603 || errorCode == 100299) {
                if (activity != null) {
                    FirmwareUpgradePrompter.INSTANCE.checkFirmwareUpgradePrompt(activity, null)
                }
                return
            }
            if (errorCode == 600402) {
                val sn: String? = UtilsManager.getInstance(activity).getGatewayId()
                // Enters upgrade mode with "installing" when the stored gateway id maps to device
                // type "M6", and with "upgrading" for any other type.
                enterUpgradeMode(if ("M6" == NetworkUtils2.getDeviceType(sn)) "installing" else "upgrading")
                return
            }
        }
        showErrorPrompt(errorPrompt.messageId)
    }

    /**
     * Every request field is cancelled and cleared, so the next fetch can start at once.
     */
    private fun cancelRequests() {
        // The local-access probes go first: cancelling one runs its cleanup, which may start a
        // mesh-info request that the lines below cancel again.
        if (metaRequest != null) {
            metaRequest!!.cancel()
            metaRequest = null
        }
        if (initialRequest != null) {
            initialRequest!!.cancel()
            initialRequest = null
        }
        if (meshBriefRequest != null) {
            meshBriefRequest!!.cancel()
            meshBriefRequest = null
        }
        if (meshInfoRequest != null) {
            meshInfoRequest!!.cancel()
            meshInfoRequest = null
        }
        if (nodesRequest != null) {
            nodesRequest!!.cancel()
            nodesRequest = null
        }
        if (otherRequest != null) {
            otherRequest!!.cancel()
            otherRequest = null
        }
        if (secondaryRequest != null) {
            secondaryRequest!!.cancel()
            secondaryRequest = null
        }
        // Runs last because a cancelled mesh-info request's cleanup queues a retry, and this call
        // removes it.
        stopHandlerMessages()
    }

    /**
     * The three cached device lists are overwritten with empty strings rather than removed.
     * Without an activity, nothing is cleared.
     */
    private fun clearDeviceLists() {
        val fragmentActivity = activity
        if (fragmentActivity != null) {
            val preferenceStore: AccountStorage = AccountStorage.getInstance(fragmentActivity)
            preferenceStore.putString("keyPrimaryDeviceList", "")
            preferenceStore.putString("keyGuestDeviceList", "")
            preferenceStore.putString("keyOffflineDeviceList", "")
        }
    }

    /**
     * The final removeCallbacksAndMessages(null) clears every queued message and posted Runnable
     * on this handler, including the delayed mesh-list fetch from onFragmentResume. The per-code
     * removals before it fall within that call.
     */
    private fun stopHandlerMessages() {
        if (handler != null) {
            handler!!.removeMessages(HomeHandler.MESSAGE_REFRESH_MESH_INFO)
            handler!!.removeMessages(HomeHandler.MESSAGE_REFRESH_NODES)
            handler!!.removeMessages(12)
            handler!!.removeMessages(HomeHandler.MESSAGE_RETRY_MESH_INFO)
            handler?.removeCallbacksAndMessages(null)
        }
    }

    /**
     * A non-empty list selects a mesh and hides the reload panel. A null or empty list leads to
     * InitialActivity, which finishes this activity. Without an activity, neither branch runs.
     */
    private fun checkMeshListState() {
        if (activity != null && meshBriefList != null && !meshBriefList!!.isEmpty()) {
            topPromptLayout.visibility = View.GONE
            selectCurrentMesh()
            updateEmptyState(true)
        } else if (activity != null && (meshBriefList == null || meshBriefList!!.isEmpty())) {
            meshEmpty = true
            openInitialActivity()
        }
    }

    private fun openInitialActivity() {
        // Polls stop first so no message fires against the finishing activity. The extraOpenDrawer
        // flag of the current intent is carried over and defaults to false.
        stopHandlerMessages()
        val intent = Intent(activity, InitialActivity::class.java)
        if (activity != null && activity!!.intent != null) {
            intent.putExtra("extraOpenDrawer", activity!!.intent.getBooleanExtra("extraOpenDrawer", false))
        }
        NetworkUtils2.setNewTaskFlags(intent)
        activity!!.startActivity(intent)
        activity!!.finish()
    }

    private fun scheduleMeshInfoRefresh() {
        // Every pending message and posted runnable is cleared first, so only one delayed retry
        // (MESSAGE_RETRY_MESH_INFO, 10 s) is ever queued.
        handler!!.removeCallbacksAndMessages(null)
        handler!!.sendEmptyMessageDelayed(HomeHandler.MESSAGE_RETRY_MESH_INFO, 10000L)
    }

    /**
     * The text's enabled state and the icon's selection change together, so passing false greys
     * out the devices entry.
     */
    fun setDeviceEnabled(enabled: Boolean) {
        deviceText!!.isEnabled = enabled
        devicesIcon!!.isSelected = enabled
    }

    /**
     * Needs a non-empty meshBriefList, because list[0] is read. A saved mesh id that is in the
     * list wins. Otherwise the first mesh is used, unless a saved id was given and some mesh is
     * already current. Example: saved "b" with list [a, b] → b; saved "c" with nothing current →
     * a; saved empty → a, even if another mesh was current.
     */
    private fun selectCurrentMesh() {
        val savedMeshId: String? = UtilsManager.getInstance(activity).getShownMeshId()
        // The gateway sn and mac start from the stored values and are replaced by the chosen
        // mesh's gateway when it has one.
        var sn: String? = UtilsManager.getInstance(activity).getGatewayId()
        var mac: String? = UtilsManager.getInstance(activity).getGatewayMac()
        val list: List<MeshBriefInfoResponse> = meshBriefList!!
        var useFirst = true
        if (!TextUtils.isEmpty(savedMeshId)) {
            for (i in list.indices) {
                if (savedMeshId == list[i].meshId) {
                    currentMeshId = list[i].meshId
                    updateMeshSpinner(list[i].ssid)
                    currentSsid = list[i].ssid
                    if (list[i].gatewayRouter != null) {
                        sn = list[i].gatewayRouter!!.sn
                        mac = GsonUtils.INSTANCE.gson().toJson(list[i].gatewayRouter!!.mac)
                    }
                    break
                }
            }
            // a previously selected mesh is kept when the saved one is not in the list
            useFirst = currentMeshId == null
        }
        if (useFirst) {
            currentMeshId = list[0].meshId
            currentSsid = list[0].ssid
            updateMeshSpinner(list[0].ssid)
            if (list[0].gatewayRouter != null) {
                sn = list[0].gatewayRouter!!.sn
                mac = GsonUtils.INSTANCE.gson().toJson(list[0].gatewayRouter!!.mac)
            }
        }
        UtilsManager.getInstance(activity).setShownMeshId(currentMeshId ?: "")
        UtilsManager.getInstance(activity).setMeshSsid(currentSsid ?: "")
        UtilsManager.getInstance(activity).setMeshCount(list.size)
        // The gateway is saved only when an sn is known; a missing mac is stored as an empty
        // string.
        if (sn != null) {
            UtilsManager.getInstance(activity).setGatewayId(sn)
            UtilsManager.getInstance(activity).setGatewayMac(mac ?: "")
        }
        // refresh is false, so no loading popup appears. sn may be null here; on the routerMetaGet
        // path a null sn never matches, so mesh info loads without the local probe.
        fetchRouterMeta(activity, sn, false)
        updateMeshAdapter()
    }

    private fun fetchRouterMeta(context: Context?, serialNumber: String?, refresh: Boolean) {
        // A second call while a meta request is in flight is dropped.
        if (metaRequest != null) return

        if (refresh && active && activity != null && activity is BaseActivity) {
            (activity as? BaseActivity)?.showLoadingPopup(actionBarLayout)
        }
        // With local access off, routerMetaGet reports which router answers, and only when its sn
        // equals serialNumber does checkRouterInitialState probe it. Example: expecting "S1", a
        // reply of "S1" → probe; a reply of "S2", no router, or a failure → local access off and
        // mesh info loaded directly. With local access already on, mesh info and firmware load at
        // once.
        if (!LocalAccessManager.isLocalAccess()) {
            metaRequest = Server.getInstance().routerMetaGet(
                null,
                object : DefaultAuthVolleyListener<RouterResponse>(context, upgradingHelper.isInProgress()) {
                    override fun onSuccess(response: RouterResponse) {
                        if (serialNumber != null && serialNumber == response.router?.sn) {
                            checkRouterInitialState(refresh)
                        } else {
                            loadRemoteMeshData()
                        }
                    }

                    override fun cleanup() {
                        super.cleanup()
                        metaRequest = null
                    }

                    override fun onFailure(errorPrompt: ErrorPrompt) {
                        loadRemoteMeshData()
                    }

                    // Shared by the mismatch and failure paths.
                    private fun loadRemoteMeshData() {
                        LocalAccessManager.setLocalAccess(false)
                        if (this@RouterHomeFragment.activity != null && !StringUtils.isEmpty(currentMeshId)) {
                            requestMeshInfo(refresh)
                            if (active) {
                                fetchFirmwareList()
                            }
                        }
                    }
                })
        } else if (activity != null && !StringUtils.isEmpty(currentMeshId)) {
            requestMeshInfo(refresh)
            if (active) fetchFirmwareList()
        }
    }

    private fun openDeviceList(view: View) {
        // Runs after the click animation. In bridge work mode a toast is shown instead of the
        // device list. The gateway's current version goes along as an extra, or null when mesh
        // info has not loaded.
        view.startAnimation(AnimationHelper.INSTANCE.loadClickAnimation(activity, object : AnimationHelper.AnimationEndListener {
            override fun onFinished() {
                val fragmentActivity = activity
                if (fragmentActivity != null) {
                    if ("bridge".equals(UtilsManager.getInstance(fragmentActivity).getWorkMode(), ignoreCase = true)) {
                        (fragmentActivity as? BaseActivity)?.showToast(resources.getString(R.string.trans0583))
                    } else {
                        val intent = Intent(fragmentActivity, DeviceListActivity::class.java)
                        intent.putExtra(
                            "extraRouterCurVer", meshInfo?.gateway?.version?.curVersion
                        )
                        startActivity(intent)
                    }
                }
            }
        }))
    }

    private fun handleRouterList(arrayList: List<Router>?) {
        // A null or empty node list changes nothing. Upgrade status is recomputed only in upgrade
        // mode, but the layout is refreshed in either case.
        if (activity != null && arrayList != null && !arrayList.isEmpty()) {
            if (upgradeMode) {
                updateUpgradeStatus(arrayList)
            }
            updateUpgradeState()
        }
    }

    private fun updateUpgradeStatus(arrayList: List<Router>?) {
        if (arrayList != null && !arrayList.isEmpty()) {
            val meshId: String? = UtilsManager.getInstance(activity).getShownMeshId()
            val firmwares: List<Firmware>? = FirmwareStore.INSTANCE.loadFirmwareList(meshId)
            val model: String? = NetworkUtils2.getDeviceType(UtilsManager.getInstance(activity!!).getGatewayId())
            var mode = "online"
            // The first node whose status is "downloading", "installing" or "upgrading" sets the
            // mode and ends the scan. Before that, a gateway node that appears in the stored
            // firmware list for the shown mesh and reports "offline" sets "upgrading". For an "M6"
            // gateway it keeps the helper's status instead, and only while an upgrade is in
            // progress.
            for (router in arrayList) {
                if (!TextUtils.isEmpty(router.status)
                    && ("downloading" == router.status || "installing" == router.status
                            || "upgrading" == router.status)
                ) {
                    mode = router.status!!
                    break
                }
                if (router.isGwRouter && firmwares != null) {
                    for (firmware in firmwares) {
                        if (router.sn == firmware.sn && "offline" == router.status) {
                            if ("M6" == model) {
                                if (upgradingHelper.isInProgress()) {
                                    mode = upgradingHelper.status
                                }
                                // This break ends only the firmware scan. Later nodes are still
                                // checked and can override the mode. Example: [offline gateway
                                // with a firmware entry, node "downloading"] on a non-M6 mesh
                                // gives "upgrading", then "downloading".
                                break
                            }
                            mode = "upgrading"
                            break
                        }
                    }
                }
            }
            // Written even when no node matched, so the helper falls back to "online" for any
            // non-empty list with no upgrade signs.
            upgradingHelper.status = mode
        }
    }

    /**
     * Node polling replaces mesh-info polling. Every queued message is cleared and a node poll is
     * queued: 5 s while an upgrade is in progress, 10 s otherwise. upgradeStatus defaults to null
     * and goes straight to updateProgress.
     */
    fun enterUpgradeMode(upgradeStatus: String? = null) {
        upgradeMode = true
        upgradingHelper.updateProgress(upgradeStatus)
        updateUpgradeState()
        var time = 10000
        if (upgradingHelper.isInProgress()) time = 5000
        handler!!.removeCallbacksAndMessages(null)
        handler!!.sendEmptyMessageDelayed(HomeHandler.MESSAGE_REFRESH_NODES, time.toLong())
    }

    fun exitUpgradeMode() {
        upgradeMode = false
        // updateUpgradeState sets upgradeMode from the helper again, so the flag stays true while
        // an upgrade is still in progress.
        updateUpgradeState()
    }

    /**
     * Picks one of three layouts. During an upgrade, only the update notice shows. With no mesh,
     * all mesh views and the bottom bar are hidden. Otherwise the mesh views and bottom bar show,
     * and the add button is hidden while the dropdown is open. The HomeActivity casts throw when
     * the fragment is detached or hosted by another activity.
     */
    private fun updateUpgradeState() {
        if (upgradingHelper.isInProgress()) {
            upgradeMode = true
            updateNoticeLayout.visibility = View.VISIBLE
            meshInfoLayout.visibility = View.GONE
            meshOverviewLayout.visibility = View.GONE
            (activity as HomeActivity).setBottomBarVisible(false)
            addNodeButton.visibility = View.INVISIBLE
        } else {
            upgradeMode = false
            updateNoticeLayout.visibility = View.GONE
            // The helper is reset each time no upgrade is in progress.
            upgradingHelper.reset()
            if (StringUtils.isEmpty(
                    currentMeshId
                )
            ) {
                addNodeButton.visibility = View.INVISIBLE
                meshInfoLayout.visibility = View.GONE
                meshOverviewLayout.visibility = View.GONE
                (activity as HomeActivity).setBottomBarVisible(false)
                return
            }
            meshInfoLayout.visibility = View.VISIBLE
            meshOverviewLayout.visibility = View.VISIBLE
            if (meshPopup?.isShowing == true) {
                addNodeButton.visibility = View.INVISIBLE
            } else {
                addNodeButton.visibility = View.VISIBLE
            }
            (activity as HomeActivity).setBottomBarVisible(true)
        }
        // Not reached in the no-mesh branch, which returns first and leaves the reload panel as it
        // was.
        reloadLayout!!.visibility = View.GONE
    }

    @SuppressLint("InflateParams")
    private fun toggleMeshDropdown() {
        if (activity == null) {
            return
        }
        // The popup is built on first use; after that, each call opens or closes it.
        if (meshPopup == null) {
            val inflate: View = activity!!.layoutInflater.inflate(R.layout.dalratra_ab_mesh_dropdown, null)
            inflate.measure(0, 0)
            meshListView = inflate.findViewById(R.id.list_mesh)
            meshAdapter = MeshDropdownAdapter(activity!!, meshBriefList, currentMeshId, meshListView!!)
            val i: Int
            if (meshAdapter!!.count > 0) {
                val itemView: View = meshAdapter!!.getView(0, null, meshListView!!)!!
                itemView.measure(0, 0)
                val count: Int = meshAdapter!!.count
                // The list height is estimated as the first row's measured height times the row
                // count, plus the divider height times the row count. Example: 3 rows of 120 px
                // with 2 px dividers → 366 px.
                i = itemView.measuredHeight * count + meshListView!!.dividerHeight * count
            } else {
                i = 0
            }
            val displaySize = getDisplaySize(false)
            meshPopup = PopupWindow(inflate, -1, -1, true)
            meshPopup!!.setBackgroundDrawable(
                ContextCompat.getDrawable(
                    activity!!,
                    R.drawable.drawable_pop_up_outside
                )
            )
            meshPopup!!.isOutsideTouchable = true
            inflate.findViewById<View>(R.id.layout_outer)
                .setOnClickListener { onDropdownOutsideClick(it) }
            val layoutParams = LinearLayout.LayoutParams(-1, -2)
            // When the estimate is taller than the window, the list gets a bottom margin of
            // margin_sixty; otherwise it gets none.
            val bottomMargin: Int = if (i <= displaySize) {
                0
            } else {
                activity!!.resources.getDimensionPixelOffset(R.dimen.margin_sixty)
            }
            layoutParams.setMargins(0, 0, 0, bottomMargin)
            meshListView?.layoutParams = layoutParams
            meshPopup?.setOnDismissListener { onDropdownDismissed() }
        }
        // The first tap builds the popup and goes on to show it.
        if (meshPopup?.isShowing != false) {
            meshPopup?.dismiss()
            avatarView.visibility = View.VISIBLE
            addNodeButton.visibility = if (upgradingHelper.isInProgress() || StringUtils.isEmpty(
                    currentMeshId
                )
            ) View.INVISIBLE else View.VISIBLE
        } else {
            avatarView.visibility = View.INVISIBLE
            addNodeButton.visibility = View.INVISIBLE
            // The adapter and item listener are set again on every open.
            meshListView!!.adapter = meshAdapter
            meshListView!!.onItemClickListener = this
            val sdkInt: Int = Build.VERSION.SDK_INT
            // From API 24 the popup is placed at a screen position just under the action bar. From
            // 25 its height is also set: on 30+ the window height minus that top, on 25–29 the
            // window height minus only the bar height. Example: window 2000 px, bar at screen y 80
            // and 150 px tall → top 230; height 1770 on API 30, 1850 on API 28. Below 24 it drops
            // down from the bar.
            if (sdkInt >= 24) {
                val iArr = IntArray(2)
                actionBarLayout.getLocationOnScreen(iArr)
                val top: Int = iArr[1] + actionBarLayout.height
                if (sdkInt >= 25) {
                    val displaySize2 = getDisplaySize(false)
                    if (sdkInt >= 30) {
                        meshPopup?.height = displaySize2 - top
                    } else {
                        meshPopup?.height = displaySize2 - actionBarLayout.height
                    }
                }
                meshPopup?.showAtLocation(actionBarLayout, 0, 0, top)
            } else {
                meshPopup?.showAsDropDown(actionBarLayout)
            }
            val fragmentActivity = activity
            if (fragmentActivity != null) {
                spinnerIcon.startAnimation(AnimationUtils.loadAnimation(fragmentActivity, R.anim.rotate_0_180))
                actionBarLayout.setBackgroundColor(ContextCompat.getColor(fragmentActivity, R.color.bg_setting_item))
            }
        }
    }

    /**
     * width selects width (true) or height (false). On API 30+ it is the current window bounds,
     * and 0 when there is no activity.
     */
    private fun getDisplaySize(width: Boolean): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val rect: Rect = activity?.windowManager?.currentWindowMetrics?.bounds
                ?: return 0
            return if (width) rect.right - rect.left else rect.bottom - rect.top
        }
        val displayMetrics = DisplayMetrics()
        // Before API 30 the default display metrics are used, and activity!! requires an attached
        // fragment.
        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        return if (width) displayMetrics.widthPixels else displayMetrics.heightPixels
    }

    private fun updateMeshAdapter() {
        // Does nothing until the dropdown has been built once.
        if (meshAdapter != null) {
            meshAdapter!!.updateMeshes(meshBriefList, currentMeshId)
        }
    }

    private fun updateSpeedText() {
        if (activity == null) {
            return
        }
        var down = 0L
        var up = 0L
        val stats: MeshInfoWanStats? = wanStats
        // Missing stats, or a missing real-time sample, show 0 for both directions.
        if (stats?.allSpeedResponse != null && stats.allSpeedResponse!!.realTime != null) {
            val realTime: Speed = stats.allSpeedResponse!!.realTime!!
            down = realTime.down
            up = realTime.up
        }
        setTextViewText(down, downText, downUnitText)
        setTextViewText(up, upText, upUnitText)
    }

    private fun fetchMeshBriefList() {
        // Only one mesh-list request runs at a time. Queued polls stop first, so no mesh-info or
        // node request fires while the list reloads. A success goes on to checkMeshListState.
        if (activity != null && meshBriefRequest == null) {
            if (active) {
                (activity as BaseActivity).showLoadingPopup(actionBarLayout)
            }
            stopHandlerMessages()
            meshBriefRequest = Server.getInstance().meshGet(null, object :
                DefaultAuthVolleyListener<RouterMeshBriefInfoResponse>(
                    activity,
                    upgradingHelper.isInProgress()
                ) {
                override fun onSuccess(response: RouterMeshBriefInfoResponse) {
                    meshBriefList = response.meshBriefInfoResponseList
                    checkMeshListState()
                }

                override fun cleanup() {
                    super.cleanup()
                    meshBriefRequest = null
                }

                // On failure the page is marked empty and the reload panel shows if no mesh is
                // selected. The listed codes go to onDeviceNotBinded,
                // onApplicationLatestVersionRequest or onFirmwareLatestVersionRequest. Other
                // errors show a banner only when a mesh is already selected, and in that case mesh
                // info is retried after 10 s.
                override fun onFailure(errorPrompt: ErrorPrompt) {
                    meshEmpty = true
                    updateEmptyState(false)
                    val fragmentActivity = this@RouterHomeFragment.activity
                    if (fragmentActivity != null && fragmentActivity is BaseActivity) {
                        (fragmentActivity as BaseActivity).dismissPopup()
                    }
                    val errorCode: Int? = errorPrompt.errorCode
                    if (errorCode != null) {
                        if (errorCode == 300501) {
                            onDeviceNotBinded()
                        } else if (errorCode == 300602) {
                            onApplicationLatestVersionRequest()
                        } else if (errorCode == 300603 || errorCode == 100299) {
                            onFirmwareLatestVersionRequest()
                        } else if (!StringUtils.isEmpty(currentMeshId)) {
                            showErrorPrompt(errorPrompt.messageId)
                        }
                    } else if (!StringUtils.isEmpty(currentMeshId)) {
                        showErrorPrompt(errorPrompt.messageId)
                    }
                    if (this@RouterHomeFragment.activity != null && !StringUtils.isEmpty(currentMeshId)) {
                        scheduleMeshInfoRefresh()
                    }
                }
            }) as BaseRequest<*>
        }
    }

    internal fun requestMeshInfo(refresh: Boolean) {
        // Returns without a request while one is in flight, when there is no activity, or when no
        // mesh is selected.
        if (meshInfoRequest == null && activity != null) {
            if (currentMeshId == null) {
                return
            }
            if (refresh && active && activity != null && activity is BaseActivity) {
                (activity as? BaseActivity)?.showLoadingPopup(actionBarLayout)
            }
            meshInfoRequest = Server.getInstance().meshInfoGet(currentMeshId, object :
                DefaultAuthVolleyListener<RouterMeshInfoResponse>(activity, upgradingHelper.isInProgress()) {
                override fun onSuccess(response: RouterMeshInfoResponse) {
                    // The first success clears active, so later polls and meta lookups skip the
                    // loading popup and the firmware check.
                    active = false
                    meshInfo = response.meshInfoResponse
                    routerList.clear()
                    routerList.addAll(meshInfo!!.nodesList!!)
                    upgradingHelper.setNodes(routerList)
                    if (meshInfo != null) {
                        val fragmentActivity = this@RouterHomeFragment.activity
                        if (fragmentActivity != null) {
                            if (meshInfo!!.timezone != null) {
                                UtilsManager.getInstance(fragmentActivity)
                                    .setTimeZone(GsonUtils.INSTANCE.gson().toJson(meshInfo!!.timezone))
                            }
                            // The work mode is stored and broadcast; openDeviceList and
                            // updateHeaderCounts read it back from UtilsManager.
                            if (meshInfo!!.workMode != null) {
                                UtilsManager.getInstance(fragmentActivity).setWorkMode(meshInfo!!.workMode ?: "")
                                NetworkUtils2.sendWorkModeChange(meshInfo!!.workMode, fragmentActivity)
                            }
                            if (meshInfo!!.gateway != null && meshInfo!!.gateway!!.version != null) {
                                UtilsManager.getInstance(fragmentActivity)
                                    .setGatewayVersion(meshInfo!!.gateway!!.version!!.curVersion)
                            }
                            // This must run before PrefsStore.put below. updateNewNodeAnim
                            // compares against the cached mesh info, and overwriting the cache
                            // first would make both sides equal.
                            updateNewNodeAnim(response.meshInfoResponse)
                            PrefsStore.INSTANCE.put(
                                "mesh info",
                                GsonUtils.INSTANCE.gson().toJson(meshInfo, MeshInfoResponse::class.java)
                            )
                        }
                        wanStats = meshInfo!!.meshInfoWanStats
                    }
                    topPromptLayout.visibility = View.GONE
                    // The status is read before refreshMeshViews, which may rewrite it through
                    // updateUpgradeStatus, so onMeshStatusChanged receives the previous value.
                    val status: String = upgradingHelper.status
                    refreshMeshViews(true)
                    upgradingHelper.onMeshStatusChanged(status)
                    // The success banner appears only for loads made with refresh, never for the
                    // handler's polls.
                    if (refresh) {
                        showSuccessPrompt()
                    }
                }

                override fun cleanup() {
                    super.cleanup()
                    meshEmpty = true
                    meshInfoRequest = null
                    // This cleanup reschedules the mesh-info poll after every request, so mesh
                    // info is fetched every 10 s until cancelRequests or stopHandlerMessages runs.
                    // Scheduling it also clears any pending node poll (MESSAGE_REFRESH_NODES).
                    val fragmentActivity = this@RouterHomeFragment.activity
                    if (fragmentActivity != null && fragmentActivity is BaseActivity) {
                        (fragmentActivity as? BaseActivity)?.dismissPopup()
                    }
                    scheduleMeshInfoRefresh()
                }

                override fun onFailure(errorPrompt: ErrorPrompt) {
                    val fragmentActivity = this@RouterHomeFragment.activity
                    if (fragmentActivity != null && fragmentActivity is BaseActivity) {
                        (fragmentActivity as BaseActivity).dismissPopup()
                    }
                    handleErrorPrompt(errorPrompt)
                    // A failure still redraws the views with loaded false, so the header labels
                    // lose their counts.
                    refreshMeshViews(false)
                }
            }) as BaseRequest<*>
        }
    }

    private fun requestMeshNodes(refresh: Boolean) {
        // Same single-request guard as the mesh-info call. The loading popup shows only with
        // refresh and active, and handler polls pass false.
        if (activity != null && nodesRequest == null) {
            if (refresh && active && activity != null && activity is BaseActivity) {
                (activity as BaseActivity).showLoadingPopup(actionBarLayout)
            }
            nodesRequest = Server.getInstance().meshNodeGet(true, currentMeshId,
                listener = object : DefaultAuthVolleyListener<NodesResponse>(activity, upgradingHelper.isInProgress()) {
                    override fun onSuccess(response: NodesResponse) {
                        // Read before handleRouterList, which may change it, so
                        // onMeshStatusChanged sees the change.
                        val status: String = upgradingHelper.status
                        handleRouterList(response.nodesList)
                        routerList.clear()
                        routerList.addAll(response.nodesList!!)
                        upgradingHelper.setNodes(routerList)
                        upgradingHelper.onMeshStatusChanged(status)
                        topPromptLayout.visibility = View.GONE
                    }

                    override fun cleanup() {
                        nodesRequest = null
                        val fragmentActivity = this@RouterHomeFragment.activity
                        if (fragmentActivity != null) {
                            if (refresh && fragmentActivity is BaseActivity) {
                                (fragmentActivity as? BaseActivity)?.dismissPopup()
                            }
                            // Each node request queues the next one on success or failure: 5 s
                            // while an upgrade is in progress, 10 s otherwise. Clearing every
                            // message first also drops a queued mesh-info retry, so only one
                            // polling loop runs.
                            var time = 10000
                            if (upgradingHelper.isInProgress()) time = 5000
                            handler!!.removeCallbacksAndMessages(null)
                            handler!!.sendEmptyMessageDelayed(HomeHandler.MESSAGE_REFRESH_NODES, time.toLong())
                        }
                    }

                    override fun onFailure(errorPrompt: ErrorPrompt) {
                        handleErrorPrompt(errorPrompt)
                    }
                }) as BaseRequest<*>
        }
    }

    private fun refreshMeshViews(loaded: Boolean) {
        if (activity == null) {
            return
        }
        // Upgrade status is recomputed from loaded data only while in upgrade mode. The header
        // counts, layout and speeds are then redrawn in that order.
        if (upgradeMode && loaded && meshInfo != null && meshInfo?.nodesList != null) {
            updateUpgradeStatus(meshInfo?.nodesList)
        }
        updateHeaderCounts(loaded)
        updateUpgradeState()
        updateSpeedText()
    }

    private fun updateHeaderCounts(loaded: Boolean) {
        if (wifiPointsText != null) {
            var string: String? = null
            // With 3 nodes, the label is the trans0390 text followed by " (3)". Without loaded
            // data, only the bare label is shown. The device label below works the same way with
            // deviceCount.
            if (loaded && meshInfo?.nodesList != null) {
                val sb = StringBuilder()
                sb.append(getText(R.string.trans0390))
                sb.append(" (")
                sb.append(meshInfo?.nodesList?.size ?: 0)
                sb.append(')')
                string = sb.toString()
            }
            if (string == null) {
                string = getText(R.string.trans0390).toString()
            }
            wifiPointsText?.text = string
        }
        if (deviceText != null) {
            var string2: String? = null
            if (loaded && meshInfo?.deviceCount != null) {
                val sb2 = StringBuilder()
                sb2.append(getText(R.string.trans0235))
                sb2.append(" (")
                sb2.append(meshInfo?.deviceCount ?: 0)
                sb2.append(')')
                string2 = sb2.toString()
            }
            if (string2 == null) {
                string2 = getText(R.string.trans0235).toString()
            }
            deviceText?.text = string2
        }
        // The link-state update needs mesh info and is skipped without it.
        if (meshInfo != null) {
            // Without an activity, the work mode counts as "router", so the devices entry stays
            // enabled.
            val workMode: String? = if (activity != null) {
                UtilsManager.getInstance(activity).getWorkMode()
            } else {
                "router"
            }

            deviceText!!.isEnabled = !"bridge".equals(workMode, ignoreCase = true)
            // TopologyBuilder needs a TopologyViewController. Only getLinkToGateway is read
            // here, so the callbacks below are empty.
            val topologyBuilder = TopologyBuilder(this)
            topologyBuilder.applyRouters(meshInfo!!.nodesList!!)
            // getLinkToGateway must not return null here, or the !! throws.
            val links: IntArray = topologyBuilder.getLinkToGateway()!!
            // no node has a link to the gateway
            var noneLinked = true
            for (link in links) {
                if (link != Int.MIN_VALUE) {
                    noneLinked = false
                    break
                }
            }
            // allLinked turns false at the first negative entry. Example: [0, 2, Int.MIN_VALUE] →
            // noneLinked false and allLinked false, so the corner mark shows. An empty array
            // leaves both flags true, which shows the tips dialog.
            var allLinked = true
            for (link in links) {
                if (link < 0) {
                    allLinked = false
                    break
                }
            }
            // With no linked node, all three entries are deselected and marked, the dividers are
            // disabled and the tips dialog is shown.
            if (noneLinked) {
                internetIcon!!.isSelected = false
                internetText!!.isActivated = true
                wifiPointsIcon!!.isSelected = false
                wifiPointsCornerMark!!.visibility = View.GONE
                wifiPointsText!!.isActivated = true
                devicesIcon!!.isSelected = false
                deviceText!!.isActivated = true
                if (activity != null) {
                    internetDivider!!.isEnabled = false
                    wifiPointsDivider!!.isEnabled = false
                }
                showTipsDialog()
            } else {
                // With at least one linked node, the dialog closes and the icons are restored. The
                // devices icon is selected unless in bridge mode, and the corner mark shows only
                // when some entry is negative.
                tipDialog?.dismiss()
                internetIcon!!.isSelected = true
                internetText!!.isActivated = false
                wifiPointsIcon!!.isSelected = true
                wifiPointsText!!.isActivated = false
                if (activity != null) {
                    internetDivider!!.isEnabled = true
                    wifiPointsDivider!!.isEnabled = true
                }
                devicesIcon!!.isSelected = !"bridge".equals(workMode, ignoreCase = true)
                deviceText!!.isActivated = false

                wifiPointsCornerMark!!.visibility = if (allLinked) View.GONE else View.VISIBLE
            }
        }
    }

    private fun updateEmptyState(loaded: Boolean) {
        if (activity != null && activity is HomeActivity) {
            // loaded is true when a mesh list was loaded. The reload panel appears only on failure
            // with no mesh selected, and it hides every mesh view.
            if (loaded || !StringUtils.isEmpty(currentMeshId)) {
                reloadLayout?.visibility = View.GONE
            } else {
                reloadLayout?.visibility = View.VISIBLE
                // The spinner switches to its loading form: it is not clickable and the current
                // mesh name is hidden.
                updateMeshSpinner(null, true)
                meshInfoLayout.visibility = View.GONE
                meshOverviewLayout.visibility = View.GONE
                (activity as HomeActivity).setBottomBarVisible(false)
                updateNoticeLayout.visibility = View.GONE
                addNodeButton.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * The defaults give a clickable spinner; a null name shows empty text.
     */
    private fun updateMeshSpinner(meshName: String? = null, loading: Boolean = false) {
        if (loading) {
            topMeshListView.isClickable = false
            currentMeshLayout.visibility = View.GONE
        } else {
            topMeshListView.isClickable = true
            currentMeshLayout.visibility = View.VISIBLE
            topMeshListText.text = meshName ?: ""
        }
    }

    private fun showWifiSettingsDialog() {
        if (activity == null) {
            return
        }
        // Shown when the web-entrance probe fails. The positive button opens the system Wi-Fi
        // settings screen for a result, and the negative button just closes the dialog.
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(R.string.trans0212)
        builder.setMessage(getString(R.string.trans0039))
        builder.setNegativeButton(R.string.trans0025) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        builder.setPositiveButton(R.string.trans0134) { _, _ ->
            startActivityForResult(Intent("android.settings.WIFI_SETTINGS"), 5)
        }
        val create: AlertDialog = builder.create()
        val window: Window? = create.window
        window?.setWindowAnimations(R.style.dialogWindowAnim)
        create.show()
        NetworkUtils2.styleDialogButtons(create, activity, -1)
    }

    private fun showTipsDialog() {
        // One dialog is reused, and nothing happens while it is showing. It cannot be cancelled by
        // back or outside taps; in this class only updateHeaderCounts dismisses it. Without window
        // focus it is not shown, and the next header update tries again.
        if (tipDialog?.isShowing == true) {
            return
        }
        if (tipDialog == null) {
            val arrayList: ArrayList<String> = ArrayList()
            arrayList.add(getString(R.string.trans0841))
            arrayList.add(getString(R.string.trans0842))
            arrayList.add(getString(R.string.trans0843))
            arrayList.add(getString(R.string.trans0844))
            arrayList.add(getString(R.string.trans0845))
            arrayList.add(getString(R.string.trans0846))
            arrayList.add(getString(R.string.trans0847))
            arrayList.add(getString(R.string.trans0848))
            arrayList.add(getString(R.string.trans0849))
            val fragmentActivity = activity
            if (fragmentActivity != null) {
                tipDialog = TipsListDialog(fragmentActivity, getString(R.string.trans0840), arrayList)
                tipDialog?.setCanceledOnTouchOutside(false)
                tipDialog?.setCancelable(false)
            }
        }
        if (activity?.hasWindowFocus() == true) {
            tipDialog?.show()
        }
    }

    private fun showSuccessPrompt() {
        // The banner uses the success background and the ic_right icon. It stays until a later
        // mesh-info or node success, or a connectivity broadcast while connected, hides the top
        // prompt.
        topPromptLayout.visibility = View.VISIBLE
        if (activity != null) {
            topPromptLayout.setBackgroundColor(
                ContextCompat.getColor(
                    activity!!,
                    R.color.bg_top_success_hint
                )
            )
        }
        topPromptText.text = getText(R.string.trans0393)
        topPromptText.compoundDrawablePadding =
            resources.getDimensionPixelOffset(R.dimen.margin_sixteen)
        if (activity != null) {
            val drawable: Drawable? = ContextCompat.getDrawable(activity!!, R.drawable.ic_right)
            topPromptText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        }
    }

    private fun updateNewNodeAnim(meshInfoResponse: MeshInfoResponse?) {
        // The "mesh info" cache holds the previous response, which requestMeshInfo writes just
        // after this call. The animation runs only when the mesh id matches and the node count
        // grew: cached 2 nodes and new 3 → on; the same count or another mesh → off. Null lists
        // count as 0. With no cache, or null input, the animation is left as it was.
        val cached: String? = PrefsStore.INSTANCE.getString("mesh info")
        if (!TextUtils.isEmpty(cached) && meshInfoResponse != null) {
            val cachedMeshInfo: MeshInfoResponse? = if (cached == null) {
                null
            } else {
                GsonUtils.INSTANCE.gson().fromJson<MeshInfoResponse>(cached, object : TypeToken<MeshInfoResponse>() {}.type)
            }
            var grown = false
            if (meshInfoResponse.meshId == cachedMeshInfo?.meshId) {
                if ((meshInfoResponse.nodesList?.size ?: 0) > (cachedMeshInfo?.nodesList?.size
                        ?: 0)
                ) grown = true
            }
            ViewUtils.toggleAnimation(newNodeAnimImage, grown)
        }
    }

    private fun showErrorPrompt(messageId: Int) {
        // Does nothing without an activity or when the string is empty; otherwise it shows the
        // banner with the warning background and icon.
        if (activity != null && !TextUtils.isEmpty(activity?.getString(messageId))) {
            topPromptLayout.visibility = View.VISIBLE
            if (activity != null) {
                topPromptLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        activity!!,
                        R.color.bg_top_error_hint
                    )
                )
            }
            topPromptText.text = getText(messageId)
            topPromptText.compoundDrawablePadding =
                resources.getDimensionPixelOffset(R.dimen.margin_sixteen)
            if (activity != null) {
                topPromptText.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(
                        activity!!,
                        R.drawable.ic_warning
                    ), null, null, null
                )
            }
        }
    }

    fun hasMesh(): Boolean {
        return !meshEmpty
    }

    override fun onClick(view: View) {
        // Unknown view ids only log a warning.
        when (view.id) {
            R.id.image_add_node -> openAddTypeSelect()
            R.id.image_avatar -> if (activity != null && activity is HomeActivity) {
                (activity as HomeActivity).openDrawer()
            }
            R.id.image_devices -> openDeviceList(view)
            R.id.image_internet -> openInternetDetail(view)
            R.id.image_wifi_points -> openMeshDetail(view)
            R.id.layout_mesh_list -> toggleMeshDropdown()
            R.id.text_reload -> retryLoad()
            R.id.text_web_entrance -> checkRouterInitial()
            else -> Log.w("DALRATRA_DEBUG", "RouterHomeFragmnet: Unknown click event from id=" + view.id)
        }
    }

    private fun retryLoad() {
        reloadLayout!!.visibility = View.GONE
        // Resets active and meshEmpty so the reload behaves like a first load, loading popup
        // included.
        active = true
        meshEmpty = false
        fetchMeshBriefList()
    }

    override fun showGatewayRouter(i: Int, gateWay: Router) {
    }

    override fun showChildRouters(gwAndNodesList: List<Router>) {
    }

    override fun showTopology(
        i: Int, snArray: ArrayList<String>, linkWithGateway: IntArray,
        routerInfoArray: ArrayList<Router>,
        linkRelations: Map<String, IntArray>
    ) {
    }

    /**
     * An inner class, so it can reach the banner views. Any of the three actions re-checks
     * connectivity. When connected, the whole top banner is hidden, including a success or error
     * banner shown for other reasons.
     */
    inner class WifiStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("android.net.wifi.WIFI_STATE_CHANGED" == intent.action ||
                "android.net.wifi.STATE_CHANGE" == intent.action ||
                "android.net.conn.CONNECTIVITY_CHANGE" == intent.action
            ) {
                if (NetworkUtils2.isNetworkConnected(context)) {
                    topPromptLayout.visibility = View.GONE
                } else {
                    showErrorPrompt(R.string.trans0049)
                }
            }
        }
    }

    internal fun fetchFirmwareList() {
        // At most one check runs at a time, and only with a selected mesh. Failures are ignored.
        if (firmwareRequest == null
            && activity != null && !StringUtils.isEmpty(currentMeshId)
        ) {
            firmwareRequest = Server.getInstance().meshFirmwareGet(currentMeshId,
                object : DefaultAuthVolleyListener<MeshFirmwareListResponse>(activity, upgradingHelper.isInProgress()) {
                    override fun onSuccess(response: MeshFirmwareListResponse) {
                        val firmwares: List<Firmware>? = response.firmwares
                        if (firmwares != null && !firmwares.isEmpty()) {
                            // The scan stops at the first entry that triggers the prompt, which
                            // then receives the whole list. Entries with no latest version are
                            // skipped. An entry with no current version prompts at once; otherwise
                            // the latest version must be higher than the current one. While an
                            // upgrade is in progress, nothing prompts.
                            for (firmware in firmwares) {
                                if (TextUtils.isEmpty(firmware.latestVersion)) {
                                    continue
                                }
                                if (TextUtils.isEmpty(firmware.version)) {
                                    if (!upgradingHelper.isInProgress()) {
                                        FirmwareUpgradePrompter.INSTANCE.checkFirmwareUpgradePrompt(
                                            this@RouterHomeFragment.activity,
                                            firmwares
                                        )
                                        return
                                    }
                                    continue
                                }
                                val currentVersion = Version(firmware.version!!)
                                // Version compares part by part as numbers: a latest "1.10.0" over
                                // a current "1.9.0" prompts, and equal versions are skipped.
                                if (!Version(firmware.latestVersion!!).isHigherThan(currentVersion)) {
                                    continue
                                }
                                if (upgradingHelper.isInProgress()) {
                                    continue
                                }
                                FirmwareUpgradePrompter.INSTANCE.checkFirmwareUpgradePrompt(
                                    this@RouterHomeFragment.activity,
                                    firmwares
                                )
                                return
                            }
                        }
                    }

                    override fun cleanup() {
                        super.cleanup()
                        firmwareRequest = null
                    }

                    override fun onFailure(errorPrompt: ErrorPrompt) {}
                })
        }
    }

    private fun openMeshDetail(view: View) {
        view.startAnimation(AnimationHelper.INSTANCE.loadClickAnimation(activity, object : AnimationHelper.AnimationEndListener {
            override fun onFinished() {
                if (activity != null) {
                    val intent = Intent(activity, MeshDetailActivity::class.java)
                    // The whole mesh info goes as JSON under "extraWanStatus", the same key that
                    // InternetDetailActivity receives with only the WAN stats. It is left out when
                    // mesh info has not loaded.
                    if (meshInfo != null) {
                        intent.putExtra(
                            "extraWanStatus",
                            GsonUtils.INSTANCE.gson().toJson(meshInfo)
                        )
                    }
                    startActivity(intent)
                }
            }
        }))
    }

    private fun checkRouterInitial() {
        // Skipped while a probe is pending. Only success or failure matters here, not isInitial:
        // success opens the router web page, and failure closes the popup and offers the Wi-Fi
        // settings.
        if (activity == null || initialRequest != null) return

        (activity as BaseActivity).showLoadingPopup(webEntranceText)
        initialRequest = Server.getInstance().routerIsInitial(
            null,
            object : DefaultVolleyListener<RouterIsInitialResponse>(
                activity,
                upgradingHelper.isInProgress()
            ) {
                override fun cleanup() {
                    super.cleanup()
                    initialRequest = null
                }

                override fun onSuccess(response: RouterIsInitialResponse) {
                    (this@RouterHomeFragment.activity as? BaseActivity)?.dismissPopup()
                    openRouterWebPage()
                }

                override fun onFailure(errorPrompt: ErrorPrompt) {
                    if (this@RouterHomeFragment.activity != null) {
                        (this@RouterHomeFragment.activity as BaseActivity).dismissPopup()
                        showWifiSettingsDialog()
                    }
                }
            }
        ) as BaseRequest<*>
    }

    internal fun checkRouterInitialState(refresh: Boolean) {
        // Any pending probe is cancelled and replaced. Success turns local access on, unless the
        // router reports that it is initial; then local access goes off and InitialActivity opens.
        // Failure turns local access off.
        if (initialRequest != null) {
            initialRequest!!.cancel()
        }
        initialRequest =
            Server.getInstance().routerIsInitial(
                null,
                object : DefaultVolleyListener<RouterIsInitialResponse>(activity, upgradingHelper.isInProgress()) {
                    override fun cleanup() {
                        super.cleanup()
                        initialRequest = null
                        // With a mesh selected, cleanup loads mesh info and firmware through
                        // whichever access mode was set. Without one, it marks the page empty and
                        // closes the popup.
                        if (this@RouterHomeFragment.activity != null && !StringUtils.isEmpty(currentMeshId)) {
                            requestMeshInfo(refresh)
                            if (active) {
                                fetchFirmwareList()
                            }
                        } else {
                            meshEmpty = true
                            (this@RouterHomeFragment.activity as? BaseActivity)?.dismissPopup()
                        }
                    }

                    override fun onSuccess(response: RouterIsInitialResponse) {
                        if (response.isInitial && this@RouterHomeFragment.activity != null) {
                            LocalAccessManager.setLocalAccess(false)
                            openInitialActivity()
                        } else {
                            LocalAccessManager.setLocalAccess(true)
                        }
                    }

                    override fun onFailure(errorPrompt: ErrorPrompt) {
                        LocalAccessManager.setLocalAccess(false)
                    }
                }) as BaseRequest<*>
    }

    private fun openRouterWebPage() {
        if (activity != null) {
            // Opens the ServerUrls base URL through NetworkUtils2.openUrl, and only with an
            // activity.
            NetworkUtils2.openUrl(activity, ServerUrls.INSTANCE.getBaseUrl())
        }
    }

    private fun openAddTypeSelect() {
        if (activity == null) {
            return
        }
        val intent = Intent(activity, AddTypeSelectActivity::class.java)
        // Assigning the flags replaces any others on the intent.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    private fun openInternetDetail(view: View) {
        view.startAnimation(AnimationHelper.INSTANCE.loadClickAnimation(activity, object : AnimationHelper.AnimationEndListener {
            override fun onFinished() {
                if (activity != null) {
                    val intent = Intent(activity, InternetDetailActivity::class.java)
                    // InternetDetailActivity gets the WAN stats as JSON when they are present.
                    if (wanStats != null) {
                        intent.putExtra(
                            "extraWanStatus",
                            GsonUtils.INSTANCE.gson().toJson(wanStats)
                        )
                    }
                    startActivity(intent)
                }
            }
        }))
    }

    private fun setTextViewText(j: Long, textView: TextView?, textView2: TextView?) {
        // formatBandwidth(value, 2) splits the raw value into a number and a unit. The number goes
        // to the first view as formatted text, which needs an activity, and the unit goes to the
        // second view.
        val speed: NumberUnit = NetworkUtils2.formatBandwidth(j.toDouble(), 2)
        val fragmentActivity = activity
        if (fragmentActivity != null && textView != null) {
            textView.text = NetworkUtils2.formatSpannedNumber(fragmentActivity, speed.number)
        }
        if (textView2 != null) {
            textView2.text = speed.unit
        }
    }
}
