/*
 * Abstract BaseAdapter for device lists loaded from the mesh device endpoint. loadDevices builds a
 * JSON filter body from a type string and the shown mesh id, then sends it through Server. On
 * success it passes the response to the subclass's updateDevices, refreshes the list and reports
 * to the listener; subclasses also draw each row through getDeviceView. The request field allows
 * one load in flight: loadDevices does nothing while it is set, cleanup clears it, and
 * cancelRequest cancels and clears it. With a single view type, getItem and getView always take
 * the DEVICES branch.
 */
package com.dalratra.dalratra.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request

import com.dalratra.dalratra.activity.BaseActivity
import com.dalratra.dalratra.listener.IndexToggleCallback
import com.dalratra.dalratra.model.response.DevicesResponse
import com.dalratra.dalratra.model.response.RouterDeviceListResponse
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.UtilsManager

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class DeviceListAdapter(protected val context: Context?) : BaseAdapter() {
    /**
     * getCount and getItem read this list.
     */
    protected var devices: MutableList<DevicesResponse> = ArrayList()
    /**
     * Non-null while a meshDeviceGet call is outstanding. A non-null value blocks further loads.
     */
    protected var request: Request<*>? = null

    // item view types
    private enum class ViewType {
        DEVICES
    }

    override fun getViewTypeCount(): Int {
        // Returns 1, because the enum has only DEVICES.
        return ViewType.values().size
    }

    override fun getItemViewType(position: Int): Int {
        // DEVICES has ordinal 0, which lies in the range [0, getViewTypeCount) that BaseAdapter
        // expects.
        return getItemType(position).ordinal
    }

    // retrieve the type of the item that belongs to the position
    // Pre: 0 <= position < count
    private fun getItemType(position: Int): ViewType {
        return ViewType.DEVICES
    }

    // display an item as a devices
    protected abstract fun getDeviceView(position: Int, convertView: View?, parent: ViewGroup): View

    fun loadDevices(
        type: String,
        swipeLayout: SwipeRefreshLayout?,
        listener: IndexToggleCallback,
        showLoading: Boolean,
        select: Boolean,
    ) {
        // A call made while a load is in flight is dropped entirely, together with its listener
        // and select value.
        if (request == null) {
            val myContext = context
            if (myContext != null) {
                val mashedId = UtilsManager.getInstance(myContext).getShownMeshId()

                val body = JSONObject()
                val filter2 = JSONObject()
                val filter3 = JSONObject()
                val filters = JSONArray()
                val status = JSONArray()
                try {
                    // A blank mesh id leaves mesh_id out of the body.
                    if (!mashedId.isBlank()) {
                        body.put("mesh_id", mashedId)
                    }
                    // "offline" and "online" each send two filters, primary and guest, that share
                    // one status array. For example, "offline" gives
                    // {"filters":[{"type":"primary","status":["offline"]},{"type":"guest","status":["offline"]}]}.
                    // Any other value sends one filter of that type with status online, so "guest"
                    // gives {"filters":[{"type":"guest","status":["online"]}]}.
                    when (type) {
                        "offline" -> {
                            status.put("offline")
                            filter2.put("type", "primary")
                            filter2.put("status", status)
                            filter3.put("type", "guest")
                            filter3.put("status", status)
                            filters.put(filter2)
                            filters.put(filter3)
                        }

                        "online" -> {
                            status.put("online")
                            filter2.put("type", "primary")
                            filter2.put("status", status)
                            filter3.put("type", "guest")
                            filter3.put("status", status)
                            filters.put(filter2)
                            filters.put(filter3)
                        }

                        else -> {
                            filter2.put("type", type)
                            status.put("online")
                            filter2.put("status", status)
                            filters.put(filter2)
                        }
                    }
                    body.put(
                        "filters", filters
                    )
                } catch (e: JSONException) {
                    // After a JSON error the body keeps whatever fields were put before it, and
                    // the request is still sent.
                    e.printStackTrace()
                }
                // When showLoading is set and swipeLayout is given, the context must be a
                // BaseActivity for this cast. The popup then replaces the swipe spinner, which is
                // stopped.
                if (showLoading && swipeLayout != null) {
                    (myContext as BaseActivity).showLoadingPopup(swipeLayout)
                    swipeLayout.setRefreshing(false)
                }

                // request holds what meshDeviceGet returns; cleanup sets it back to null.
                request =
                    Server.getInstance().meshDeviceGet(body.toString(), object : DefaultAuthVolleyListener<RouterDeviceListResponse>(myContext, false) {
                        // Clearing request lets the next loadDevices run. Cleanup also stops the
                        // swipe spinner and, when the context is a BaseActivity, dismisses the
                        // loading popup.
                        override fun cleanup() {
                            super.cleanup()
                            request = null
                            if (swipeLayout != null) {
                                swipeLayout.setRefreshing(false)
                            }
                            if (context is BaseActivity) {
                                (context as BaseActivity).dismissPopup()
                            }
                        }

                        override fun onSuccess(response: RouterDeviceListResponse) {
                            if (context != null) {
                                updateDevices(response)
                                notifyDataSetChanged()
                                // 0 is passed as the result code on success, and onFailure passes
                                // the server's error code instead. select is passed back unchanged
                                // in both cases.
                                listener.onItemToggled(0, select)
                            }
                        }

                        override fun onFailure(errorPrompt: ErrorPrompt) {
                            // The base listener handles the error first, then the listener gets
                            // the error code.
                            super.onFailure(errorPrompt)
                            listener.onItemToggled(errorPrompt.errorCode, select)
                        }
                    })
            }
        }
    }

    protected abstract fun updateDevices(response: RouterDeviceListResponse?)

    override fun getCount(): Int {
        return devices.size
    }

    // retrieve an item for a specific position
    // Pre: index is a valid position
    override fun getItem(index: Int): Any {
        // The when covers every enum value, so it needs no else branch.
        return when (getItemType(index)) {
            ViewType.DEVICES -> devices[index]
        }
    }

    // retrieve an unique item identifier for a specific position
    // Pre: index is a valid position
    override fun getItemId(index: Int): Long {
        // The id is simply the position.
        return index.toLong()
    }

    // get an view for a specific position
    // Pre: index is a valid position
    // Post: convertView can be re-used for performance
    override fun getView(index: Int, convertView: View?, parent: ViewGroup): View {
        return when (getItemType(index)) {
            ViewType.DEVICES -> getDeviceView(index, convertView, parent)
        }
    }

    /**
     * request is reset to null after cancelling so that a later loadDevices is not blocked.
     */
    fun cancelRequest() {
        if (request != null) {
            request!!.cancel()
            request = null
        }
    }
}
