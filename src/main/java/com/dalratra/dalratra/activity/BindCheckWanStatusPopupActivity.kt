/*
 * Shows an animated popup while the mesh WAN status is fetched, then moves to the bind network
 * normal or abnormal page. Each onResume starts the animation and sends a request. The request
 * field prevents duplicate requests, and onStop cancels the pending one. On success the result is
 * shown after a two second delay, then the page forwards the router and, when flagged, the Wi-Fi
 * and admin credentials from its own intent and finishes. On failure the animation layout is
 * swapped for an error layout with a message chosen by error code. The back button is ignored, so
 * the popup leaves only through navigation or the success path.
 */
package com.dalratra.dalratra.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.Request
import com.laki.wifi.R
import com.dalratra.dalratra.model.response.MeshIsWanConnectedResponse
import com.dalratra.dalratra.model.response.Router
import com.dalratra.dalratra.model.response.WanStatusResponse
import com.dalratra.dalratra.net.DefaultVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server

class BindCheckWanStatusPopupActivity : BaseActivity() {
    var failedHintText2: TextView? = null
    var mAnimationLayout: View? = null
    var mNetworkErrorLayout: View? = null
    private var checkWanImage: ImageView? = null
    private var animationDrawable: AnimationDrawable? = null
    private var wifiName: String? = null
    private var wifiPassword: String? = null
    private var adminPassword: String? = null
    /**
     * Read from the incoming intent and passed on to either result page. The Wi-Fi and admin
     * credentials are forwarded only when this is true.
     */
    private var internetAbnormalFromUpperLayer = false
    /**
     * Non-null while a status request is pending. It is cleared by onFailure and onStop, which
     * allows the next requestWanStatus call to send again.
     */
    private var request: Request<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_check_wan_status_popup)

        window.statusBarColor = Color.TRANSPARENT

        checkWanImage = findViewById<ImageView?>(R.id.image_check_wan)

        mAnimationLayout = findViewById(R.id.layout_animation)
        mNetworkErrorLayout = findViewById(R.id.layout_network_error)

        failedHintText2 = findViewById<TextView>(R.id.text_failed_hint)
        val reloadText = findViewById<TextView>(R.id.text_reload)
        reloadText.setOnClickListener {
            hideNetworkErrorView()
        }

        val intent = getIntent()
        // get from intent
        internetAbnormalFromUpperLayer =
            intent.getBooleanExtra("extraInternetAbnormalUpperLayerActivity", false)

        // The image's drawable must be an AnimationDrawable set in the layout, or this cast
        // throws.
        animationDrawable = checkWanImage!!.getDrawable() as AnimationDrawable
        wifiName = intent.getStringExtra("extraWifiName")
        wifiPassword = intent.getStringExtra("extraWifiPassword")
        adminPassword = intent.getStringExtra("extraAdminPassword")

        // default display animation
        mAnimationLayout!!.visibility = View.VISIBLE
        mNetworkErrorLayout!!.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()

        animationDrawable!!.start() // start animation

        // Runs on every resume. The guard in requestWanStatus stops a second request while one is
        // still pending.
        requestWanStatus()
    }

    override fun onBackPressed() {
        // prevent back pressed
    }

    /**
     * Stop animation and cancel the request when page is not active.
     */
    override fun onStop() {
        super.onStop()

        if (animationDrawable != null) {
            animationDrawable!!.stop()
        }

        // Cancelling stops the listener from acting on a hidden page. Resetting the field lets the
        // next onResume send a fresh request.
        if (request != null) {
            request!!.cancel()
            request = null
        }
    }

    /**
     * Requests the mesh WAN status unless a request is already pending.
     */
    private fun requestWanStatus() {
        if (request != null) {
            return
        }

        request = Server.getInstance().meshWanStatusGet(null, object :
            DefaultVolleyListener<MeshIsWanConnectedResponse>(this, true) {

            override fun onSuccess(response: MeshIsWanConnectedResponse) {
                val wanStatusResponse = response.wanStatusResponse
                // A response without the nested WAN status closes the popup through dismissPopup
                // instead of navigating.
                if (wanStatusResponse == null) {
                    dismissPopup()
                } else {
                    showResultDelayed(wanStatusResponse)
                }
            }

            override fun onFailure(errorPrompt: ErrorPrompt) {
                super.onFailure(errorPrompt)

                // Cleared after the base failure handling so that a later requestWanStatus call
                // can send a new request.
                request = null

                // The error code picks the message: for example, a code of 999, 10999 or no code
                // at all shows trans0039, and any other code, such as 500, shows trans0004.
                failedHintText2?.text = getText(when (errorPrompt.errorCode) {
                    null, 10999, 999 -> {
                        R.string.trans0039
                    }
                    else -> R.string.trans0004
                })
                mAnimationLayout!!.visibility = View.GONE
                mNetworkErrorLayout!!.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Show the display for 2 seconds, and then turn to result page (normal/abnormal).
     */
    private fun showResultDelayed(response: WanStatusResponse) {
        // Posted on the image view, so navigation runs on the main thread 2000 ms later, while the
        // animation keeps running.
        checkWanImage!!.postDelayed({
            navigateToResult(response)
        }, 2000)
    }

    /**
     * Navigate to result page (normal/abnormal) depending on passed response.
     */
    private fun navigateToResult(response: WanStatusResponse) {
        val intent = getIntent()
        // The router from this page's intent is forwarded unchanged to whichever result page
        // opens.
        val router: Router? = intent?.getParcelableExtra<Router?>("extraRouter")

        // internet connected
        if (WanStatusResponse.STATUS_CONNECTED.equals(response.status!!, ignoreCase = true)) {
            val intentNormal = Intent(this, BindNetworkNormalActivity::class.java)
            intentNormal.putExtra("extraInternetAbnormalUpperLayerActivity", internetAbnormalFromUpperLayer)
            if (internetAbnormalFromUpperLayer) {
                intentNormal.putExtra("extraWifiName", wifiName)
                intentNormal.putExtra("extraWifiPassword", wifiPassword)
                intentNormal.putExtra("extraAdminPassword", adminPassword)
            }
            intentNormal.putExtra("extraRouter", router)
            startActivity(intentNormal)
        }
        // internet disconnected
        else {
            val intent = Intent(this, BindNetworkAbnormalActivity::class.java)
            intent.putExtra("extraInternetAbnormalUpperLayerActivity", internetAbnormalFromUpperLayer)
            if (internetAbnormalFromUpperLayer) {
                intent.putExtra("extraWifiName", wifiName)
                intent.putExtra("extraWifiPassword", wifiPassword)
                intent.putExtra("extraAdminPassword", adminPassword)
            }
            // The extraWanStatus value is set only for the linked or unlinked status. Any other
            // disconnected status opens the abnormal page without that extra.
            if (WanStatusResponse.STATUS_LINKED.equals(response.status!!, ignoreCase = true)) {
                intent.putExtra(
                    "extraWanStatus", WanStatusResponse.STATUS_LINKED
                )
            } else if (WanStatusResponse.STATUS_UNLINKED.equals(
                    response.status!!, ignoreCase = true
                )
            ) {
                intent.putExtra(
                    "extraWanStatus",
                    WanStatusResponse.STATUS_UNLINKED
                )
            }
            intent.putExtra("extraRouter", router)
            startActivity(intent)
        }

        // Reached by both branches, so the popup is removed once the result page has been started.
        finish()
    }

    /**
     * Shows the error layout and requests the WAN status again.
     */
    override fun hideNetworkErrorView() {
        mAnimationLayout!!.visibility = View.GONE
        mNetworkErrorLayout!!.visibility = View.VISIBLE

        requestWanStatus()
    }
}
