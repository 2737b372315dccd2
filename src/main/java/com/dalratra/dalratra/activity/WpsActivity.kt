/*
 * Sends a request to start WPS on the currently shown mesh when the start button is tapped. On
 * success, the button is locked for a 120-second countdown that shows the remaining seconds, and
 * it is re-enabled when the countdown ends. pendingRequest blocks duplicate requests until the
 * listener's cleanup clears it. onDestroy cancels both the request and the timer.
 */
package com.dalratra.dalratra.activity

import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Button
import com.laki.wifi.R
import com.dalratra.dalratra.model.response.BooleanResponse
import com.dalratra.dalratra.net.BaseRequest
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.util.UiUtils

class WpsActivity : TitleBarActivity() {
    private lateinit var startButton: Button
    private var pendingRequest: BaseRequest<*>? = null
    private var countDownTimer: CountDownTimer? = null

    private val countdownMillis = 120_000L
    private val intervalMillis = 1_000L

    /**
     * Rounds the button's background on every state of its StateListDrawable. Each
     * GradientDrawable child gets a 5dp radius on all eight corner values (x and y for four
     * corners). The casts throw if the background is not a StateListDrawable.
     */
    private fun roundStartButtonCorners() {
        val selector = startButton.background as StateListDrawable
        val container = selector.constantState as DrawableContainer.DrawableContainerState
        val radius = UiUtils.INSTANCE.dpToPx(this, 5).toFloat()
        for (state in container.children) {
            if (state is GradientDrawable) {
                state.cornerRadii = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
            }
        }
    }

    private fun beginCountdown() {
        startButton.isEnabled = false
        // The initial label uses 120_000 / 1_000 = 120, so it reads "(120s)".
        startButton.text = getString(R.string.trans0467) +
            "(" + (countdownMillis / intervalMillis) + "s)"

        countDownTimer = object : CountDownTimer(countdownMillis, intervalMillis) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 119_400 ms left shows as 119s.
                startButton.text = getString(R.string.trans0467) +
                    "(" + (millisUntilFinished / intervalMillis) + "s)"
            }

            override fun onFinish() {
                countDownTimer?.cancel()
                countDownTimer = null
                startButton.isEnabled = true
                startButton.text = getString(R.string.trans0467)
            }
        }.also {
            it.start()
        }
    }

    private fun requestWpsStart() {
        val meshId = UtilsManager.getInstance(this).getShownMeshId()
        // A tap while a request is still pending is ignored, so requests never stack.
        if (pendingRequest != null) {
            return
        }
        showLoadingPopup(startButton)
        pendingRequest = Server.getInstance().meshWpsStart(this, meshId, object : DefaultAuthVolleyListener<BooleanResponse>(this) {
            override fun onSuccess(response: BooleanResponse) {
                beginCountdown()
            }

            // Clearing pendingRequest here is what lets the next tap send a new request; the
            // loading popup is dismissed at the same point.
            override fun cleanup() {
                super.cleanup()
                pendingRequest = null
                dismissPopup()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wps)

        startButton = findViewById(R.id.btn_start)
        roundStartButtonCorners()
        startButton.setOnClickListener {
            requestWpsStart()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops pending callbacks and timer ticks from touching the button after the
        // activity is destroyed.
        pendingRequest?.cancel()
        pendingRequest = null
        countDownTimer?.cancel()
        countDownTimer = null
    }
}
