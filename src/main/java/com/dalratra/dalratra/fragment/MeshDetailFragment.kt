/*
 * Shows a mesh network's gateway and nodes, either as a plain list or as a topology drawing, and
 * lets the user turn the mesh's 2.4G band on or off. On resume, loadMeshBand fetches band support,
 * and when that request ends its cleanup calls loadNodes. The cleanup of loadNodes then posts
 * MSG_LOAD_NODES to MeshDetailHandler, so the node list is fetched again every RELOAD_INTERVAL
 * until onStop removes the message and drops the handler. Fetched routers go to TopologyBuilder,
 * which calls back into the show methods through TopologyViewController. A node tap opens a detail
 * activity, and its result renames or removes that router in the builder.
 */
package com.dalratra.dalratra.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.android.volley.Request

import com.laki.wifi.R
import com.dalratra.dalratra.activity.GwRouterDetailActivity
import com.dalratra.dalratra.activity.NodeRouterDetailActivity
import com.dalratra.dalratra.activity.RebootCountDownPopupActivity
import com.dalratra.dalratra.activity.BaseActivity
import com.dalratra.dalratra.adapter.MeshNodeListAdapter
import com.dalratra.dalratra.animation.AnimationHelper
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.response.MeshInfoResponse
import com.dalratra.dalratra.model.response.NodesResponse
import com.dalratra.dalratra.model.response.Router
import com.dalratra.dalratra.net.BaseRequest
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.MeshBandResponse
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.FirmwareUpgradePrompter
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.topology.TopologyBuilder
import com.dalratra.dalratra.topology.TopologyViewController
import com.dalratra.dalratra.util.FadeUtils
import com.dalratra.dalratra.util.NetworkUtils2
import com.dalratra.dalratra.util.ViewUtils
import com.dalratra.dalratra.view.CenterPopupDialog
import com.dalratra.dalratra.view.SlideSwitch
import com.dalratra.dalratra.view.DalratraMeshLinkLineView
import com.dalratra.dalratra.view.DalratraMeshNodeView

import org.apache.commons.lang3.StringUtils

import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own click listener, topology view and band switch listener. The instance that
 * newInstance returns is cached in currentInstance until onDestroyView.
 */
class MeshDetailFragment : PageFragment(), View.OnClickListener, TopologyViewController, SlideSwitch.SlideListener {
    private lateinit var mMeshBandSwitch: SlideSwitch
    private lateinit var mErrorHintLayout: View
    private lateinit var mMeshDetailView: View
    private lateinit var mMeshNodeListView: ListView
    private lateinit var mTopoMeshView: View
    private var mLinkLineView: DalratraMeshLinkLineView? = null
    private var mNodeView: DalratraMeshNodeView? = null
    private lateinit var mErrorHintTextView: TextView
    lateinit var mReloadLayout: View
    private var mTopologyBuilder: TopologyBuilder? = null
    private var mHandler: Handler? = null
    /**
     * While true, the cleanup in loadNodes does not schedule the next poll, and
     * setContentVisibility(false) shows the reload layout. A successful node fetch clears it.
     */
    private var mManualReloadPending = false
    private var mGatewayAdapter: MeshNodeListAdapter? = null
    private var mGatewayImage: ImageView? = null
    private var mGatewayAliasText: TextView? = null
    private var mDeviceCountText: TextView? = null
    /**
     * Non-null while a node fetch is in flight. loadNodes checks it so that a poll message and a
     * reload tap cannot start two fetches at once.
     */
    private var mNodesRequest: BaseRequest<*>? = null
    private lateinit var mLoadingView: ImageView
    /**
     * Holds the routers from the arguments or the last fetch. It becomes null when the argument
     * JSON has no node list, and loadNodes then creates a new list.
     */
    private var mRouterList: MutableList<Router>? = ArrayList()
    private var mMeshBandRequest: Request<*>? = null
    private var mMeshBandUpdateRequest: Request<*>? = null
    private var mGatewayNodeView: View? = null
    /**
     * Holds the last band state the server confirmed, set by the band fetch and after a successful
     * update. The open and close guards and restoreSwitchState compare the switch against it.
     */
    private var mMeshBandState = false
    /**
     * Fetches whether the 2.4G band is on for the shown mesh and hides the switch behind the
     * loading view meanwhile. The null check on mMeshBandRequest keeps a repeated resume from
     * sending a duplicate request.
     */
    private fun loadMeshBand() {
        if (activity != null && mMeshBandRequest == null) {
            showLoading(true)
            val meshId = UtilsManager.getInstance(activity).getShownMeshId()
            mMeshBandRequest = Server.getInstance().meshBandGet(meshId, object : DefaultAuthVolleyListener<MeshBandResponse>(activity) {
                        override fun onSuccess(response: MeshBandResponse) {
                            val meshBands = response.meshBandsSupported
                            // A missing band block counts as off, so the switch shows off when
                            // meshBandsSupported is null.
                            val is2GBandOn = meshBands != null && meshBands.is2GSupported
                            mMeshBandSwitch!!.state = is2GBandOn
                            mMeshBandState = is2GBandOn
                        }

                        override fun cleanup() {
                            super.cleanup()
                            mMeshBandRequest = null
                            showLoading(false)
                            // Node loading is chained here, after the band request ends, so the
                            // two requests run one after the other rather than in parallel.
                            loadNodes()
                        }
                    })
        }
    }

    private fun loadNodes() {
        val meshId = UtilsManager.getInstance(activity).getShownMeshId()
        // A blank mesh id sends no request. No listener is created, so no cleanup schedules a
        // poll, and polling stops until the next resume.
        if (activity != null && mNodesRequest == null && !meshId.isBlank()) {
            mNodesRequest = Server.getInstance().meshNodeGet(false, meshId, listener = object : DefaultAuthVolleyListener<NodesResponse>(activity) {
                        override fun onSuccess(response: NodesResponse) {
                            mManualReloadPending = false
                            setContentVisibility(true)
                            // The list is refilled in place. A null or empty nodesList leaves it
                            // empty, and the builder then receives an empty list.
                            if (mRouterList != null) {
                                mRouterList!!.clear()
                            } else {
                                mRouterList = ArrayList()
                            }
                            val nodes = response.nodesList
                            if (nodes!= null && !nodes.isEmpty()) {
                                mRouterList!!.addAll(nodes)
                            }
                            val nodeAdapter = mTopologyBuilder
                            val list = mRouterList
                            if (list != null && nodeAdapter != null) {
                                nodeAdapter.onRoutersChanged(list)
                            }
                        }

                        override fun onFailure(errorPrompt: ErrorPrompt) {
                            super.onFailure(errorPrompt)
                            // `mManualReloadPending` is set only by the reload tap. A failure
                            // during automatic polling therefore leaves the last detail view
                            // showing, and the reload layout appears only after a manual retry
                            // fails.
                            setContentVisibility(false)
                            handleError(errorPrompt)
                        }

                        override fun cleanup() {
                            mNodesRequest = null
                            // Poll the node list again unless the user is reloading manually
                            if (this@MeshDetailFragment.activity != null && !mManualReloadPending && mHandler != null) {
                                mHandler!!.sendEmptyMessageDelayed(MSG_LOAD_NODES, RELOAD_INTERVAL)
                            }
                        }
                    }) as BaseRequest<*>?
        }
    }

    /**
     * Builds the update body. For open = false and meshId "abc" it gives an object with mesh_id
     * "abc" and bands {"2.4G": false, "5G": true}. 5G is always sent as true; only 2.4G follows
     * the switch. A JSONException is only printed, and the object built up to that point is still
     * returned.
     */
    private fun buildBandParams(open: Boolean, meshId: String): String {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("mesh_id", meshId)
            val bands = JSONObject()
            bands.put("2.4G", open)
            bands.put("5G", true)
            jsonObject.put("bands", bands)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject.toString()
    }

    /**
     * Confirming sends the update. Cancelling slides the switch back to !open, the position it had
     * before the user moved it.
     */
    private fun showBandSwitchDialog(open: Boolean) {
        val activity = activity
        if (activity != null) {
            val centerPopupDialog = CenterPopupDialog(activity, null, R.drawable.img_warning, null, getString(R.string.trans0229), getString(R.string.trans0024),
                    getString(R.string.trans0025))
            centerPopupDialog.setPositiveClickListener {
                centerPopupDialog.dismiss()
                updateMeshBand(open)
            }
            centerPopupDialog.setNegativeClickListener {
                centerPopupDialog.dismiss()
                mMeshBandSwitch!!.state = !open
            }
            centerPopupDialog.show()
        }
    }

    /**
     * The detail screen opens from the animation's end listener, so the animation finishes before
     * the new activity starts.
     */
    private fun playClickAnimation(view: View) {
        view.startAnimation(AnimationHelper.INSTANCE.loadClickAnimation(activity, object : AnimationHelper.AnimationEndListener {
            override fun onFinished() {
                openRouterDetail(view)
            }
        }))
    }

    /**
     * Applies the detail screen's result to the router whose sn equals extraRouterId. When both
     * flags are true, the rename wins, because the loop breaks on updateAlias first and the branch
     * below checks it first.
     */
    private fun handleRouterResult(data: Intent) {
        val sn = data.getStringExtra("extraRouterId")
        val alias = data.getStringExtra("extraRouterAlias")
        val delete = data.getBooleanExtra("extraRouterDeleted", false)
        val updateAlias = data.getBooleanExtra("extraRouterUpdateAlias", false)
        val adapter = mTopologyBuilder
        // The !! needs mTopologyBuilder, which onCreateView creates.
        var routers = adapter!!.sortedRouters
        if (routers.size > 0) {
            val count = routers.size
            // Only a router that is to be deleted is remembered
            var routerToDelete: Router? = null
            var i = 0
            while (count > 0 && i < count) {
                // i is advanced before the comparison, so the matched router sits at index i - 1,
                // the index used for adapter.routers below.
                val router = routers[i++]
                if (router.sn != null && router.sn == sn) {
                    if (updateAlias) {
                        router.name = alias
                        adapter.routers[i - 1].name = alias
                        break
                    } else if (delete) {
                        routerToDelete = router
                        break
                    }
                }
            }
            // After a rename the topology is redrawn. More than five routers, such as six, gives
            // the large layout; five or fewer gives the small one.
            if (updateAlias) {
                if (adapter.sortedRouters.size > 5) {
                    adapter.showLargeTopology()
                } else {
                    adapter.showSmallTopology()
                }
            } else if (delete) {
                // The router is removed from the sorted list, and the rest is copied into a fresh
                // list for onRoutersChanged to rebuild from. If no sn matched, the unchanged list
                // is resubmitted.
                if (routerToDelete != null) {
                    adapter.sortedRouters.remove(routerToDelete)
                }
                val routerList: MutableList<Router> = ArrayList()
                routers = adapter.sortedRouters
                if (routers.size > 0) {
                    for (router in routers) {
                        routerList.add(router)
                    }
                }
                adapter.onRoutersChanged(routerList)
            }
        }
    }

    /**
     * There are three cases. With true, the error hint and reload layout are hidden and the detail
     * is shown. With false during a manual reload, only the reload layout shows. With false
     * otherwise, the reload layout is hidden, the detail stays visible and the error hint is left
     * to handleError.
     */
    private fun setContentVisibility(showDetail: Boolean) {
        val view: View
        if (showDetail) {
            mErrorHintLayout!!.visibility = View.GONE
            mReloadLayout!!.visibility = View.GONE
            view = mMeshDetailView!!
        } else if (mManualReloadPending) {
            mReloadLayout!!.visibility = View.VISIBLE
            mMeshDetailView!!.visibility = View.GONE
            return
        } else {
            mReloadLayout!!.visibility = View.GONE
            view = mMeshDetailView!!
        }
        view.visibility = View.VISIBLE
    }

    /**
     * The hint shows only when the message has a character other than a space. For a message of "
     * " the stripped text is empty, so the hint layout is hidden. Only spaces are stripped, not
     * tabs or line breaks.
     */
    private fun showErrorHint(messageId: Int) {
        if (activity == null) {
            return
        }
        if (!StringUtils.isEmpty(getText(messageId))) {
            val target = getText(messageId).toString()
            val regx = Regex(" ")
            if (!StringUtils.isEmpty(regx.replace(target, ""))) {
                mErrorHintTextView!!.text = getText(messageId)
                mErrorHintLayout!!.visibility = View.VISIBLE
                return
            }
        }
        mErrorHintLayout!!.visibility = View.GONE
    }

    /**
     * Three branches handle four error codes with a dialog or a firmware prompt and return without
     * touching the hint. Every other code puts its messageId into the error hint.
     */
    private fun handleError(errorPrompt: ErrorPrompt?) {
        if (errorPrompt != null && activity != null) {
            when (errorPrompt.errorCode) {
                300501 -> {
                    NetworkUtils2.showBlockingDialog(activity)
                    return
                }
                300602 -> {
                    if (activity != null) {
                        FirmwareUpgradePrompter.INSTANCE.checkUpdatePrompt(activity)
                    }
                    return
                }
                300603, 100299 -> {
                    if (activity != null) {
                        FirmwareUpgradePrompter.INSTANCE.checkFirmwareUpgradePrompt(activity, null)
                    }
                    return
                }
            }
            showErrorHint(errorPrompt.messageId)
        }
    }

    /**
     * The switch is made INVISIBLE rather than GONE, so it keeps its place in the layout while the
     * loading view spins.
     */
    private fun showLoading(loading: Boolean) {
        if (loading) {
            ViewUtils.setLoading(mLoadingView, true)
            mMeshBandSwitch.visibility = View.INVISIBLE
        } else {
            ViewUtils.setLoading(mLoadingView, false)
            mMeshBandSwitch.visibility = View.VISIBLE
        }
    }

    /**
     * Runs only when the builder's snList holds the tapped view's tag. The router whose sn equals
     * the tag, ignoring case, is passed on as JSON. Its linkToGateway entry is read at i - 1, its
     * index in sortedRouters. The gateway opens GwRouterDetailActivity and any other router opens
     * NodeRouterDetailActivity, both with request code 12.
     */
    private fun openRouterDetail(view: View) {
        if (view.tag != null) {
            val snToFind = view.tag as String
            val adapter = mTopologyBuilder
            if (adapter!!.snList.contains(snToFind)) {
                val routers = adapter.sortedRouters
                if (routers.size > 0) {
                    val count = routers.size
                    var i = 0
                    while (count > 0 && i < count) {
                        val router = routers[i++]
                        val sn = router.sn!!
                        if (snToFind.equals(sn, true)) {
                            val gson = GsonUtils.INSTANCE.gson()
                            val response = gson.toJson(router)
                            val intent = Intent(activity, if (router.isGwRouter) GwRouterDetailActivity::class.java else NodeRouterDetailActivity::class.java)
                            intent.putExtra("extraRouterResponse", response)
                            intent.putExtra("extraLinkWithGateway", adapter.linkToGateway!![i - 1])
                            activity!!.startActivityForResult(intent, 12)
                            break
                        }
                    }
                }
            }
        }
    }

    private fun initView(view: View) {
        mMeshBandSwitch = view.findViewById(R.id.image_mesh_band_switch)
        mErrorHintLayout = view.findViewById(R.id.layout_error_hint)
        mMeshDetailView = view.findViewById(R.id.layout_mesh_detail)
        mMeshNodeListView = view.findViewById(R.id.list_mesh_node)
        mTopoMeshView = view.findViewById(R.id.layout_mesh_topo)
        mLinkLineView = view.findViewById(R.id.line_view)
        mNodeView = view.findViewById(R.id.node_view)
        mErrorHintTextView = view.findViewById(R.id.text_error_hint)
        mReloadLayout = view.findViewById(R.id.layout_reload)
        mLoadingView = view.findViewById(R.id.my_loading)
        // Marking the reload as manual first means a failure shows the reload layout instead of
        // re-arming the poll.
        mReloadLayout.findViewById<View>(R.id.text_reload).setOnClickListener { v: View? ->
            mManualReloadPending = true
            loadNodes()
        }
        val args = arguments
        // The !! relies on arguments being set, which newInstance does even when meshInfoStr is
        // empty.
        val wanStatus = args!!.getString("extraWanStatus")
        if (wanStatus != null) {
            val gson = GsonUtils.INSTANCE.gson()
            val response = gson.fromJson(wanStatus, MeshInfoResponse::class.java)
            if (response != null) {
                val routers = response.nodesList
                // JSON without a node list leaves mRouterList null, so onCreateView skips the
                // first onRoutersChanged.
                mRouterList = routers?.toMutableList()
            }
        }
        if (mGatewayAdapter == null) {
            mGatewayAdapter = MeshNodeListAdapter(activity!!)
        }
        if (activity != null) {
            val inflater = LayoutInflater.from(activity)
            val gatewayNodeView = inflater.inflate(R.layout.dalratra_mesh_gateway_node, mMeshNodeListView, false)
            mGatewayImage = gatewayNodeView.findViewById(R.id.image_gateway)
            val deviceId = UtilsManager.getInstance(activity).getGatewayId()
            // Any gateway id other than "M6", null included, gets the m2 image.
            if ("M6" == deviceId) {
                mGatewayImage?.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.dalratra_mesh_gateway_m6_small))
            } else {
                mGatewayImage?.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.dalratra_mesh_gateway_m2_small))
            }
            mGatewayAliasText = gatewayNodeView.findViewById(R.id.text_gateway_alias)
            mDeviceCountText = gatewayNodeView.findViewById(R.id.text_device_count)
            // The gateway row becomes the list header before the adapter is assigned below. The
            // list stays hidden until showGatewayRouter shows it.
            mMeshNodeListView.addHeaderView(gatewayNodeView)
            mMeshNodeListView.visibility = View.GONE
            mGatewayNodeView = gatewayNodeView.findViewById(R.id.layout_mesh_gateway_node)
            mGatewayNodeView!!.setOnClickListener(this)
        }
        mMeshNodeListView.adapter = mGatewayAdapter
        mNodeView!!.setOnClickListener(this)
    }

    /**
     * A handler dropped by onStop is recreated here so polling can resume. Each resume starts the
     * band-then-nodes chain again.
     */
    override fun onFragmentResume() {
        super.onFragmentResume()
        if (mHandler == null) {
            mHandler = MeshDetailHandler(this)
        }
        loadMeshBand()
    }

    /**
     * Shows the drawn topology and hides the list. The node view and the link view receive the
     * same nodeList and linkWithGateway arrays.
     */
    override fun showTopology(updateTimes: Int, nodeList: ArrayList<String>, linkWithGateway: IntArray,
                              nodeAndGW: ArrayList<Router>, parentSnMap: Map<String, IntArray>) {
        mMeshNodeListView!!.visibility = View.GONE
        mMeshDetailView!!.visibility = View.VISIBLE
        // The first update fades the topology in over 2000 ms; later updates show it at once.
        if (updateTimes <= 1) {
            FadeUtils.INSTANCE.setVisibilityAnimated(mTopoMeshView, FadeUtils.VisibilityState.STATE_SHOW, 2000)
        } else {
            mTopoMeshView!!.visibility = View.VISIBLE
        }
        mNodeView?.setNodeData(nodeList, linkWithGateway, nodeAndGW)
        mLinkLineView?.setLinkData(nodeList, parentSnMap, linkWithGateway)
    }

    /**
     * Shows the gateway as the list header and hides the topology. The gateway's sn goes into the
     * header's tag, which openRouterDetail reads on a tap. The selected state follows isOnline.
     * With three stations the count reads the trans0235 text, a colon and 3; without a station
     * list the count is hidden.
     */
    override fun showGatewayRouter(updateTimes: Int, gateWay: Router) {
        mMeshDetailView!!.visibility = View.VISIBLE
        mTopoMeshView!!.visibility = View.GONE
        if (updateTimes <= 1) {
            FadeUtils.INSTANCE.setVisibilityAnimated(mMeshNodeListView, FadeUtils.VisibilityState.STATE_SHOW, 2000)
        } else {
            mMeshNodeListView!!.visibility = View.VISIBLE
        }
        mGatewayImage!!.isSelected = gateWay.isOnline
        mGatewayNodeView!!.tag = gateWay.sn
        mGatewayAliasText!!.text = NetworkUtils2.buildDefaultSsid(gateWay.name, gateWay.sn, NetworkUtils2.getDeviceType(gateWay.sn))
        if (gateWay.stations != null) {
            mDeviceCountText!!.text = activity?.getText(R.string.trans0235).toString() + ": " + gateWay.stations.size
            mDeviceCountText!!.visibility = View.VISIBLE
        } else {
            mDeviceCountText!!.visibility = View.GONE
        }
    }

    /**
     * After onDestroyView the adapter is null, and the update is dropped.
     */
    override fun showChildRouters(gwAndNodeList: List<Router>) {
        if (mGatewayAdapter != null) {
            mMeshDetailView!!.visibility = View.VISIBLE
            mGatewayAdapter!!.setRouters(gwAndNodeList)
        }
    }

    /**
     * Handles only RESULT_OK with request code 12, the code openRouterDetail uses, and then treats
     * data as non-null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Activity.RESULT_OK == resultCode) {
            when (requestCode) {
                12 -> handleRouterResult(data!!)
            }
        }
    }

    /**
     * Node, gateway header and topology views open the router named in their tag after the click
     * animation. layout_outer rows go to the list adapter together with the builder's link table.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.image_node, R.id.layout_mesh_gateway_node, R.id.node_view -> playClickAnimation(view)
            R.id.layout_outer -> if (mGatewayAdapter != null) mGatewayAdapter!!.openNodeDetail(view, mTopologyBuilder!!.linkToGateway)
        }
    }

    /**
     * Sliding to the state the server already confirmed does nothing; any other change waits for
     * the dialog.
     */
    override fun open(button: View) {
        if (mMeshBandState) {
            return
        }
        showBandSwitchDialog(true)
    }

    override fun close(button: View) {
        if (!mMeshBandState) {
            return
        }
        showBandSwitchDialog(false)
    }

    /**
     * Each new view gets a fresh handler and TopologyBuilder. The builder receives the routers
     * from the arguments, so a first drawing can appear before any fetch.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dalratra_fragment_mesh_detail, container, false)
        initView(view)
        mManualReloadPending = false
        mHandler = MeshDetailHandler(this)
        mTopologyBuilder = TopologyBuilder(this)
        val routerList = mRouterList
        if (routerList != null) {
            mTopologyBuilder!!.onRoutersChanged(routerList)
        }
        mMeshBandSwitch!!.setSlideListener(this)
        return view
    }

    /**
     * The loading popup is anchored to the switch. With an empty mesh id no request is sent, and
     * the popup is dismissed and the switch restored at once.
     */
    private fun updateMeshBand(open: Boolean) {
        val meshId = UtilsManager.getInstance(activity).getShownMeshId()
        if (activity != null && mMeshBandUpdateRequest == null) {
            val umengActivity = activity as? BaseActivity
            if (umengActivity != null) {
                umengActivity.showLoadingPopup(mMeshBandSwitch)
            }
            if (!StringUtils.isEmpty(meshId) || mMeshBandUpdateRequest != null) {
                mMeshBandUpdateRequest = Server.getInstance().meshBandUpdate(buildBandParams(open, meshId), object : DefaultAuthVolleyListener<String>(activity) {
                            override fun onSuccess(response: String) {
                                // On success the new state is recorded and the reboot countdown
                                // opens for the gateway id passed as extraRouterSn.
                                mMeshBandState = open
                                val intent = Intent(this@MeshDetailFragment.activity, RebootCountDownPopupActivity::class.java)
                                intent.putExtra("extraRouterSn", UtilsManager.getInstance(this@MeshDetailFragment.activity).getGatewayId())
                                startActivity(intent)
                            }

                            override fun cleanup() {
                                super.cleanup()
                                (this@MeshDetailFragment.activity as? BaseActivity)?.dismissPopup()
                                mMeshBandUpdateRequest = null
                            }

                            // Both failure overloads move the switch back to the last confirmed
                            // state.
                            override fun onFailure(errorPrompt: ErrorPrompt) {
                                super.onFailure(errorPrompt)
                                restoreSwitchState()
                            }

                            override fun onFailure(errorMsg: String) {
                                super.onFailure(errorMsg)
                                restoreSwitchState()
                            }
                        })
            } else {
                umengActivity?.dismissPopup()
                restoreSwitchState()
            }
        }
    }

    /**
     * Clearing currentInstance lets the next newInstance build a new fragment. The adapter is
     * dropped, so initView creates a new one when the view is recreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (mGatewayAdapter != null) {
            mGatewayAdapter!!.clear()
            mGatewayAdapter = null
        }
        currentInstance = null
    }

    private fun restoreSwitchState() {
        mMeshBandSwitch!!.state = mMeshBandState
    }

    /**
     * Cancels in-flight fetches and removes any pending poll. With mHandler null, a later cleanup
     * call finds no handler and schedules nothing until onFragmentResume creates one.
     */
    override fun onStop() {
        super.onStop()
        if (activity != null) {
            if (mNodesRequest != null) {
                mNodesRequest?.cancel()
                mNodesRequest = null
            }
            if (mMeshBandRequest != null) {
                mMeshBandRequest?.cancel()
                mMeshBandRequest = null
            }
            if (mHandler != null) {
                mHandler!!.removeMessages(MSG_LOAD_NODES)
                mHandler = null
            }
        }
    }

    /**
     * Runs on the main looper, so loadNodes and the view updates it causes happen on the UI
     * thread. The weak reference keeps a pending delayed message from holding the fragment; if the
     * fragment has been collected, the message does nothing.
     */
    class MeshDetailHandler(meshDetailFragment: MeshDetailFragment) : Handler(Looper.getMainLooper()) {
        private val mFragmentRef: WeakReference<MeshDetailFragment?>?

        init {
            mFragmentRef = WeakReference(meshDetailFragment)
        }

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                MSG_LOAD_NODES -> {
                    val fragment = mFragmentRef!!.get()
                    fragment?.loadNodes()
                }
            }
        }
    }

    companion object {
        /**
         * The message code for a poll. RELOAD_INTERVAL is 10000 ms, so the next node fetch starts
         * about 10 s after the previous one ends.
         */
        private const val MSG_LOAD_NODES = 10
        private const val RELOAD_INTERVAL: Long = 10000
        private var currentInstance: MeshDetailFragment? = null
        /**
         * Returns the cached instance while one exists, so a later call's meshInfoStr is ignored
         * until onDestroyView clears the cache. An empty meshInfoStr stores no extraWanStatus, and
         * initView then keeps the empty router list.
         */
        fun newInstance(meshInfoStr: String): MeshDetailFragment {
            if (currentInstance == null) {
                currentInstance = MeshDetailFragment()
                val args = Bundle()
                if (!StringUtils.isEmpty(meshInfoStr)) {
                    args.putString("extraWanStatus", meshInfoStr)
                }
                currentInstance!!.arguments = args
            }
            return currentInstance as MeshDetailFragment
        }
    }
}
