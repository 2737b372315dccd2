/*
 * Shows one mesh client device's live speeds, total traffic and limit states, and lets the user
 * rename it, add it to the blacklist, or open its speed, time, website and info screens. The
 * device is identified by intent extras, and a MAC address is required. On each resume the
 * activity posts a device-list query filtered by type and online status, then binds the entry
 * whose MAC matches. DeviceHandler re-runs the query five seconds after each success, and after a
 * failure once data exists, so the screen polls while visible until onStop removes the pending
 * message. Each request field is non-null only while its call is in flight, blocks duplicate
 * calls, and is cleared in that listener's cleanup, which also dismisses the loading popup.
 */
package com.dalratra.dalratra.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.laki.wifi.R

import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.NumberUnit
import com.dalratra.dalratra.model.response.DevicesResponse
import com.dalratra.dalratra.model.response.RouterDeviceListResponse
import com.android.volley.Request
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.util.NetworkUtils2
import com.dalratra.dalratra.util.UiUtils
import com.dalratra.dalratra.view.CenterPopupDialog
import com.dalratra.dalratra.view.InputDialog

import org.apache.commons.lang3.StringUtils

import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DeviceDetailActivity : BaseActivity() {

    /**
     * These views are assigned in onCreate and later dereferenced with !!, so bindDeviceInfo
     * depends on onCreate having found them first.
     */
    private var downSpeedView: TextView? = null
    private var downSpeedUnitView: TextView? = null
    private var upSpeedView: TextView? = null
    private var upSpeedUnitView: TextView? = null
    private var totalTrafficView: TextView? = null
    private var totalTrafficUnitView: TextView? = null
    private var speedLimitedView: TextView? = null
    private var timeLimitedView: TextView? = null
    private var websiteLimitedView: TextView? = null
    private var topTitleView: TextView? = null

    /**
     * Created only after the MAC check in onCreate; its message 1 triggers a re-fetch without the
     * loading popup.
     */
    private var handler: DeviceHandler? = null
    /**
     * Each of the three request fields is checked to skip a second call of the same kind and reset
     * to null in cleanup and in onStop.
     */
    private var blackListRequest: Request<*>? = null
    private var deviceGetRequest: Request<*>? = null
    /**
     * Key used to pick this device out of the list response and sent in the blacklist and rename
     * bodies.
     */
    private var macAddress: String? = null

    private var ipAddress: String? = null
    private var deviceName: String? = null
    private var updateRequest: Request<*>? = null
    private var deviceType: String? = null
    lateinit var mDeviceNameView: TextView
    /**
     * Latest matching entry, possibly passed in by the launcher; null means no data yet, which
     * decides whether the loading popup shows and whether a failure shows the error view or
     * schedules a retry.
     */
    private var deviceResponse: DevicesResponse? = null
    private var isThisPhone = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_detail)
        mDeviceNameView = findViewById(R.id.text_device_name)
        downSpeedView = findViewById(R.id.text_internet_down)
        downSpeedUnitView = findViewById(R.id.text_internet_down_unit)
        upSpeedView = findViewById(R.id.text_internet_up)
        upSpeedUnitView = findViewById(R.id.text_internet_up_unit)
        totalTrafficView = findViewById(R.id.text_total_traffic)
        totalTrafficUnitView = findViewById(R.id.text_total_traffic_unit)
        speedLimitedView = findViewById(R.id.text_speed_limited)
        timeLimitedView = findViewById(R.id.text_time_limited)
        websiteLimitedView = findViewById(R.id.text_website_limited)
        topTitleView = findViewById(R.id.text_top_title)
        topTitleView?.setOnClickListener(View.OnClickListener { onBackPressed() })

        mDeviceNameView.setOnClickListener(View.OnClickListener { showRenameDialog() })
        findViewById<View>(R.id.layout_time_limited).setOnClickListener(View.OnClickListener { openTimeLimit() })
        findViewById<View>(R.id.layout_website_limited).setOnClickListener(View.OnClickListener { openParentControl() })
        findViewById<View>(R.id.text_black_list).setOnClickListener(View.OnClickListener { showBlackListDialog() })
        findViewById<View>(R.id.layout_speed_limited).setOnClickListener(View.OnClickListener { openSpeedLimit() })
        findViewById<View>(R.id.layout_device_info).setOnClickListener(View.OnClickListener { openDeviceInfo() })

        // Extras are read after the listeners are installed, and an empty MAC finishes the screen
        // before any binding or handler creation.
        deviceType = intent.getStringExtra("extraDeviceType")
        macAddress = intent.getStringExtra("extraMacAddress")
        ipAddress = intent.getStringExtra("extraIpAddress")
        deviceResponse = intent.getParcelableExtra("extraDeviceResponse")
        if (TextUtils.isEmpty(macAddress)) {
            finish()
            return
        }
        // Runs even when no parcelable device was passed, so the this-phone flag and wired layout
        // are still set; the stats are left untouched in that case.
        bindDeviceInfo(deviceResponse)
        handler = DeviceHandler(this)
    }

    override fun onResume() {
        super.onResume()
        // The popup appears only when nothing is bound yet; if a fetch is already in flight the
        // guard makes this a no-op.
        fetchDeviceList(deviceResponse == null)
    }

    /**
     * Fields are nulled here as well as in cleanup, so the duplicate guards do not block the fetch
     * that the next onResume sends.
     */
    override fun onStop() {
        super.onStop()
        blackListRequest?.cancel()
        blackListRequest = null

        deviceGetRequest?.cancel()
        deviceGetRequest = null

        updateRequest?.cancel()
        updateRequest = null

        // Removing message 1 stops the five-second polling loop until onResume restarts it.
        handler!!.removeMessages(1)
    }

    /**
     * Builds a body such as {"mesh_id":"…","filters":[{"type":deviceType,"status":["online"]}]};
     * mesh_id is omitted when blank, and org.json drops the type key when deviceType is null.
     */
    private fun fetchDeviceList(showLoading: Boolean) {
        if (deviceGetRequest != null) {
            return
        }
        val meshId = UtilsManager.getInstance(this).getShownMeshId()
        val body = JSONObject()
        val filter = JSONObject()
        val filters = JSONArray()
        val status = JSONArray()
        try {
            if (meshId.isNotBlank()) {
                body.put("mesh_id", meshId)
            }
            filter.put("type", deviceType)
            status.put("online")
            filter.put("status", status)
            filters.put(filter)
            body.put("filters", filters)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        if (showLoading) {
            mDeviceNameView.post(Runnable { showLoadingPopup(mDeviceNameView) })
        }
        deviceGetRequest = Server.getInstance().meshDeviceGet(body.toString(), object : DefaultAuthVolleyListener<RouterDeviceListResponse>(this) {
            // Without bound data the error view is shown, and hiding it re-fetches. With data, the
            // stale values stay and the query is retried after 5000 ms.
            override fun onFailure(errorPrompt: ErrorPrompt) {
                super.onFailure(errorPrompt)
                if (deviceResponse == null) {
                    toggleNetworkError(true)
                } else {
                    handler!!.sendEmptyMessageDelayed(1, 5000)
                }
            }

            // Linear scan by MAC where the first match wins; if the device is missing, for example
            // because it is no longer online, the old values stay and polling continues.
            override fun onSuccess(response: RouterDeviceListResponse) {
                if (!response.devicesResponses.isEmpty()) {
                    for (responses in response.devicesResponses) {
                        if (macAddress != null && macAddress == responses.mac) {
                            deviceResponse = responses
                            bindDeviceInfo(deviceResponse)
                            break
                        }
                    }
                }
                handler!!.sendEmptyMessageDelayed(1, 5000)
            }

            override fun cleanup() {
                super.cleanup()
                deviceGetRequest = null
                mDeviceNameView.post(Runnable { dismissPopup() })
            }
        })
    }

    /**
     * precision is passed to formatBandwidth, but the display always shows one decimal digit in
     * the default locale, e.g. 12.345 becomes "12.3" and 7 becomes "7.0".
     */
    private fun setTrafficText(speed: Long, precision: Int, valueView: TextView, unitView: TextView) {
        val numberUnit: NumberUnit = NetworkUtils2.formatBandwidth(speed.toDouble(), precision)
        valueView.text = DecimalFormat("##0.0").format(numberUnit.number)
        unitView.text = numberUnit.unit
    }

    /**
     * updateWiredLayout reads the deviceResponse field rather than this parameter; both callers
     * pass that field, so the two match.
     */
    private fun bindDeviceInfo(device: DevicesResponse?) {
        val localIp = NetworkUtils2.getWifiIpAddress()
        // When the device's IP equals the address from NetworkUtils2.getWifiIpAddress, isThisPhone
        // is set. Nothing here sets it back to false.
        if (localIp.equals(ipAddress, ignoreCase = true)) {
            isThisPhone = true
        }
        updateWiredLayout()
        if (device == null) {
            return
        }
        deviceName = device.name
        mDeviceNameView.text = device.name
        val traffic = device.onlineInfo?.traffic
        // Missing traffic counts as zero. For example, downLoad 3000 plus upload 1000 sends 4000
        // to the formatter with precision 1.
        val totalTraffic = if (traffic != null) traffic.downLoad + traffic.upload else 0L
        val speed = device.onlineInfo?.realTimeSpeed
        val downSpeed = if (speed != null) speed.down else 0L
        val upSpeed = if (speed != null) speed.up else 0L
        val isLimited = device.speedLimit?.isLimited
        val isTimeLimited = device.isTimeLimit
        val isParentControl = device.parentControl?.isParentControl
        setTrafficText(downSpeed, 2, downSpeedView!!, downSpeedUnitView!!)
        setTrafficText(upSpeed, 2, upSpeedView!!, upSpeedUnitView!!)
        setTrafficText(totalTraffic, 1, totalTrafficView!!, totalTrafficUnitView!!)
        // Comparing with true makes a null flag show the same text as false: trans0041 when set,
        // trans0017 otherwise.
        speedLimitedView!!.text = if (isLimited == true) getString(R.string.trans0041) else getString(R.string.trans0017)
        timeLimitedView!!.text = if (isTimeLimited == true) getString(R.string.trans0041) else getString(R.string.trans0017)
        websiteLimitedView!!.text = if (isParentControl == true) getString(R.string.trans0041) else getString(R.string.trans0017)
    }

    /**
     * 添加黑名单
     */
    private fun requestAddToBlackList() {
        mDeviceNameView.post(Runnable { showLoadingPopup(mDeviceNameView) })
        if (blackListRequest != null) {
            return
        }
        val meshId = UtilsManager.getInstance(this).getShownMeshId()
        // The body is {"mesh_id":"…","devices":[{"mac":macAddress,"name":shown name}]}, using
        // whatever name the view currently displays.
        val meshReq = JSONObject()
        val array = JSONArray()
        val item = JSONObject()
        try {
            item.put("mac", macAddress)
            item.put("name", mDeviceNameView.text)
            array.put(item)
            meshReq.put("mesh_id", meshId)
            meshReq.put("devices", array)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        blackListRequest = Server.getInstance().meshBlackListAdd(meshReq.toString(), object : DefaultAuthVolleyListener<String>(this) {
            // Returns the activity's own launching intent with the MAC and extraAddBlackList=true
            // as RESULT_OK and closes, so the caller can drop the device.
            override fun onSuccess(response: String) {
                val intent: Intent = intent
                intent.putExtra("extraMacAddress", macAddress)
                intent.putExtra("extraAddBlackList", true)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }

            override fun cleanup() {
                super.cleanup()
                blackListRequest = null
                mDeviceNameView.post(Runnable { dismissPopup() })
            }
        })
    }

    /**
     * 黑名单添加对话框
     */
    private fun showBlackListDialog() {
        // A device marked isThisPhone cannot be blacklisted; a toast is shown instead.
        if (isThisPhone) {
            showToast(getString(R.string.trans0047))
            return
        }
        val dialog = CenterPopupDialog(this, null, R.drawable.img_warning, null, getString(R.string.trans0036), getString(R.string.trans0024), getString(R.string.trans0025))
        // The confirm dialog is dismissed before the request starts; the request's loading popup
        // is anchored on the name view instead.
        dialog.setPositiveClickListener(View.OnClickListener {
            dialog.dismiss()
            requestAddToBlackList() // 丢进黑名单
        })
        dialog.show()
        dialog.setPositiveTextColor()
    }

    /**
     * MAC and IP come from the bound response rather than the intent extras, so they are null
     * until a device has been bound.
     */
    private fun openDeviceInfo() {
        val intent = Intent(this@DeviceDetailActivity, DeviceInfoActivity::class.java)
        intent.putExtra("extraDevice", deviceResponse)
        intent.putExtra("extraDeviceType", deviceType)
        intent.putExtra("extraMacAddress", deviceResponse?.mac)
        intent.putExtra("extraIpAddress", deviceResponse?.ip)
        startActivity(intent)
    }

    private fun showRenameDialog() {
        val currentName = mDeviceNameView.text.toString()
        // Input is capped at 20 characters by the filter, matching the limit given to
        // getAliasError; confirm starts enabled only when a name already exists.
        val dialog = InputDialog(this, getString(R.string.trans0005), currentName, null, null,
            arrayOf(InputFilter.LengthFilter(20)), getString(R.string.trans0024), !StringUtils.isEmpty(currentName), false, null)
        dialog.setListener(View.OnClickListener { v ->
            val aliasText: String = dialog.getInput().trim { it <= ' ' }.toString()
            val aliasError = NetworkUtils2.getAliasError(this@DeviceDetailActivity, aliasText, 20)
            if (!StringUtils.isEmpty(aliasError)) {
                NetworkUtils2.hideKeyboard(this@DeviceDetailActivity, v)
                showToast(aliasError)
                return@OnClickListener
            }
            updateDeviceName(aliasText, dialog)
        })
        dialog.setTextWatcher(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                    // Keeps confirm disabled while the field is empty.
                    dialog.setConfirmEnabled(charSequence != null && charSequence.isNotEmpty())
            }

            override fun afterTextChanged(editable: Editable) {
            }
        })
        dialog.show()
    }

    private fun openParentControl() {
        // Does nothing until a device has been bound; the restriction mode is added only when
        // parentControl is present.
        if (deviceResponse == null) return
        val intent = Intent(this@DeviceDetailActivity, ParentControlActivity::class.java)
        if (deviceResponse!!.parentControl != null) {
            intent.putExtra("extraWebsiteRestrictionMode", deviceResponse!!.parentControl!!.websiteRestrictionMode)
        }
        intent.putExtra("extraDeviceMacId", deviceResponse!!.mac)
        startActivity(intent)
    }

    private fun openSpeedLimit() {
        if (deviceResponse == null) return
        val intent = Intent(this@DeviceDetailActivity, SpeedLimitedActivity::class.java)
        intent.putExtra("extraMacAddress", deviceResponse!!.mac)
        if (deviceResponse!!.speedLimit != null) {
            // The current speed limit is passed as a Gson JSON string. Request code 15 ties the
            // result back to onActivityResult.
            intent.putExtra("extraSpeedLimitResponse", GsonUtils.INSTANCE.gson().toJson(deviceResponse!!.speedLimit))
        }
        startActivityForResult(intent, 15)
    }

    private fun openTimeLimit() {
        if (deviceResponse == null) return
        val intent = Intent(this@DeviceDetailActivity, TimeLimitedActivity::class.java)
        intent.putExtra("extraDeviceMacId", deviceResponse!!.mac)
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Activity.RESULT_OK == resultCode) {
            // Only a RESULT_OK for code 15 is handled; the "speedLimit" extra updates the label at
            // once instead of waiting for the next poll.
            if (requestCode == 15) {
                val isLimited = data!!.getBooleanExtra("speedLimit", false)
                speedLimitedView!!.text = if (isLimited) getString(R.string.trans0041) else getString(R.string.trans0017)
            }
        }
    }

    /**
     * When a name is known from a bind or a rename, it is returned with the IP as RESULT_OK so the
     * caller can update its list; otherwise the default back behaviour runs.
     */
    override fun onBackPressed() {
        if (deviceName != null && deviceName!!.isNotEmpty()) {
            val intent = Intent()
            intent.putExtra("extraDeviceName", deviceName)
            intent.putExtra("extraIpAddress", ipAddress)
            setResult(Activity.RESULT_OK, intent)
            finish()
            return
        }
        super.onBackPressed()
    }

    /**
     * The parameter shadows the field, hence this@DeviceDetailActivity when storing it. The dialog
     * closes only on success, so after a failure it stays open for another try.
     */
    private fun updateDeviceName(deviceName: String, dialog: Dialog) {
        if (updateRequest != null) return
        if (macAddress != null) {
            mDeviceNameView.post(Runnable { showLoadingPopup(mDeviceNameView) })
            val meshReq = buildUpdateRequestBody(macAddress!!, deviceName)
            updateRequest = Server.getInstance().meshDeviceUpdate(meshReq, object : DefaultAuthVolleyListener<String>(this) {
                override fun onSuccess(response: String) {
                    mDeviceNameView.text = deviceName
                    this@DeviceDetailActivity.deviceName = deviceName
                    dialog.dismiss()
                }

                override fun cleanup() {
                    super.cleanup()
                    updateRequest = null
                    mDeviceNameView.post(Runnable { dismissPopup() })
                }
            })
        }
    }

    /**
     * Produces a body such as {"device":{"mac":"…","name":"Kitchen"},"mesh_id":"…"}.
     */
    private fun buildUpdateRequestBody(macAddress: String, deviceName: String): String {
        val bodyRoot = JSONObject()
        val body = JSONObject()
        try {
            body.put("mac", macAddress)
            body.put("name", deviceName)
            val meshId = UtilsManager.getInstance(this).getShownMeshId()
            bodyRoot.put("device", body)
            bodyRoot.put("mesh_id", meshId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return bodyRoot.toString()
    }

    private fun updateWiredLayout() {
        val band = deviceResponse?.onlineInfo?.band
        // Case-insensitive match on the band, so "Wired" and "WIRED" both hide the speed and
        // traffic panels.
        val isWired = band?.lowercase(Locale.getDefault()) == "wired"
        val speedLayout = findViewById<View>(R.id.layout_speed)
        val totalTrafficLayout = findViewById<View>(R.id.layout_total_traffic)
        if (isWired) {
            speedLayout.visibility = View.GONE
            totalTrafficLayout.visibility = View.GONE
            // Wired devices get an 82 dp top margin on the name and a connector icon left of it
            // with the edit icon on the right. The else branch restores only visibility.
            val params = mDeviceNameView.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = UiUtils.INSTANCE.dpToPx(this, 82)
            mDeviceNameView.layoutParams = params
            mDeviceNameView.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(this, R.drawable.ic_connector),
                null,
                ContextCompat.getDrawable(this, R.drawable.ic_edit),
                null
            )
        } else {
            speedLayout.visibility = View.VISIBLE
            totalTrafficLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Bound to the main looper and holds the activity weakly, so a delayed poll does not keep a
     * finished activity alive; a cleared reference skips the fetch.
     */
    class DeviceHandler(activity: DeviceDetailActivity) : Handler(Looper.getMainLooper()) {
        private val activityRef: WeakReference<DeviceDetailActivity?>

        init {
            activityRef = WeakReference<DeviceDetailActivity?>(activity)
        }

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // message 1 polls the device list again
            if (msg.what == 1) {
                val activity: DeviceDetailActivity? = activityRef.get()
                activity?.fetchDeviceList(false)
            }
        }
    }

    /**
     * When the error view is hidden, the list is fetched again with the loading popup and the
     * error state is switched off.
     */
    override fun hideNetworkErrorView() {
        super.hideNetworkErrorView()
        fetchDeviceList(true)
        toggleNetworkError(false)
    }

}
