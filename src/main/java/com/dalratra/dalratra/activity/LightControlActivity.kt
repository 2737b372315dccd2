/*
 * Shows and edits one mesh's light schedule: an on/off switch plus an off time and an on time,
 * loaded from and saved to the server for the mesh id that UtilsManager reports. loadLightControl
 * fills the switch and both time labels. The time rows open SelectDatePopupActivity, and
 * onActivityResult writes the picked "hour:minute" back into a label. saveLightControl sends the
 * switch value with the current label text, and a successful save closes the screen. loadRequest
 * and updateRequest each block a second call of the same kind while one is pending, onStop cancels
 * both, and scheduleLoaded makes onStart retry a load that never succeeded.
 */
package com.dalratra.dalratra.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.laki.wifi.R
import com.dalratra.dalratra.model.response.BooleanResponse
import com.dalratra.dalratra.model.response.LedTimeLimitResponse
import com.dalratra.dalratra.model.response.ResultResponse
import com.dalratra.dalratra.net.BaseRequest
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.view.SlideSwitch
import org.json.JSONObject

class LightControlActivity : TitleBarActivity() {
    private lateinit var switchControl: SlideSwitch
    private lateinit var offTimeLayout: View
    private lateinit var offTimeText: TextView
    private lateinit var onTimeLayout: View
    private lateinit var onTimeText: TextView
    private lateinit var saveText: TextView

    /**
     * Non-null while a load is pending; loadLightControl starts nothing while it is set, and
     * cleanup or onStop resets it.
     */
    private var loadRequest: BaseRequest<*>? = null
    private var updateRequest: BaseRequest<*>? = null

    /**
     * Enabled value last received from the server; the switch's close callback uses it to decide
     * whether turning off needs an upload.
     */
    private var enabledState = false
    /**
     * Set only by a successful load, so onStart fetches again after a stop interrupted the first
     * request.
     */
    private var scheduleLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_light_control)

        initViews()

        // onStart also calls loadLightControl right after this, but that second call does nothing
        // because loadRequest is already set.
        loadLightControl()
    }

    override fun onStart() {
        super.onStart()

        // Start the load again if an earlier one was cancelled before it finished.
        if (!scheduleLoaded) {
            loadLightControl()
        }
    }

    override fun onStop() {
        super.onStop()

        loadRequest?.cancel()
        loadRequest = null

        updateRequest?.cancel()
        updateRequest = null
    }

    private fun initViews() {
        switchControl = findViewById(R.id.switch_light_control)
        switchControl.setSlideListener(object : SlideSwitch.SlideListener {
            override fun open(view: View) {
                showTimeLayouts(true)
            }

            // Turning off hides the time rows and, if the server had the schedule enabled, saves
            // at once with enabled false; turning on only shows the rows and waits for Save.
            override fun close(view: View) {
                showTimeLayouts(false)
                // Only upload when enabled state in server is true.
                if (enabledState) {
                    saveLightControl(false)
                }
            }
        })
        offTimeLayout = findViewById(R.id.layout_light_off)
        offTimeLayout.setOnClickListener { view -> onOffTimeClick(view) }
        offTimeText = findViewById(R.id.text_light_off)
        onTimeText = findViewById(R.id.text_light_on)
        onTimeLayout = findViewById(R.id.layout_light_on)
        onTimeLayout.setOnClickListener { view -> onOnTimeClick(view) }
        saveText = findViewById(R.id.text_save)
        saveText.setOnClickListener { view -> onSaveClick(view) }
    }

    private fun onOffTimeClick(view: View) {
        val time = offTimeText.text.toString().trim()
        openTimePicker(time, REQUEST_OFF_TIME)
    }

    private fun onOnTimeClick(view: View) {
        val time = onTimeText.text.toString().trim()
        openTimePicker(time, REQUEST_ON_TIME)
    }

    private fun onSaveClick(view: View) {
        saveLightControl(true)
    }

    /**
     * Does nothing when a load is already pending or no mesh id is shown; a response without an
     * enabled value counts as false.
     */
    private fun loadLightControl() {
        val meshId = UtilsManager.getInstance(this).getShownMeshId()
        if (loadRequest == null && !TextUtils.isEmpty(meshId)) {
            showLoadingPopup(switchControl)
            loadRequest = Server.getInstance().meshLightControlGet(this, meshId, object : DefaultAuthVolleyListener<ResultResponse<LedTimeLimitResponse>>(this) {
                override fun onSuccess(response: ResultResponse<LedTimeLimitResponse>) {
                    scheduleLoaded = true
                    // Init the switch state.
                    enabledState = response.response?.enabled ?: false
                    switchControl.state = enabledState
                    showTimeLayouts(enabledState)

                    // Init time information.
                    offTimeText.text = response.response?.beginTime
                    onTimeText.text = response.response?.endTime
                }

                override fun onFailure(errorPrompt: ErrorPrompt) {
                    super.onFailure(errorPrompt)
                    // Shows the network error view; hideNetworkErrorView hides it and calls
                    // loadLightControl again.
                    toggleNetworkError(true)
                }

                override fun cleanup() {
                    super.cleanup()
                    dismissPopup()
                    loadRequest = null
                }
            })
        }
    }

    private fun showTimeLayouts(show: Boolean) {
        if (show) {
            saveText.visibility = View.VISIBLE
            offTimeLayout.visibility = View.VISIBLE
            onTimeLayout.visibility = View.VISIBLE
        } else {
            saveText.visibility = View.GONE
            offTimeLayout.visibility = View.GONE
            onTimeLayout.visibility = View.GONE
        }
    }

    /**
     * The current label text goes in as "time", and requestCode tells onActivityResult which label
     * to fill.
     */
    private fun openTimePicker(time: String, requestCode: Int) {
        val intent = Intent(this, SelectDatePopupActivity::class.java)
        intent.putExtra("time", time)
        startActivityForResult(intent, requestCode)
    }

    /**
     * Sends begin_time from the off label and end_time from the on label, the same mapping
     * loadLightControl reads back; Save passes true and switching off passes false.
     */
    private fun saveLightControl(enabled: Boolean) {
        val meshId = UtilsManager.getInstance(this).getShownMeshId()
        if (updateRequest == null && !TextUtils.isEmpty(meshId)) {
            val json = JSONObject()
            json.put("mesh_id", meshId)
            json.put("enabled", enabled)
            json.put("begin_time", offTimeText.text.toString())
            json.put("end_time", onTimeText.text.toString())

            showLoadingPopup(switchControl)
            updateRequest = Server.getInstance().meshLightControlUpdate(this, json.toString(), object : DefaultAuthVolleyListener<BooleanResponse>(this) {
                override fun onSuccess(response: BooleanResponse) {
                    // Save success.
                    finish()
                }

                override fun onFailure(errorPrompt: ErrorPrompt) {
                    super.onFailure(errorPrompt)
                    // A failed disable turns the switch back on and shows the rows again, matching
                    // the server, which still has the schedule enabled.
                    if (!enabled) {
                        // Reset to enabled state
                        switchControl.state = true
                        showTimeLayouts(true)
                    }
                }

                override fun cleanup() {
                    super.cleanup()
                    dismissPopup()
                    updateRequest = null
                }
            })
        }
    }

    override fun hideNetworkErrorView() {
        super.hideNetworkErrorView()

        toggleNetworkError(false)

        loadLightControl()
    }

    /**
     * Any request code other than REQUEST_OFF_TIME fills the on label. Missing extras become empty
     * strings, so hour "7" with no minute yields "7:".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            val hour = data?.getStringExtra("hour") ?: ""
            val minute = data?.getStringExtra("minute") ?: ""
            if (requestCode == REQUEST_OFF_TIME) {
                offTimeText.text = "$hour:$minute"
            } else {
                onTimeText.text = "$hour:$minute"
            }
        }
    }

    companion object {
        /**
         * Request codes that tell the two picker launches apart when their results come back.
         */
        private const val REQUEST_OFF_TIME = 42
        private const val REQUEST_ON_TIME = 43
    }
}
