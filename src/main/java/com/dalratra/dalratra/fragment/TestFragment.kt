/*
 * Runs two speed tests from one screen and shows their results. The device-to-router test runs a
 * native iperf client on a background thread, and the router-to-internet test asks the server to
 * run a WAN speed test and polls it. A click on one test's button disables the other button, then
 * moves that test through testing, success and failure UI states drawn by paired
 * set...Testing/Success/Failure methods. The device-to-router path goes from onClick to a router
 * identity check, then initIperf for an upload run, then a second download run; each run's output
 * comes back through onIperfReturn on the UI thread, and mIsDownload tells which phase it belongs
 * to. A local mesh-change broadcast, or onStop while the activity finishes, cancels running work;
 * the broadcast also resets both buttons.
 */
package com.dalratra.dalratra.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Request
import com.laki.wifi.R
import com.dalratra.dalratra.activity.BaseActivity
import com.dalratra.dalratra.config.PingCommands
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.response.IperfReturnModel
import com.dalratra.dalratra.model.response.MacResponse
import com.dalratra.dalratra.model.response.RouterResponse
import com.dalratra.dalratra.model.response.RouterToInternetSpeedResponse
import com.dalratra.dalratra.net.BaseRequest
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.DefaultVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.util.NetworkSettingsDialogs
import com.dalratra.dalratra.util.NetworkUtils
import com.dalratra.dalratra.util.NetworkUtils2
import com.dalratra.dalratra.util.ViewUtils
import com.dalratra.dalratra.view.RectangleProgressView
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.util.HashMap

/**
 * Acts as its own click listener for both test buttons and keeps all test state in fields, so the
 * view-bound fields must be set by initView before any other method runs.
 */
class TestFragment : PageFragment(), View.OnClickListener {

    private var mDeviceToRouterTestProgress: View? = null
    private var mRouterToInternetTestProgress: View? = null
    private var mTestDeviceToRouterTextView: TextView? = null
    private var mTestRouterToInternetTextView: TextView? = null

    private var mDeviceToRouterButton: View? = null
    private var mRouterToInternetButton: View? = null
    private var mDeviceToRouterFailureHintView: View? = null
    private var mRouterToInternetFailureHintView: View? = null // 测试失败时显示
    private var mDeviceToRouterTestDetailShowView: View? = null
    private var mRouterToInternetTestDetailShowView: View? = null
    private lateinit var mDeviceToRouterDivider: View
    private lateinit var mRouterToInternetDivider: View

    // 设备类型 M6 或 M2
    private lateinit var mDeviceImageView: ImageView
    private var mLeftTestFailureView: View? = null
    private var mRightTestFailureView: View? = null

    private var mDeviceToRouterUpView: TextView? = null
    private var mDeviceToRouterUpUnitView: TextView? = null
    private var mDeviceToRouterDownView: TextView? = null
    private var mDeviceToRouterDownUnitView: TextView? = null
    private var mRouterToInternetUpView: TextView? = null
    private var mRouterToInternetUpUnitView: TextView? = null
    private var mRouterToInternetDownView: TextView? = null
    private var mRouterToInternetDownUnitView: TextView? = null

    /**
     * Number of follow-up WAN polls made so far; the cleanup in startRouterToInternetTest caps it
     * at 6, and pollWanSpeedEnd and initView reset it to 0.
     */
    private var mRepeatSpeedTestCount: Int = 0
    /**
     * Latest WAN speed result. The request's onSuccess sets it and onFailure nulls it; its cleanup
     * reads it to choose success, failure or another poll, and routerToInternetTestFinish reads it
     * for the speeds shown.
     */
    private var mRouterToInternetSpeedResponse: RouterToInternetSpeedResponse? = null
    /**
     * Non-null while a WAN speed request is in flight; startRouterToInternetTest returns early
     * while it is set, and the request's cleanup clears it.
     */
    private var mRouterToInternetRequest: BaseRequest<*>? = null
    /**
     * Non-null while the router identity check is in flight, so repeated clicks send no second
     * request; the listener's cleanup clears it.
     */
    private var mRequestRouterMetaGet: Request<*>? = null
    private var mWanSpeedTestHandler: WanSpeedHandler? = null
    /**
     * Left bar belongs to the device-to-router test and right bar to the router-to-internet test;
     * each is started, stopped and reset only by that side's state methods and initTestButton.
     */
    private var mLeftRectangleProgressView: RectangleProgressView? = null
    private var mRightRectangleProgressView: RectangleProgressView? = null


    /**
     * Main-thread handler that runs a delayed WAN poll. It holds the fragment through a
     * WeakReference, so a queued delayed message does not keep the fragment reachable; once the
     * fragment is collected, messages are dropped.
     */
    class WanSpeedHandler(testFragment: TestFragment) : Handler(Looper.getMainLooper()) {
        private val fragmentRef = WeakReference<TestFragment?>(testFragment)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (fragmentRef.get() == null) {
                return
            }

            // Code 9 is the only one handled and the only one posted here, by the WAN request's
            // cleanup; it calls startRouterToInternetTest with false, so the repeated request is
            // sent with force set to false.
            when (msg.what) {
                9 -> fragmentRef.get()?.let {
                    it.startRouterToInternetTest(false)
                }
            }
        }
    }

    /**
     * Phase of the running iperf task: false for the upload run started by initIperf, true for the
     * download run. It must be set before the thread starts, because onIperfTestFinished reads it
     * when output arrives.
     */
    private var mIsDownload = false
    /**
     * Upload result flag, kept after the upload phase so the download phase can fail the whole
     * test if either phase failed.
     */
    private var mUpSpeedTestFailed = false
    private var mDownSpeedTestFailed = false

    /**
     * Loads the native library behind the external startTest; it must be loaded before any
     * IperfThread calls startTest.
     */
    init {
        System.loadLibrary("iperf")
    }

    /**
     * Handles the mesh-changed local broadcast registered in onCreateView. It interrupts the iperf
     * thread, cancels the WAN request and any queued poll, then returns both buttons to their idle
     * state.
     */
    private val mMeshChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (action == "com.merkcu.mesh.changed") {
                // 1. 取消测速过程
                mIperfTask?.cancel()
                mRouterToInternetRequest?.cancel()
                mRouterToInternetRequest = null
                // Removing all messages also drops a pending code-9 poll, which would otherwise
                // restart the WAN test after the reset.
                mWanSpeedTestHandler?.removeCallbacksAndMessages(null)
                // 2. 重置按钮
                initTestButton()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Views are bound before the receiver is registered, because the receiver calls
        // initTestButton, which dereferences those views with !!.
        val view = inflater.inflate(R.layout.dalratra_fragment_test, container, false)
        initView(view)
        registerMeshChangeReceiver()
        return view
    }

    /**
     * Unregisters the receiver added in onCreateView, so registration is paired with the view's
     * lifetime.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(mMeshChangeReceiver)
    }

    /**
     * Re-reads the stored gateway id on every resume, so the image follows whatever gateway is
     * currently stored.
     */
    override fun onFragmentResume() {
        super.onFragmentResume()
        // 刷新设备类型图片
        refreshDeviceImageView()
    }


    /**
     * Looks up every view once and puts both tests into their idle state; all other methods rely
     * on these fields being set and use !! on them.
     */
    private fun initView(view: View) {
        // 上行速度
        mDeviceToRouterUpView = view.findViewById(R.id.text_device_to_router_up)
        mDeviceToRouterUpUnitView = view.findViewById(R.id.text_device_to_router_up_unit)
        // 下行速度
        mDeviceToRouterDownView = view.findViewById(R.id.text_device_to_router_down)
        mDeviceToRouterDownUnitView = view.findViewById(R.id.text_device_to_router_down_unit)
        // 上行速度
        mRouterToInternetUpView = view.findViewById(R.id.text_router_to_internet_up)
        mRouterToInternetUpUnitView = view.findViewById(R.id.text_router_to_internet_up_unit)
        // 下行速度
        mRouterToInternetDownView = view.findViewById(R.id.text_router_to_internet_down)
        mRouterToInternetDownUnitView = view.findViewById(R.id.text_router_to_internet_down_unit)
        // 宽带测速结果
        mRouterToInternetSpeedResponse = RouterToInternetSpeedResponse()
        // A new handler per view, so queued polls refer to this fragment instance.
        mWanSpeedTestHandler = WanSpeedHandler(this)
        mLeftRectangleProgressView = view.findViewById(R.id.progress_left)
        mRightRectangleProgressView = view.findViewById(R.id.progress_right)
        mLeftTestFailureView = view.findViewById<ImageView>(R.id.image_left_test_failure)
        mRightTestFailureView = view.findViewById<ImageView>(R.id.image_right_test_failure)
        // 设备到路由按钮布局
        mDeviceToRouterButton = view.findViewById(R.id.layout_device_to_router_button)
        mDeviceToRouterButton!!.setOnClickListener(this)
        mDeviceToRouterFailureHintView =
            view.findViewById(R.id.text_device_to_router_test_failure_hint)
        // 设备到路由文字
        mTestDeviceToRouterTextView = view.findViewById(R.id.text_test_device_to_router)
        // 设备到路由加载
        mDeviceToRouterTestProgress = view.findViewById(R.id.progress_test_device_to_router)
        // 设备到路由测试结果展示布局
        mDeviceToRouterTestDetailShowView =
            view.findViewById(R.id.layout_device_to_router_test_detail_show)
        mDeviceToRouterDivider = view.findViewById(R.id.divider_device_to_router)

        // 路由到宽带按钮布局
        mRouterToInternetButton = view.findViewById(R.id.layout_router_to_internet_button)
        mRouterToInternetButton!!.setOnClickListener(this)
        mRouterToInternetFailureHintView =
            view.findViewById(R.id.text_router_to_internet_test_failure_hint)
        // 路由到宽带文字
        mTestRouterToInternetTextView = view.findViewById(R.id.text_test_router_to_internet)
        // 路由到宽带加载动画
        mRouterToInternetTestProgress = view.findViewById(R.id.progress_test_router_to_internet)
        // 路由到宽带测试结果展示布局
        mRouterToInternetTestDetailShowView =
            view.findViewById(R.id.layout_router_to_device_test_detail_show)
        mRouterToInternetDivider = view.findViewById(R.id.divider_router_to_internet)
        mRepeatSpeedTestCount = 0

        // Needs every field it touches to be bound above; mDeviceImageView is not used by it, so
        // it can be bound afterwards.
        initTestButton()

        // 设备类型
        mDeviceImageView = view.findViewById(R.id.image_device_type)
    }

    // 重置测速按钮
    private fun initTestButton() {
        // 设备到路由按钮布局
        mDeviceToRouterButton!!.isEnabled = true
        // Idle state: both buttons and labels are enabled, with the device-to-router ones selected
        // and the router-to-internet ones not. Both progress bars are cleared to zero and drawn in
        // the disabled color, and result panels, failure hints and failure marks are hidden.
        mDeviceToRouterButton!!.isSelected = true
        // 设备到路由文本
        mTestDeviceToRouterTextView!!.isEnabled = true
        mTestDeviceToRouterTextView!!.isSelected = true
        mTestDeviceToRouterTextView!!.text = getString(R.string.trans0467)
        // 设备到路由测试失败
        mDeviceToRouterFailureHintView!!.visibility = View.INVISIBLE
        // 设备到路由加载动画
        if (mDeviceToRouterTestProgress != null) {
            ViewUtils.setLoading(mDeviceToRouterTestProgress!!, false)
        }
        // 设备到路由测试结果展示布局
        mDeviceToRouterTestDetailShowView!!.visibility = View.GONE
        mDeviceToRouterDivider.visibility = View.GONE
        // 设备到路由的进度条及测试失败
        mLeftTestFailureView!!.visibility = View.INVISIBLE
        mLeftRectangleProgressView!!.setSelectedCount(0)
        // The color lookup needs a live context; when the fragment is detached, stop is skipped
        // but reset still runs.
        if (context != null) {
            mLeftRectangleProgressView!!.stop(
                ContextCompat.getColor(
                    activity!!,
                    R.color.bg_speed_test_line_disable
                )
            )
        }
        mLeftRectangleProgressView!!.reset()

        // 路由到宽带按钮布局
        mRouterToInternetButton!!.isEnabled = true
        // Unselected is the same router-to-internet idle look that the failure, success and
        // not-on-mesh paths restore.
        mRouterToInternetButton!!.isSelected = false
        // 路由到宽带文字
        mTestRouterToInternetTextView!!.isEnabled = true
        mTestRouterToInternetTextView!!.isSelected = false
        mTestRouterToInternetTextView!!.text = getString(R.string.trans0467)
        // 路由到宽带测试失败
        mRouterToInternetFailureHintView!!.visibility = View.INVISIBLE
        // 路由到宽带加载动画
        if (mRouterToInternetTestProgress != null) {
            ViewUtils.setLoading(mRouterToInternetTestProgress!!, false)
        }
        // 路由到宽带测试结果展示布局
        mRouterToInternetTestDetailShowView!!.visibility = View.GONE
        mRouterToInternetDivider.visibility = View.GONE
        // 路由到宽带的进度条及测试失败
        mRightTestFailureView!!.visibility = View.INVISIBLE
        mRightRectangleProgressView!!.setSelectedCount(0)
        mRightRectangleProgressView!!.reset()
        if (context != null) {
            mRightRectangleProgressView!!.stop(
                ContextCompat.getColor(
                    activity!!, R.color.bg_speed_test_line_disable
                )
            )
        }
    }

    // 1. Test device to router upload speed
    // 2. Then test device to router download speed
    fun initIperf() {
        // Without an activity the gateway id and colors cannot be read, so nothing starts.
        if (activity == null) {
            return
        }

        // Reset views
        setDeviceToRouterTesting()

        // Both phase flags are cleared so a failure from a previous run cannot fail this one.
        mUpSpeedTestFailed = false
        mDownSpeedTestFailed = false

        // Picks the upload command by gateway type: the long command when NetworkUtils2 reports
        // "M6", the short one for any other value. startTestDeviceToRouterDownloadSpeed makes the
        // same choice between the WithReset commands.
        fun getPingCommand(): String {
            return if (NetworkUtils2.getDeviceType(
                    UtilsManager.getInstance(
                        activity
                    ).getGatewayId()
                ) == "M6"
            ) {
                PingCommands.INSTANCE.longPingCommand
            } else {
                PingCommands.INSTANCE.pingCommand
            }
        }

        // Marks the upload phase before the thread starts, so its output is parsed as upload.
        mIsDownload = false

        val command = getPingCommand()
        val iperfTask = IperfThread(this, command)
        iperfTask.start()
        // Stored so onIperfReturn can check that the task is still live, and so cancelIperfTest,
        // the mesh receiver and onStop can interrupt it.
        mIperfTask = iperfTask
    }

    /**
     * Confirms the phone is on this mesh's router before running iperf. It fetches the router
     * metadata and compares its lan and wlan0Mac values, ignoring case, with the gateway MACs that
     * UtilsManager holds as JSON. Both must match for initIperf to run; a missing router, an
     * unparsable stored value or a mismatch goes to onConnectedWifiNotDalratra.
     */
    private fun checkWhetherConnectedDalratraWifi() {
        // While a check is in flight, further clicks do nothing until cleanup clears the field.
        if (mRequestRouterMetaGet != null) {
            return
        }
        mRequestRouterMetaGet = Server.getInstance()
            .routerMetaGet(
                null,
                object : DefaultVolleyListener<RouterResponse>(activity) {
                    override fun cleanup() {
                        super.cleanup()
                        mRequestRouterMetaGet = null
                    }

                    override fun onFailure(errorPrompt: ErrorPrompt) {
                        // An error with a code other than 999 gets the listener's default failure
                        // handling plus a button restore; a null code or 999 goes to
                        // onConnectedWifiNotDalratra instead.
                        if (errorPrompt.errorCode != null && errorPrompt.errorCode != 999) {
                            super.onFailure(errorPrompt)
                            mRouterToInternetButton!!.isEnabled = true
                            mRouterToInternetButton!!.isSelected = false
                            // 路由到宽带文字
                            mTestRouterToInternetTextView!!.isEnabled = true
                            mTestRouterToInternetTextView!!.isSelected = false
                            // 设备到路由加载动画
                            if (mDeviceToRouterTestProgress == null) return
                            ViewUtils.setLoading(mDeviceToRouterTestProgress!!, false)
                        } else {
                            onConnectedWifiNotDalratra()
                        }
                    }

                    override fun onSuccess(response: RouterResponse) {
                        if (response.router == null) {
                            onConnectedWifiNotDalratra()
                            return
                        }
                        val gatewayMac = UtilsManager.getInstance(
                            activity
                        ).getGatewayMac()
                        val gatewayMacResponse = GsonUtils.INSTANCE.gson()
                            .fromJson(
                                gatewayMac,
                                MacResponse::class.java
                            )
                        if (gatewayMacResponse == null) {
                            onConnectedWifiNotDalratra()
                            return
                        }
                        // Values that differ only in letter case still match because equals is
                        // called with ignoreCase; a difference in either of the two fields fails
                        // the check.
                        if (response.router.mac!!.lan!!.equals(
                                gatewayMacResponse.lan!!, ignoreCase = true
                            ) && response.router.mac!!.wlan0Mac!!.equals(
                                gatewayMacResponse.wlan0Mac!!, ignoreCase = true
                            )
                        ) {
                            initIperf()
                        } else {
                            onConnectedWifiNotDalratra()
                        }
                    }
                })
    }

    /**
     * Shows a toast built from a format string and the stored mesh SSID. It then undoes what
     * onClick did for the device-to-router test: it re-enables the router-to-internet button and
     * label and stops the device-to-router loading animation.
     */
    private fun onConnectedWifiNotDalratra() {
        val hint = getString(R.string.trans0280)
        val hintWithMeshName =
            String.format(hint, UtilsManager.getInstance(activity).getMeshSsid())
        (activity as? BaseActivity)?.showToast(hintWithMeshName)
        mRouterToInternetButton!!.isEnabled = true
        mRouterToInternetButton!!.isSelected = false
        // 路由到宽带文字
        mTestRouterToInternetTextView!!.isEnabled = true
        mTestRouterToInternetTextView!!.isSelected = false
        // 设备到路由加载动画
        if (mDeviceToRouterTestProgress == null) return
        ViewUtils.setLoading(mDeviceToRouterTestProgress!!, false)
    }

    /**
     * Shows the M6 image when the stored gateway id maps to "M6" and the other image for any other
     * value.
     */
    private fun refreshDeviceImageView() {
        val isM6 = NetworkUtils2.getDeviceType(
            UtilsManager.getInstance(activity).getGatewayId()
        ) == "M6"
        mDeviceImageView.setImageResource(
            if (isM6) R.drawable.ic_test_wifi6 else R.drawable.ic_test_m2
        )
    }

    /**
     * Second phase: runs iperf again with the WithReset command for the same gateway type. It
     * marks the phase as download before starting, so the next output line is parsed as the
     * download result.
     */
    private fun startTestDeviceToRouterDownloadSpeed() {
        fun getCommand() = if (NetworkUtils2.getDeviceType(
                UtilsManager.getInstance(activity).getGatewayId()
            ) == "M6"
        ) {
            PingCommands.INSTANCE.longPingCommandWithReset
        } else {
            PingCommands.INSTANCE.pingCommandWithReset
        }

        mIsDownload = true
        val command = getCommand()
        val iperfTask = IperfThread(this, command)
        iperfTask.start()
        mIperfTask = iperfTask
    }

    /**
     * Routes one iperf output line by phase. After upload, a failed parse ends the test with a
     * toast and the failure state, and a good one starts the download phase. After download, the
     * success state is drawn first, and getDownloadSpeedAndBandWidth then switches to the failure
     * state if either phase failed.
     */
    private fun onIperfTestFinished(line: String, download: Boolean) {
        if (download) {
            setDeviceToRouterTestSuccess()
            getDownloadSpeedAndBandWidth(line)
        } else {
            getUploadSpeed(line)
            if (mUpSpeedTestFailed) {
                if (activity != null) {
                    val activity = activity as BaseActivity
                    val errorMessage = getString(R.string.trans0048)
                    activity.showToast(errorMessage)
                }
                setDeviceToRouterTestFailure()
            } else {
                startTestDeviceToRouterDownloadSpeed()
            }
        }
    }

    // 获取上行速率
    private fun getUploadSpeed(line: String?) {
        // Reads the sender's bits per second from the parsed iperf summary, shows it and records
        // whether the upload phase failed. A line that does not parse, or lacks the end or sent
        // section, counts as a failure and shows 0 in the unit formatBandwidth gives for zero.
        // When detached, it returns without changing mUpSpeedTestFailed.
        if (activity == null) {
            return
        }
        val returnModel = parseIperfResult(line)
        val sentStats =
            if (returnModel != null && returnModel.iperfEnd != null) returnModel.iperfEnd.iperfSent else null
        var rateInBitsPerSecond: Long = 0
        if (sentStats == null) {
            mUpSpeedTestFailed = true
        } else {
            mUpSpeedTestFailed = false
            rateInBitsPerSecond = sentStats.bitsPerSecond
        }
        val deviceUpSpeedStr = NetworkUtils2.formatBandwidth(
            rateInBitsPerSecond.toDouble(), 4
        )
        // The pattern "##0.#" keeps at most one fractional digit, so a formatted number of 93.46
        // is shown as 93.5.
        val df = DecimalFormat("##0.#")
        mDeviceToRouterUpView!!.text = df.format(deviceUpSpeedStr.number)
        mDeviceToRouterUpUnitView!!.text = deviceUpSpeedStr.unit
    }

    // 获取下行速率
    private fun getDownloadSpeedAndBandWidth(line: String?) {
        // Reads the receiver's bits per second from the download summary. The whole test fails if
        // this phase or the earlier upload phase failed; in that case a toast is shown, the
        // failure state replaces the success state drawn by onIperfTestFinished, and no download
        // value is written.
        if (activity == null) {
            return
        }
        val returnModel = parseIperfResult(line)
        val received =
            if (returnModel != null && returnModel.iperfEnd != null) returnModel.iperfEnd.iperfReceived else null
        var rateInBitsPerSecond: Long = 0
        if (received == null) {
            mDownSpeedTestFailed = true
        } else {
            mDownSpeedTestFailed = false
            rateInBitsPerSecond = received.bitsPerSecond
        }

        // 上下行测速有一个失败则本次测试失败
        if (mUpSpeedTestFailed || mDownSpeedTestFailed) {
            if (activity != null) {
                val activity = activity as BaseActivity
                val errorMessage = getString(R.string.trans0048)
                activity.showToast(errorMessage)
            }
            setDeviceToRouterTestFailure()
            return
        }
        val deviceDownSpeedStr = NetworkUtils2.formatBandwidth(
            rateInBitsPerSecond.toDouble(), 4
        )
        // A DecimalFormat with no pattern follows the locale's default format rather than "##0.#",
        // so the download number can show a different count of fractional digits than the upload
        // number.
        val df = DecimalFormat()
        mDeviceToRouterDownView!!.text = df.format(deviceDownSpeedStr.number)
        mDeviceToRouterDownUnitView!!.text = deviceDownSpeedStr.unit
        val logParams: MutableMap<String, Any> =
            HashMap()
        // Built from the unformatted number, so it can carry more digits than the text shown on
        // screen.
        logParams["value"] = "" + deviceDownSpeedStr.number + deviceDownSpeedStr.unit!!
    }

    // 启动测试线程
    private var mIperfTask: IperfThread? = null

    companion object {
        private const val DEFAULT_IPERF3_DIR = "iperf3"

        /**
         * Background thread for one native iperf invocation. It holds the fragment weakly, so if
         * the fragment is collected before run, startTest is never called and the result is taken
         * as -1.
         */
        class IperfThread(testFragment: TestFragment, command: String) :
            Thread() {
            private val fragmentRef = WeakReference(testFragment)
            private val command = command

            /**
             * Only sets the thread's interrupt flag; onIperfReturn checks that flag on the stored
             * task and discards later output while it is set.
             */
            fun cancel() {
                try {
                    interrupt()
                } catch (e: Exception) {
                }
            }

            override fun run() {
                super.run()
                try {
                    // Builds a C-style argv: the command is split on single spaces, trailing empty
                    // tokens are dropped, and "iperf3" goes first as the program name. Example: "x
                    // y " splits into x, y and an empty token; dropping the empty one and
                    // prepending gives iperf3, x, y with argc 3. Two spaces in a row leave an
                    // empty argument in the middle that is kept.
                    val argv: Array<String> = command.split(" ".toRegex())
                        .dropLastWhile { it.isEmpty() }
                        .toMutableList()
                        .apply { add(0, "iperf3") }
                        .toTypedArray()
                    // Passes the package string, argc and argv to the native startTest; a
                    // collected fragment gives -1.
                    val r = fragmentRef.get()?.startTest(
                        "com.laki.wifi", argv.size,
                        argv
                    ) ?: -1
                    // A result of -1 or below ends the thread; the return value has no other
                    // handling here.
                    if (r <= -1) {
                        return  // Fail
                    }
                } catch (e: IOException) {
                    Log.e("APP_DEBUG", "doInBackground exception: ${e.message}")
                }
            }
        }
    }

    /**
     * Native entry point from the library loaded in init; IperfThread treats a result of -1 or
     * below as failure.
     */
    external fun startTest(packageName: String, argc: Int, argv: Array<String>): Int

    /**
     * Logs one line of iperf output and hands it to onIperfTestFinished through runOnUiThread, so
     * a caller on a background thread can use it.
     */
    fun onIperfReturn(line: String?) {
        Log.v("APP_DEBUG", line ?: "")
        // With no activity the runnable is never posted and the line is lost.
        activity?.runOnUiThread(Runnable {
            // Blank or null lines are ignored, as are lines handled after cancelIperfTest nulls
            // mIperfTask or after the task is interrupted. mIsDownload is read when the runnable
            // runs, not when the line arrived.
            if (line?.isNotBlank() == true && mIperfTask?.isInterrupted == false) {
                onIperfTestFinished(line.toString(), mIsDownload)
            }
        })
    }

    /**
     * Each button starts its own test and disables the other, so the UI lets only one test run at
     * a time.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.layout_device_to_router_button) {
            // 校验是否处于VPN模式，校验通过则检测连接的wifi名称
            if (NetworkUtils.isVpnConnected()) {
                NetworkSettingsDialogs.INSTANCE.showWarningDialog(activity)
            } else {
                mRouterToInternetButton!!.isEnabled = false
                mRouterToInternetButton!!.isSelected = false
                // 路由到宽带文字
                mTestRouterToInternetTextView!!.isEnabled = false
                mTestRouterToInternetTextView!!.isSelected = false
                // 设备到路由加载动画
                if (mDeviceToRouterTestProgress != null) {
                    ViewUtils.setLoading(mDeviceToRouterTestProgress!!, true)
                }
                // The iperf run starts only after the router check in
                // checkWhetherConnectedDalratraWifi passes. The loading animation covers that wait.
                checkWhetherConnectedDalratraWifi()
            }
        } else if (view.id == R.id.layout_router_to_internet_button) {
            // The router-to-internet button has no VPN or router check; it goes straight to the
            // server-side test.
            mDeviceToRouterButton!!.isEnabled = false
            mDeviceToRouterButton!!.isSelected = false
            // 设备到路由文本
            mTestDeviceToRouterTextView!!.isEnabled = false
            mTestDeviceToRouterTextView!!.isSelected = false

            // 路由到宽带加载动画
            if (mRouterToInternetTestProgress != null) {
                ViewUtils.setLoading(mRouterToInternetTestProgress!!, true)
            }
            // 开始路由到宽带测试
            startRouterToInternetTest(true)
        } else {
            Log.w("APP_DEBUG", "TestFragment: Unknown click event from id=${view.id}")
        }
    }

    /**
     * Running state for the left side: the button and label are disabled but selected, the failure
     * hint, failure mark and result panel are hidden, loading is on, and the left bar starts in
     * the start color. It returns early when the fragment is not added, because getString and
     * activity!! need an attached fragment.
     */
    private fun setDeviceToRouterTesting() {
        if (!isAdded) {
            return
        }
        // 设备到路由按钮布局
        mDeviceToRouterButton!!.isEnabled = false
        mDeviceToRouterButton!!.isSelected = true
        // 设备到路由文本
        mTestDeviceToRouterTextView!!.isEnabled = false
        mTestDeviceToRouterTextView!!.isSelected = true
        mTestDeviceToRouterTextView!!.text = getString(R.string.trans0045)
        // 设备到路由测试失败
        mDeviceToRouterFailureHintView!!.visibility = View.INVISIBLE
        // 设备到路由加载动画
        if (mDeviceToRouterTestProgress != null) {
            ViewUtils.setLoading(mDeviceToRouterTestProgress!!, true)
        }
        // 设备到路由测试结果展示布局
        mDeviceToRouterTestDetailShowView!!.visibility = View.GONE
        mDeviceToRouterDivider.visibility = View.GONE
        // 设备到路由的进度条
        mLeftRectangleProgressView!!.start(
            ContextCompat.getColor(
                activity!!,
                R.color.bg_speed_test_line_start
            )
        )
        mLeftTestFailureView!!.visibility = View.INVISIBLE
    }

    // 测试失败显示
    private fun setDeviceToRouterTestFailure() {
        if (!isAdded) {
            return
        }
        // 设备到路由按钮布局
        mDeviceToRouterButton!!.isEnabled = true
        mDeviceToRouterButton!!.isSelected = false
        // 设备到路由文本
        mTestDeviceToRouterTextView!!.isEnabled = true
        mTestDeviceToRouterTextView!!.isSelected = false
        mTestDeviceToRouterTextView!!.text = getString(R.string.trans0279)
        // 设备到路由测试失败
        mDeviceToRouterFailureHintView!!.visibility = View.VISIBLE
        // 设备到路由加载动画
        if (mDeviceToRouterTestProgress != null) {
            ViewUtils.setLoading(mDeviceToRouterTestProgress!!, false)
        }
        // 设备到路由测试结果展示布局
        mDeviceToRouterTestDetailShowView!!.visibility = View.GONE
        mDeviceToRouterDivider.visibility = View.GONE
        // 设备到路由的进度条
        if (context != null) {
            mLeftRectangleProgressView!!.stop(
                ContextCompat.getColor(
                    activity!!, R.color.bg_speed_test_line_disable
                )
            )
        }
        mLeftRectangleProgressView!!.setSelectedCount(0)
        mLeftTestFailureView!!.visibility = View.VISIBLE
        // 路由到宽带按钮布局
        mRouterToInternetButton!!.isEnabled = true
        mRouterToInternetButton!!.isSelected = false
        // 路由到宽带文字
        mTestRouterToInternetTextView!!.isEnabled = true
        mTestRouterToInternetTextView!!.isSelected = false
    }

    // 测试成功显示
    private fun setDeviceToRouterTestSuccess() {
        if (!isAdded) {
            return
        }
        // 设备到路由按钮布局
        mDeviceToRouterButton!!.isEnabled = true
        mDeviceToRouterButton!!.isSelected = false
        // 设备到路由文本
        mTestDeviceToRouterTextView!!.isEnabled = true
        mTestDeviceToRouterTextView!!.isSelected = false
        mTestDeviceToRouterTextView!!.text = getString(R.string.trans0279)
        // 设备到路由测试失败
        mDeviceToRouterFailureHintView!!.visibility = View.INVISIBLE
        // 设备到路由加载动画
        if (mDeviceToRouterTestProgress != null) {
            ViewUtils.setLoading(mDeviceToRouterTestProgress!!, false)
        }
        // 设备到路由测试结果展示布局
        mDeviceToRouterTestDetailShowView!!.visibility = View.VISIBLE
        mDeviceToRouterDivider.visibility = View.VISIBLE
        // 设备到路由的进度条
        mLeftRectangleProgressView!!.stop(
            ContextCompat.getColor(
                activity!!,
                R.color.bg_speed_test_line_start
            )
        )
        mLeftRectangleProgressView!!.reset()
        mLeftTestFailureView!!.visibility = View.INVISIBLE
        // 路由到宽带按钮布局
        mRouterToInternetButton!!.isEnabled = true
        mRouterToInternetButton!!.isSelected = false
        // 路由到宽带文字
        mTestRouterToInternetTextView!!.isEnabled = true
        mTestRouterToInternetTextView!!.isSelected = false
    }

    // 宽带测速
    private fun startRouterToInternetTest(isFirst: Boolean) {
        // This also stops a handler poll from stacking a second request on a running one.
        if (mRouterToInternetRequest != null) {
            // in checking speed test
            return
        }
        if (activity == null) {
            return
        }
        setRouterToInternetTesting()
        val meshId = UtilsManager.getInstance(activity).getShownMeshId()
        val params = JSONObject()
        try {
            params.put("mesh_id", meshId)
            params.put("force", isFirst)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        mRouterToInternetRequest = Server.getInstance().meshWanSpeedTest(
            false, params.toString(),
            object : DefaultAuthVolleyListener<RouterToInternetSpeedResponse>(activity) {
                override fun onSuccess(response: RouterToInternetSpeedResponse) {
                    mRouterToInternetSpeedResponse = response
                }

                override fun onFailure(errorPrompt: ErrorPrompt) {
                    super.onFailure(errorPrompt)
                    mRouterToInternetSpeedResponse = null
                }

                override fun cleanup() {
                    super.cleanup()
                    mRouterToInternetRequest = null
                    // No response or no WAN section means failure; a status of "done" means
                    // success. Any other status schedules another poll in 5 seconds while fewer
                    // than 6 polls have been made; after that a toast is shown and the test fails.
                    // Example: if every answer is not done, there are 7 requests in all with 30
                    // seconds of delays before failure.
                    if (mRouterToInternetSpeedResponse == null || mRouterToInternetSpeedResponse!!.wanSpeedResponse == null) {
                        pollWanSpeedEnd(true)
                    } else if ("done" == mRouterToInternetSpeedResponse!!.wanSpeedResponse!!.speedTestStatus) {
                        pollWanSpeedEnd(false)
                    } else if (mRepeatSpeedTestCount < 6) {
                        mRepeatSpeedTestCount++
                        mWanSpeedTestHandler!!.sendEmptyMessageDelayed(
                            9,
                            5 * 1000
                        )
                    } else {
                        if (activity is BaseActivity) {
                            val activity = activity as BaseActivity?
                            activity?.showToast(getString(R.string.trans0048))
                        }
                        pollWanSpeedEnd(true)
                    }
                }
            }) as BaseRequest<*>?
    }

    /**
     * Ends a WAN test either way. It clears the retry count for the next run, draws success and
     * fills in the speeds or draws failure, and returns the device-to-router controls to their
     * idle selected state.
     */
    private fun pollWanSpeedEnd(isFailure: Boolean) {
        mRepeatSpeedTestCount = 0
        if (!isFailure) {
            setRouterToInternetTestSuccess()
            routerToInternetTestFinish()
        } else {
            setRouterToInternetTestFailure()
        }
        // 恢复设备到路由按钮点击状态
        mDeviceToRouterButton!!.isEnabled = true
        mDeviceToRouterButton!!.isSelected = true
        // 设备到路由文本
        mTestDeviceToRouterTextView!!.isEnabled = true
        mTestDeviceToRouterTextView!!.isSelected = true
    }

    // 路由测速结束
    private fun routerToInternetTestFinish() {
        // Shows the WAN down and up speeds from the latest response; if any level of the response
        // is missing, both stay at 0.
        if (activity == null) {
            return
        }

        var wanDownSpeed: Long = 0
        var wanUpSpeed: Long = 0
        // 路由到宽带测速
        if (mRouterToInternetSpeedResponse != null && mRouterToInternetSpeedResponse!!.wanSpeedResponse != null) {
            val speedResponse = mRouterToInternetSpeedResponse!!.wanSpeedResponse!!.speedResponse
            if (speedResponse != null) {
                wanDownSpeed = speedResponse.down
                wanUpSpeed = speedResponse.up
            }
        }
        setTextViewText(wanDownSpeed, mRouterToInternetDownView!!, mRouterToInternetDownUnitView!!)
        setTextViewText(wanUpSpeed, mRouterToInternetUpView!!, mRouterToInternetUpUnitView!!)
        val meshWanSpeed = NetworkUtils2.formatBandwidth(wanUpSpeed.toDouble(), 4)
        val logParams: MutableMap<String, Any> =
            HashMap()
        logParams["value"] =
            DecimalFormat("##0.#").format(meshWanSpeed.number) + meshWanSpeed.unit!!
    }

    /**
     * Running state for the right side, matching setDeviceToRouterTesting except that the failure
     * mark is set to GONE rather than INVISIBLE.
     */
    private fun setRouterToInternetTesting() {
        if (!isAdded) {
            return
        }
        // 路由到宽带按钮布局
        mRouterToInternetButton!!.isEnabled = false
        mRouterToInternetButton!!.isSelected = true
        // 路由到宽带文字
        mTestRouterToInternetTextView!!.isEnabled = false
        mTestRouterToInternetTextView!!.isSelected = true
        mTestRouterToInternetTextView!!.text = getString(R.string.trans0045)
        // 路由到宽带测试失败
        mRouterToInternetFailureHintView!!.visibility = View.INVISIBLE
        // 路由到宽带加载动画
        if (mRouterToInternetTestProgress != null) {
            ViewUtils.setLoading(mRouterToInternetTestProgress!!, true)
        }
        // 路由到宽带测试结果展示布局
        mRouterToInternetTestDetailShowView!!.visibility = View.GONE
        mRouterToInternetDivider.visibility = View.GONE
        // 路由到宽带的进度条
        mRightRectangleProgressView!!.start(
            ContextCompat.getColor(
                activity!!,
                R.color.bg_speed_test_line_start
            )
        )
        mRightTestFailureView!!.visibility = View.GONE
    }

    /**
     * Failure state for the right side. Unlike the left-side failure state, it leaves the
     * device-to-router controls alone; pollWanSpeedEnd restores them after calling it.
     */
    private fun setRouterToInternetTestFailure() {
        if (!isAdded) {
            return
        }
        // 路由到宽带按钮布局
        mRouterToInternetButton!!.isEnabled = true
        mRouterToInternetButton!!.isSelected = false
        // 路由到宽带文字
        mTestRouterToInternetTextView!!.isEnabled = true
        mTestRouterToInternetTextView!!.isSelected = false
        mTestRouterToInternetTextView!!.text = getString(R.string.trans0279)
        // 路由到宽带测试失败
        mRouterToInternetFailureHintView!!.visibility = View.VISIBLE
        // 路由到宽带加载动画
        if (mRouterToInternetTestProgress != null) {
            ViewUtils.setLoading(mRouterToInternetTestProgress!!, false)
        }
        // 路由到宽带测试结果展示布局
        mRouterToInternetTestDetailShowView!!.visibility = View.GONE
        mRouterToInternetDivider.visibility = View.GONE
        // 路由到宽带的进度条
        if (context != null) {
            mRightRectangleProgressView!!.stop(
                ContextCompat.getColor(
                    activity!!, R.color.bg_speed_test_line_disable
                )
            )
        }
        mRightRectangleProgressView!!.setSelectedCount(0)
        mRightTestFailureView!!.visibility = View.VISIBLE
    }

    /**
     * Success state for the right side: the result panel and divider are shown, and the bar stops
     * in the start color and is reset.
     */
    private fun setRouterToInternetTestSuccess() {
        if (!isAdded) {
            return
        }
        // 路由到宽带按钮布局
        mRouterToInternetButton!!.isEnabled = true
        mRouterToInternetButton!!.isSelected = false
        // 路由到宽带文字
        mTestRouterToInternetTextView!!.isEnabled = true
        mTestRouterToInternetTextView!!.isSelected = false
        mTestRouterToInternetTextView!!.text = getString(R.string.trans0279)
        // 路由到宽带测试失败
        mRouterToInternetFailureHintView!!.visibility = View.INVISIBLE
        // 路由到宽带加载动画
        if (mRouterToInternetTestProgress != null) {
            ViewUtils.setLoading(mRouterToInternetTestProgress!!, false)
        }
        // 路由到宽带测试结果展示布局
        mRouterToInternetTestDetailShowView!!.visibility = View.VISIBLE
        mRouterToInternetDivider.visibility = View.VISIBLE
        // 路由到宽带的进度条
        mRightRectangleProgressView!!.stop(
            ContextCompat.getColor(
                activity!!,
                R.color.bg_speed_test_line_start
            )
        )
        mRightRectangleProgressView!!.reset()
        mRightTestFailureView!!.visibility = View.INVISIBLE
    }

    /**
     * 转换结果显示到界面上
     *
     * @param bandwidth speed
     */
    private fun setTextViewText(bandwidth: Long, valueView: TextView, unitView: TextView) {
        // Formats the speed with formatBandwidth and shows the number with at most one fractional
        // digit beside its unit; a missing speed arrives as 0.
        val meshWanSpeed = NetworkUtils2.formatBandwidth(bandwidth.toDouble(), 4)
        val df = DecimalFormat("##0.#")
        valueView.text = df.format(meshWanSpeed.number)
        unitView.text = meshWanSpeed.unit
    }

    override fun onStop() {
        super.onStop()
        if (activity == null) {
            return
        }
        // Cancellation runs only when the activity is finishing; a plain stop leaves the WAN
        // request, queued polls and iperf thread running.
        if (activity!!.isFinishing) {
            if (mRouterToInternetRequest != null) {
                mRouterToInternetRequest!!.cancel()
                mRouterToInternetRequest = null
            }
            if (mWanSpeedTestHandler != null) {
                // Code 9 is the only code posted on this handler, so this removes any pending
                // poll.
                mWanSpeedTestHandler!!.removeMessages(9)
            }
            if (mRequestRouterMetaGet != null) {
                mRequestRouterMetaGet!!.cancel()
                mRequestRouterMetaGet = null
            }
            cancelIperfTest()
        }
    }

    /**
     * Interrupts and forgets the iperf thread; nulling the field makes onIperfReturn drop any
     * later line.
     */
    private fun cancelIperfTest() {
        if (mIperfTask == null) return
        mIperfTask!!.cancel()
        mIperfTask = null
    }

    /**
     * Turns raw iperf output into an IperfReturnModel, or null on any failure. Text before the
     * first '{' is cut, tabs and newlines are removed, the ends are trimmed, and a missing closing
     * brace is added. Example: out: {TAB"a":1 followed by a newline becomes {"a":1, then {"a":1}.
     * A null input, or one with no '{' (indexOf gives -1), throws inside the try and yields null.
     */
    private fun parseIperfResult(raw: String?): IperfReturnModel? {
        var returnModel: IperfReturnModel? = null
        try {
            var line: String? =
                raw!!.substring(raw.indexOf("{"))
            line = line!!.replace("\t".toRegex(), "")
            line = line.replace("\n".toRegex(), "")
            line = line.trim { it <= ' ' }
            if (!line.startsWith("{")) {
                line = "{$line"
            }
            if (!line.endsWith("}")) {
                line = "$line}"
            }
            returnModel = GsonUtils.INSTANCE.gson()
                .fromJson(line, IperfReturnModel::class.java)
        } catch (e: Exception) {
            Log.v("APP_DEBUG", "iperf fail")
        }
        return returnModel
    }

    /**
     * Registers with LocalBroadcastManager only, so only broadcasts sent through it in this
     * process reach the receiver; onDestroyView removes the registration.
     */
    private fun registerMeshChangeReceiver() {
        val filter = IntentFilter("com.merkcu.mesh.changed")
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(mMeshChangeReceiver, filter)
    }
}
