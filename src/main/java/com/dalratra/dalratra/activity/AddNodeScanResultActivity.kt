/*
 * Drives the screen that looks for new mesh nodes and adds one to the mesh shown. onCreate fetches
 * mesh metadata first; if the 5G band is hidden, a warning dialog offers to rewrite the Wi-Fi
 * config, which leads to a reboot countdown screen, and its result (request code 51) triggers the
 * node scan. Otherwise the scan starts at once. Scan results fill scanResults, which then decides
 * whether Next goes to the several-devices flow or adds the single found node. Each request field
 * doubles as an in-flight guard, cleared in its listener's cleanup and cancelled in onStop when
 * finishing.
 */
package com.dalratra.dalratra.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.laki.wifi.R
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.response.BooleanResponse
import com.dalratra.dalratra.model.response.MeshMetaResponse
import com.dalratra.dalratra.model.response.MeshNodeScanModel
import com.dalratra.dalratra.model.response.MeshNodeScanResponse
import com.dalratra.dalratra.model.response.WifiResponse
import com.android.volley.Request
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.util.NetworkUtils2
import com.dalratra.dalratra.view.CenterPopupDialog
import org.json.JSONException
import org.json.JSONObject
import org.apache.commons.lang3.StringUtils

class AddNodeScanResultActivity : TitleBarActivity() {
    /**
     * Non-null while a scan request is in flight; requestNodeScan returns early until cleanup sets
     * it back to null.
     */
    private var scanRequest: Request<*>? = null
    private var nodeAddRequest: Request<*>? = null
    private var meshMetaRequest: Request<*>? = null
    private var configRequest: Request<*>? = null
    /**
     * Device type passed in by the caller; scan results are kept only when their serial maps to
     * this type, and it is forwarded to every next screen.
     */
    private var nodeType: String? = null
    /**
     * Wi-Fi part of the mesh metadata, used both for the 5G-hidden check and as the base of the
     * config update body.
     */
    private var wifiResponse: WifiResponse? = null
    /**
     * Cached config update body; it stays set after a failed update so a retry resends the same
     * body, and is cleared only on success.
     */
    private var configJson: JSONObject? = null

    private lateinit var mDoneView: TextView
    private lateinit var mFindOneDeviceLayout: View
    private lateinit var mOneDeviceImage: ImageView
    private lateinit var mSeveralDevicesLayout: View
    private lateinit var mThirdReasonText: TextView

    /**
     * Scan results after filtering; proceedNext and addNodeFromScan read it, and addNodeFromScan
     * always sends element 0.
     */
    private val scanResults: MutableList<MeshNodeScanModel> = ArrayList()

    private lateinit var mDeviceTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dalratra_activity_add_node_scan_result)

        mFindOneDeviceLayout = findViewById(R.id.layout_one_device)
        mOneDeviceImage = findViewById(R.id.image_device)
        mSeveralDevicesLayout = findViewById(R.id.layout_several_devices)
        mDeviceTextView = findViewById(R.id.text_device)
        mThirdReasonText = findViewById(R.id.text_reason_third)
        setupReasonLink()
        mDoneView = findViewById(R.id.text_next)
        findViewById<TextView>(R.id.text_next).setOnClickListener { v: View? -> proceedNext() }
        nodeType = intent.getStringExtra("extraNodeType")
        // Next stays hidden until a scan returns at least one node, so addNodeFromScan never reads
        // an empty scanResults.
        mDoneView.visibility = View.GONE

        // The help icon is set up but hidden; it only becomes visible when a scan finds nothing.
        setRightTextWithIcon(null, R.drawable.ic_help)
        setRightVisible(false)

        fetchMeshMeta()
    }

    /**
     * Posts the first scan result to the gateway as a node to add, then moves to the wait popup on
     * a true status or to the result screen marked as failed otherwise.
     */
    private fun addNodeFromScan() {
        val meshId = UtilsManager.getInstance(this).getShownMeshId()
        // Skips when an add is already pending or no mesh is shown, so a double tap on Next sends
        // only one request.
        if (nodeAddRequest != null || meshId.isBlank()) {
            return
        }
        val gatewayId = UtilsManager.getInstance(this).getGatewayId()

        showLoadingPopup(mDoneView)

        nodeAddRequest = Server.getInstance().meshNodeAdd(
            gatewayId, buildAddNodeBody(meshId, scanResults[0]),
            object : DefaultAuthVolleyListener<BooleanResponse>(this) {
                override fun onSuccess(response: BooleanResponse) {
                    val intent: Intent
                    if (response.statusResponse?.status == true) {
                        // 弹窗前往 等待添加
                        intent = Intent(
                            this@AddNodeScanResultActivity,
                            AddNodeWaitPopupActivity::class.java
                        )
                        intent.putExtra(
                            "extraMeshNodeScanModel",
                            GsonUtils.INSTANCE.gson().toJson(scanResults[0])
                        )
                        intent.putExtra(
                            "extraAddNodeMethod",
                            "addNodeByInterface"
                        )
                        intent.putExtra("extraMeshId", meshId)
                    } else {
                        // 跳转到失败的页面上
                        intent = Intent(
                            this@AddNodeScanResultActivity,
                            AddNodeResultActivity::class.java
                        )
                        intent.putExtra(
                            "extraMeshNodeScanModel",
                            GsonUtils.INSTANCE.gson().toJson(scanResults[0])
                        )
                        intent.putExtra(
                            "extraAddNodeMethod",
                            "addNodeByInterface"
                        )
                        intent.putExtra("extraAddNodeResult", false)
                    }
                    intent.putExtra("extraNodeType", nodeType)
                    startActivity(intent)
                    // Finishing here means back navigation does not return to a scan list that is
                    // already being acted on.
                    finish()
                }

                // Runs after success or failure, so the guard and the loading popup are reset on
                // both paths.
                override fun cleanup() {
                    nodeAddRequest = null
                    dismissPopup()
                }
            })
    }

    /**
     * Builds, once, a config body from the current Wi-Fi settings with every visible band flag set
     * to false, sends it, and on success opens the reboot countdown with request code 51.
     */
    private fun configureWifi() {
        if (configRequest != null) {
            return
        }
        if (configJson == null) {
            // The Wi-Fi response is serialized through Gson and reparsed so fields can be patched
            // as raw JSON keys such as bands, 2.4G and 5G.
            val json = JSONObject(GsonUtils.INSTANCE.toJson(wifiResponse))
            json.put("mesh_id", UtilsManager.getInstance(this).getShownMeshId())
            // With smart connect, the top-level ssid and password are taken from the 2.4G band and
            // both bands are unhidden; missing band objects are simply skipped.
            if (wifiResponse?.isSmartConnect == true) {
                json.put("hidden", false)
                json.put("ssid", wifiResponse?.bandsInfo?.band2G?.ssid)
                json.put("password", wifiResponse?.bandsInfo?.band2G?.password)
                val bandsData = json.optJSONObject("bands")
                if (bandsData != null) {
                    val band24G = bandsData.optJSONObject("2.4G")
                    if (band24G != null) {
                        band24G.put("hidden", false)
                    }
                    val jsonObject1 = bandsData.optJSONObject("5G")
                    if (jsonObject1 != null) {
                        jsonObject1.put("hidden", false)
                    }
                }
            } else {
                // 不是智能WiFi，只做5G隐藏
                val bandsData = json.optJSONObject("bands")
                if (bandsData != null) {
                    val jsonObject1 = bandsData.optJSONObject("5G")
                    if (jsonObject1 != null) {
                        jsonObject1.put("hidden", false)
                    }
                }
            }
            configJson = json
        }

        showLoadingPopup(mDoneView)
        configRequest = Server.getInstance().meshConfigWifiUpdate(
            configJson.toString(),
            object : DefaultAuthVolleyListener<String>(this) {
                // Clears the guard after the base cleanup so a retry from the error view can send
                // again.
                override fun cleanup() {
                    super.cleanup()
                    dismissPopup()
                    configRequest = null
                }

                override fun onSuccess(response: String) {
                    toggleNetworkError(false)
                    toggleNoContent(false)
                    // 先去显示reboot的界面定界面
                    val intent = Intent(
                        this@AddNodeScanResultActivity,
                        RebootCountDownPopupActivity::class.java
                    )
                    intent.putExtra(
                        "extraRouterSn",
                        UtilsManager.getInstance(this@AddNodeScanResultActivity).getGatewayId()
                    )
                    // Request code 51 is matched in onActivityResult, which starts the scan once
                    // the countdown screen returns.
                    startActivityForResult(intent, 51)
                    // Cleared only after success; hideNetworkErrorView uses a non-null configJson
                    // to tell that the config step, not the metadata step, failed.
                    configJson = null
                }

                override fun onFailure(errorPrompt: ErrorPrompt) {
                    super.onFailure(errorPrompt)
                    toggleNetworkError(true)
                }
            })
    }

    /**
     * Replaces scanResults with the input minus any entry whose serial yields an empty device type
     * or one different from nodeType, and returns scanResults itself, so the caller's list and the
     * field are the same object.
     */
    private fun filterScanResults(input: List<MeshNodeScanModel>): List<MeshNodeScanModel> {
        scanResults.clear()
        scanResults.addAll(input)
        var index = 0
        // The index moves on only when an entry is kept, because removeAt shifts the next entry
        // into the current slot. Example with types A, B, A and nodeType A: index 0 kept, index 1
        // removed, the second A now sits at index 1 and is kept, giving two results.
        while (index < scanResults.size) {
            // A missing serial is treated as an empty string, so its device type decides whether
            // it is dropped.
            val sn = scanResults[index].sn ?: ""
            val deviceType = NetworkUtils2.getDeviceType(sn)
            if (!StringUtils.isEmpty(deviceType) && deviceType == nodeType) {
                index++
            } else {
                scanResults.removeAt(index)
            }
        }
        return scanResults
    }

    /**
     * Wraps the node as a nested JSON object next to mesh_id; if a put fails the partial object is
     * still returned.
     */
    private fun buildAddNodeBody(meshId: String, scanModel: MeshNodeScanModel): String {
        val json = JSONObject()
        try {
            json.put("mesh_id", meshId)
            json.put("node", JSONObject(GsonUtils.INSTANCE.gson().toJson(scanModel)))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json.toString()
    }

    /**
     * Only the link text after the prefix and its trailing space is clickable, since the span runs
     * from the prefix length to the end.
     */
    private fun setupReasonLink() {
        val prefix = """${getString(R.string.trans0757)} """
        val link = getString(R.string.trans0758)
        val spannable = SpannableStringBuilder(prefix + link)
        val start = prefix.length
        val end = spannable.length
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent =
                    Intent(this@AddNodeScanResultActivity, ButtonNetworkingActivity::class.java)
                // SINGLE_TOP reuses the networking screen if it is already on top, so repeated
                // taps do not stack copies.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = ContextCompat.getColor(
                    this@AddNodeScanResultActivity, R.color.bg_stroke_button
                )
                ds.isUnderlineText = true
            }
        }, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        mThirdReasonText.text = spannable
        // Without LinkMovementMethod the ClickableSpan would be drawn but would not receive taps.
        mThirdReasonText.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * 检查5G是否隐藏
     */
    private fun checkFiveGHidden(): Boolean {
        // A missing Wi-Fi response, band info or 5G band counts as not hidden, so the flow goes
        // straight to the scan.
        return wifiResponse?.bandsInfo?.band5G?.isHidden ?: false
    }

    /**
     * 显示5G隐藏警告信息
     */
    private fun showWarningDialog() {
        val warningDialog = CenterPopupDialog(
            this, null, R.drawable.img_warning, null,
            getString(R.string.trans0868), getString(R.string.trans0024),
            getString(R.string.trans0025)
        )
        // The dialog cannot be dismissed by back or outside tap; the user must pick a button.
        warningDialog.setCancelable(false)
        warningDialog.setCanceledOnTouchOutside(false)
        warningDialog.setPositiveClickListener(View.OnClickListener {
            warningDialog.dismiss()
            // Accepting rewrites the Wi-Fi config; declining closes the screen without scanning.
            configureWifi()
        })

        warningDialog.setNegativeClickListener(View.OnClickListener {
            warningDialog.dismiss()
            finish()
        })

        warningDialog.show()
    }

    /**
     * With two or more results the several-devices flow restarts from step one with the node type;
     * with fewer, the single result is added directly.
     */
    fun proceedNext() {
        if (scanResults.size >= 2) {
            val intent = Intent(this, AddNodeStepOneActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("extraNodeType", nodeType)
            startActivity(intent)
            finish()
        } else {
            addNodeFromScan()
        }
    }

    /**
     * Loads the mesh metadata, stores its Wi-Fi part, and branches into the warning dialog or the
     * scan.
     */
    private fun fetchMeshMeta() {
        if (meshMetaRequest != null) {
            return
        }

        showPrompt(mDoneView, getString(R.string.trans0334))
        meshMetaRequest = Server.getInstance().meshMetaGet(
            UtilsManager.getInstance(this).getShownMeshId(),
            object : DefaultAuthVolleyListener<MeshMetaResponse>(this) {
                override fun onSuccess(response: MeshMetaResponse) {
                    wifiResponse = response.wifiResponse

                    // 没有隐藏，则还是直接走刷新的流程
                    if (checkFiveGHidden()) {
                        // The loading prompt is closed before the dialog; in the other branch
                        // requestNodeScan shows its own prompt.
                        dismissPopup()
                        showWarningDialog()
                    } else {
                        requestNodeScan()
                    }
                }

                override fun cleanup() {
                    super.cleanup()
                    meshMetaRequest = null
                }

                // The error view's retry calls hideNetworkErrorView, which comes back here while
                // configJson is null.
                override fun onFailure(errorPrompt: ErrorPrompt) {
                    super.onFailure(errorPrompt)
                    toggleNetworkError(true)
                    dismissPopup()
                }
            })
    }

    /**
     * Scans for nodes near the shown mesh and shows either the several-devices layout or the
     * single device with its serial or MAC and an image.
     */
    private fun requestNodeScan() {
        if (scanRequest != null) {
            return
        }

        showPrompt(mDoneView, getString(R.string.trans0334))
        scanRequest = Server.getInstance().meshNodeScan(
            UtilsManager.getInstance(this).getShownMeshId(),
            object : DefaultAuthVolleyListener<MeshNodeScanResponse>(this) {
                override fun cleanup() {
                    dismissPopup()
                    scanRequest = null
                }

                @SuppressLint("SetTextI18n")
                override fun onSuccess(response: MeshNodeScanResponse) {
                    var nodes: List<MeshNodeScanModel>? = response.meshNodeScanModels
                    if (nodes != null) {
                        val gatewayId = UtilsManager.getInstance(this@AddNodeScanResultActivity).getGatewayId()
                        // This local nodeType is the gateway's type and shadows the field inside
                        // this block.
                        val nodeType = NetworkUtils2.getDeviceType(gatewayId)
                        // Results are filtered by node type only when the gateway type is not M6;
                        // for M6 every result is kept as received.
                        if ("M6" != nodeType) {
                            nodes = filterScanResults(nodes)
                        } else {
                            scanResults.clear()
                            scanResults.addAll(nodes)
                        }
                        if (nodes.isNotEmpty()) {
                            toggleNoContent(false)
                            mDoneView.visibility = View.VISIBLE
                            // Two or more nodes show the several-devices layout with the trans0162
                            // label on Next; a single node shows its details.
                            if (nodes.size >= 2) {
                                mSeveralDevicesLayout.visibility = View.VISIBLE
                                mFindOneDeviceLayout.visibility = View.GONE
                                mDoneView.text = getText(R.string.trans0162)
                            } else {
                                mSeveralDevicesLayout.visibility = View.GONE
                                mFindOneDeviceLayout.visibility = View.VISIBLE
                                mDoneView.text = getText(R.string.trans0194)
                                var nodeMac: String? = null
                                // With a serial, the serial is shown and the image is chosen from
                                // wlan0Mac, or from wlan1Mac when wlan0Mac is empty; without one,
                                // wlan1Mac is preferred for both the label and the image.
                                if (nodes[0].sn.isNullOrBlank() == false) {
                                    mDeviceTextView.text = "SN: " + nodes[0].sn
                                    if (TextUtils.isEmpty(nodes[0].macResponse?.wlan0Mac)) {
                                        nodeMac = nodes[0].macResponse?.wlan1Mac
                                    } else {
                                        nodeMac = nodes[0].macResponse?.wlan0Mac
                                    }
                                } else {
                                    if (!nodes[0].macResponse?.wlan1Mac.isNullOrBlank() == true) {
                                        nodeMac = nodes[0].macResponse?.wlan1Mac
                                        mDeviceTextView.text = "Mac: " + nodes[0].macResponse?.wlan1Mac
                                    } else {
                                        nodeMac = nodes[0].macResponse?.wlan0Mac
                                        mDeviceTextView.text = "Mac: " + nodes[0].macResponse?.wlan0Mac
                                    }
                                }

                                val isSpecialModel = NetworkUtils2.isSpecialModel(nodeMac)
                                setDeviceImage(isSpecialModel)
                            }
                            // Returning skips the empty-state handling below, which runs for a
                            // null list and for a list emptied by filtering.
                            return
                        }
                    }
                    // The help icon appears only when nothing was found, leading to the
                    // failure-cause screen.
                    setRightVisible(true)
                    toggleNoContent(true)
                }

                private fun setDeviceImage(isSpecialSSid: Boolean) {
                    mOneDeviceImage.setImageResource(if (isSpecialSSid) R.drawable.img_m6 else R.drawable.img_unknown_device)
                }

                override fun onFailure(errorPrompt: ErrorPrompt) {
                    super.onFailure(errorPrompt)
                    toggleNetworkError(true)
                }
            })
    }

    override fun onRightClick() {
        val intent = Intent(this, FailureCauseShowActivity::class.java)
        intent.putExtra("extraNodeType", nodeType)
        startActivity(intent)
    }

    /**
     * Fills the empty view with the no-device text and shows the add button so the user can act on
     * it.
     */
    override fun refreshNoContentView(inflateView: View) {
        val text = inflateView.findViewById<TextView>(R.id.text_no_content)
        text.text = getString(R.string.trans0181)
        val addNode = inflateView.findViewById<TextView>(R.id.text_add)
        addNode.text = getString(R.string.trans0162)
        addNode.visibility = View.VISIBLE
    }

    /**
     * Leaving the empty state starts another scan.
     */
    override fun hideNoContentView() {
        super.hideNoContentView()
        requestNodeScan()
    }

    override fun hideNetworkErrorView() {
        super.hideNetworkErrorView()
        // A pending configJson means the config update failed, so the retry resends it; otherwise
        // the flow restarts from the metadata.
        if (configJson == null) {
            fetchMeshMeta()
        } else {
            configureWifi()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 51) {
            requestNodeScan()
        }
    }

    override fun onStop() {
        super.onStop()
        // Requests are cancelled only when the activity is finishing, so a screen that is just
        // stopped keeps its pending calls.
        if (isFinishing) {
            scanRequest?.cancel()
            scanRequest = null

            nodeAddRequest?.cancel()
            nodeAddRequest = null

            meshMetaRequest?.cancel()
            meshMetaRequest = null

            configRequest?.cancel()
            configRequest = null
        }
    }
}
