/*
 * Lists one device's time limits in a selectable RecyclerView. Each row shows the begin and end
 * time, a schedule summary and an on/off switch. Flipping the switch runs updateTimeLimit, which
 * builds a JSON body and sends it through Server. The limit's isEnabled and the switch then follow
 * the server's answer. Only one update can be in flight, tracked by mCurrentRequest, which is
 * cleared in the listener's cleanup or by cancelRequest. The switch's tag holds the bound
 * TimeLimit, and both the update and the row tap read the limit from it.
 */
package com.dalratra.dalratra.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.laki.wifi.R
import com.dalratra.dalratra.activity.AddTimeLimitedActivity
import com.dalratra.dalratra.activity.BaseActivity
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.response.TimeLimit
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.util.NetworkUtils2
import com.dalratra.dalratra.view.SlideSwitch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * mDeviceMacId is sent as "mac" in every update body and passed to the edit screen when a row is
 * tapped.
 */
class TimeLimitAdapter(context: Context, private val mDeviceMacId: String) : SelectableAdapter(context) {
    /**
     * Non-null while an update request is pending. updateTimeLimit returns at once in that state,
     * so toggles made during a pending request send nothing.
     */
    private var mCurrentRequest: Request<*>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        val itemView = inflater.inflate(R.layout.cell_time_limited, parent, false)
        return TimeLimitViewHolder(itemView)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is TimeLimitViewHolder) {
            bindTimeLimit(items[position] as TimeLimit?, viewHolder)
        }
    }

    /**
     * view must be a row's switch whose tag is a TimeLimit. isEnable is the state the user moved
     * the switch to.
     */
    private fun updateTimeLimit(view: View, isEnable: Boolean) {
        if (mCurrentRequest != null || view.tag !is TimeLimit) {
            return
        }
        (context as BaseActivity).showLoadingPopup(view)
        val limit = view.tag as TimeLimit
        view.isSelected = !view.isSelected
        val meshId = UtilsManager.getInstance(context).getShownMeshId()
        val schedule = JSONArray()
        // A limit with no schedule sends an empty schedule.
        limit.schedule?.forEach { day ->
            schedule.put(day)
        }
        // If any put throws, the exception is printed and the object filled so far is still sent.
        var `object`: JSONObject? = null
        try {
            `object` = JSONObject()
            `object`!!.put("mesh_id", meshId)
            `object`.put("id", limit.id)
            `object`.put("mac", mDeviceMacId)
            `object`.put("time_begin", limit.timeBegin)
            `object`.put("time_end", limit.timeEnd)
            `object`.put("schedule", schedule)
            `object`.put("enabled", isEnable)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val requestBody = `object`!!.toString()

        // The request is kept so that further toggles are blocked and cancelRequest can cancel it.
        mCurrentRequest = Server.getInstance().meshDeviceTimeLimitUpdate(requestBody, object : DefaultAuthVolleyListener<String>(context, false) {
            override fun onSuccess(response: String) {
                // On success the stored limit and the switch both take the requested state.
                if (view is SlideSwitch) {
                    limit.isEnabled = isEnable
                    view.state = isEnable
                }
            }

            override fun onFailure(errorPrompt: ErrorPrompt) {
                super.onFailure(errorPrompt)
                // On failure both are set to the opposite of the request. That is the state before
                // the tap, because open and close only call this when isEnabled differs. For
                // example, a failed enable leaves isEnabled false and the switch off.
                if (view is SlideSwitch) {
                    limit.isEnabled = !isEnable
                    view.state = !isEnable
                }
            }

            // Clearing the marker lets the next toggle send a request, and the loading popup shown
            // before the request is closed.
            override fun cleanup() {
                mCurrentRequest = null

                val baseActivity = context as? BaseActivity
                baseActivity?.dismissPopup()
            }
        })
    }

    private fun bindTimeLimit(timeLimit: TimeLimit?,
                              holder: TimeLimitViewHolder) {
        // A null item leaves the recycled row's views as they were.
        if (timeLimit == null) {
            return
        }
        if (isSelectionMode) {
            holder.checkbox.visibility = View.VISIBLE
            holder.checkbox.isSelected = timeLimit.isSelected
        } else {
            holder.checkbox.visibility = View.GONE
        }
        holder.timeView.text = String.format(context.getString(R.string.format_time_limited), timeLimit.timeBegin, timeLimit.timeEnd)
        holder.toggleSwitch.state = timeLimit.isEnabled
        // The tag is how updateTimeLimit and onItemTap find the limit for this row.
        holder.toggleSwitch.tag = timeLimit
        holder.toggleSwitch.setSlideListener(object : SlideSwitch.SlideListener {
            override fun close(view: View) {
                // A request goes out only when the switch moves away from the stored state.
                // Closing an already disabled limit does nothing.
                if (timeLimit.isEnabled)
                    updateTimeLimit(holder.toggleSwitch, false)
            }

            override fun open(view: View) {
                if (!timeLimit.isEnabled)
                    updateTimeLimit(holder.toggleSwitch, true)
            }
        })
        // When schedule is null the date text is not set here.
        if (timeLimit.schedule != null) {
            holder.dateView.text = NetworkUtils2.getScheduleSummary(timeLimit.schedule, context)
        }
    }

    class TimeLimitViewHolder(itemView: View) : SelectableAdapter.SelectableViewHolder(itemView) {
        val checkbox = itemView.findViewById<View>(R.id.image_checkbox)!!
        val timeView = itemView.findViewById<TextView>(R.id.text_time)!!
        val dateView = itemView.findViewById<TextView>(R.id.text_date)!!
        val toggleSwitch = itemView.findViewById<SlideSwitch>(R.id.image_switch)!!
    }

    fun setTimeLimits(timeLimits: ArrayList<TimeLimit>?) {
        // A null or empty list returns before clearItems, so the rows already shown stay.
        if (timeLimits == null || timeLimits.size == 0) {
            return
        }
        clearItems()
        items.addAll(timeLimits)
        sortTimeLimits()
        notifyDataSetChanged()
    }

    // Orders by begin time, then by end time; a missing value counts as 0
    private fun sortTimeLimits() {
        items.sortWith(Comparator { left, right ->
            val timeLimit1 = (left as TimeLimit)
            val timeLimit2 = (right as TimeLimit)
            // Equal begin values fall through to comparing end values. When the left begin value
            // is null, the pair compares as equal rather than as 0.
            if (timeLimit1.getTimeBeginLong() == timeLimit2.getTimeBeginLong()) {
                return@Comparator timeLimit1.getTimeEndLong()?.compareTo(timeLimit2.getTimeEndLong() ?: 0L) ?: 0
            }
            timeLimit1.getTimeBeginLong()?.compareTo(timeLimit2.getTimeBeginLong() ?: 0L) ?: 0
        })
    }

    override fun onItemTap(v: View) {
        // v is the row's root view. Rows whose switch carries no TimeLimit tag are ignored.
        if (v.findViewById<View>(R.id.image_switch).tag !is TimeLimit) {
            return
        }
        val timeLimit = v.findViewById<View>(R.id.image_switch).tag as TimeLimit
        val intent = Intent(context, AddTimeLimitedActivity::class.java)
        intent.putExtra("extraDeviceMacId", mDeviceMacId)
        // The limit travels as Gson JSON next to the device MAC.
        intent.putExtra("extraTimeLimitedJson", GsonUtils.INSTANCE.gson().toJson(timeLimit))
        context.startActivity(intent)
    }

    /**
     * Cancels the pending update, if any, and clears the marker so later toggles can send again.
     */
    fun cancelRequest() {
        if (mCurrentRequest != null) {
            mCurrentRequest!!.cancel()
        }
        mCurrentRequest = null
    }

}
