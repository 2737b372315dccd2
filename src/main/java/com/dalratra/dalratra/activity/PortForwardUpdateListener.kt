/*
 * Handles the reply to one port-forward toggle request started by PortForwardActivity. On success
 * it sets isEnabled on the PortForward in the view's tag, and on failure it flips the switch back.
 * Cleanup then clears the activity's updateRequest, which allows the next toggle, and dismisses
 * the loading popup.
 */
package com.dalratra.dalratra.activity

import android.view.View
import com.dalratra.dalratra.model.response.PortForward
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.view.SlideSwitch

internal class PortForwardUpdateListener(private val view: View, private val enabled: Boolean, private val activity: PortForwardActivity) : DefaultAuthVolleyListener<String>(activity) {

    public override fun onSuccess(response: String) {
        val portForward = view.tag as PortForward
        portForward.isEnabled = enabled
        view.tag = portForward
    }

    public override fun cleanup() {
        super.cleanup()
        activity.updateRequest = null
        activity.dismissPopup()
    }

    override fun onFailure(errorPrompt: ErrorPrompt) {
        // On failure the switch goes back to its previous state. The view must be a SlideSwitch.
        super.onFailure(errorPrompt)
        (view as SlideSwitch).state = !enabled
    }
}
