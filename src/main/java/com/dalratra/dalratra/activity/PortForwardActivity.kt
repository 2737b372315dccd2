/*
 * Shows the port-forward rules of the mesh returned by UtilsManager.getShownMeshId, lets each rule
 * be switched on or off, and deletes the rules selected in delete mode. Each request kind (load,
 * toggle, delete) is held in its own field while in flight. A non-null field blocks a second
 * request of that kind, and each listener's cleanup clears the field and dismisses the loading
 * popup. onResume hides the error and empty layouts and calls retryLoad, so the list reloads each
 * time the screen returns. Toggle requests read the PortForward stored in the switch view's tag,
 * and PortForwardUpdateListener writes the result back into it.
 */
package com.dalratra.dalratra.activity

import android.content.Intent
import android.view.View
import com.laki.wifi.R
import com.dalratra.dalratra.adapter.PortForwardListAdapter
import com.dalratra.dalratra.listener.IntegerCallback
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.response.PortForward
import com.dalratra.dalratra.model.response.PortForwardResponse
import com.android.volley.Request
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.view.SlideSwitch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PortForwardActivity : DeleteModeActivity(), SlideSwitch.SlideListener {

    /**
     * Internal rather than private so PortForwardUpdateListener.cleanup can reset it to null,
     * which lets the next toggle through.
     */
    internal var updateRequest: Request<*>? = null
    private var deleteRequest: Request<*>? = null
    private var getRequest: Request<*>? = null
    private var portForwardAdapter: PortForwardListAdapter? = null

    /**
     * Produces {"mesh_id": <shown mesh>, "portfw_ids": [ids of the selected items]}. It needs the
     * adapter and its selected-items list to be non-null, and every selected item must be a
     * PortForward, or the cast throws.
     */
    private fun buildDeleteBody(): String {
        val jsonObject = JSONObject()
        val portForwardIdArray = JSONArray().apply {
            val list = portForwardAdapter!!.getSelectedItems()!!
            for (obj in list) {
                val portForward = obj as PortForward
                put(portForward.id)
            }
        }
        val meshId = UtilsManager.getInstance(this).getShownMeshId()
        try {
            jsonObject.put("mesh_id", meshId)
            jsonObject.put("portfw_ids", portForwardIdArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jsonObject.toString()
    }

    /**
     * Serializes the rule with Gson, then sets the mesh_id and enabled keys on that JSON.
     * JSONObject.put replaces a key that is already there, so the enabled argument decides the
     * value sent, not the rule's current flag.
     */
    private fun buildUpdateBody(pf: PortForward, enabled: Boolean): String {
        var jsonObject: JSONObject? = null
        try {
            jsonObject = JSONObject(GsonUtils.INSTANCE.gson().toJson(pf))
            jsonObject!!.put("mesh_id", UtilsManager.getInstance(this).getShownMeshId())
            jsonObject.put("enabled", enabled)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jsonObject!!.toString()
    }

    /**
     * Only one toggle may be in flight, and the view's tag must hold a PortForward; otherwise
     * nothing is sent and no popup is shown.
     */
    private fun setPortForwardEnabled(view: View, enabled: Boolean) {
        if (updateRequest != null) return

        if (view.tag == null || view.tag !is PortForward) return

        // The popup is dismissed by PortForwardUpdateListener.cleanup, whether the request
        // succeeds or fails.
        showLoadingPopup(recyclerView)
        val body = buildUpdateBody(view.tag as PortForward, enabled)
        updateRequest = Server.getInstance().meshPortForwardUpdate(body,
                PortForwardUpdateListener(view, enabled, this))
    }

    override fun initContent() {
        portForwardAdapter = PortForwardListAdapter(this)
        bindAdapter(portForwardAdapter!!)
    }

    /**
     * Loads the rules for the shown mesh, unless a load is already running. The adapter is created
     * here if initContent has not made one; otherwise its data is replaced and it is notified. It
     * then reports 0 through onItemSelected on success and -1 on failure.
     */
    override fun retryLoad() {
        if (getRequest != null) return

        val shownMeshId = UtilsManager.getInstance(this).getShownMeshId()
        showLoadingPopup(doneText)
        getRequest = Server.getInstance().meshPortForwardGet(shownMeshId,
                object : DefaultAuthVolleyListener<PortForwardResponse>(this) {
                    override fun onSuccess(response: PortForwardResponse) {
                        if (portForwardAdapter == null) {
                            portForwardAdapter = PortForwardListAdapter(this@PortForwardActivity)
                            portForwardAdapter!!.setPortForwards(response.portForward)
                            bindAdapter(portForwardAdapter!!)
                        } else {
                            portForwardAdapter!!.setPortForwards(response.portForward)
                            portForwardAdapter!!.notifyDataSetChanged()
                        }
                        onItemSelected(0)
                    }

                    public override fun cleanup() {
                        super.cleanup()
                        getRequest = null
                        // The right title button is enabled only when an adapter exists and holds
                        // at least one item, so an empty or failed load leaves it disabled.
                        rightTitleText!!.isEnabled = !(portForwardAdapter == null || portForwardAdapter!!.itemCount <= 0)
                        dismissPopup()
                    }

                    override fun onFailure(errorPrompt: ErrorPrompt) {
                        super.onFailure(errorPrompt)
                        onItemSelected(-1)
                    }
                })
    }

    override fun hideAllActions() {
        super.hideAllActions()
        backText!!.text = getText(R.string.trans0422)
        middleTitleText!!.text = getText(R.string.trans0422)
    }

    /**
     * Switch turned off: sends the rule with enabled=false.
     */
    override fun close(view: View) = setPortForwardEnabled(view, false)

    /**
     * Sends a delete request for the currently selected rules. On success it leaves selection mode
     * and delete mode, then calls the given callback with 0. The list is not reloaded here.
     */
    override fun registerListener(listener: IntegerCallback) {
        showLoadingPopup(doneText)
        if (deleteRequest != null) return

        deleteRequest = Server.getInstance().meshPortForwardDelete(buildDeleteBody(),
                object : DefaultAuthVolleyListener<String>(this) {
                    override fun onSuccess(response: String) {
                        portForwardAdapter?.exitSelectionMode()
                        exitDeleteMode()
                        listener.onItemSelected(0)
                    }

                    public override fun cleanup() {
                        super.cleanup()
                        deleteRequest = null
                        dismissPopup()
                    }
                })
    }

    /**
     * Opens PortForwardDetailActivity with no extras.
     */
    override fun hideNoContentView() {
        startActivity(Intent(this, PortForwardDetailActivity::class.java))
    }

    override fun onResume() {
        super.onResume()
        // Clears any error or empty state left from an earlier load before retryLoad runs.
        networkErrorLayout!!.visibility = View.GONE
        noContentLayout!!.visibility = View.GONE
        retryLoad()
    }

    /**
     * Cancels and clears the load and delete requests so the next onResume can start a fresh load;
     * updateRequest is left to its own listener.
     */
    override fun onStop() {
        super.onStop()
        getRequest?.cancel()
        getRequest = null

        deleteRequest?.cancel()
        deleteRequest = null
    }

    /**
     * Switch turned on: sends the rule with enabled=true.
     */
    override fun open(view: View) = setPortForwardEnabled(view, true)


}
