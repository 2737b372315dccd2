/*
 * Lists the weekday names for choosing repeat days, either several or exactly one. Labels come
 * from `Weekdays` resource ids. `selections` is filled by matching the given keys
 * case-insensitively against `Weekdays.dayNames`. `toggleSelection` updates `selections` on
 * clicks, and callers read that array for the result.
 */
package com.dalratra.dalratra.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.laki.wifi.R
import com.dalratra.dalratra.config.Weekdays

class RepeatDateAdapter(
    private val context: Context,
    repeatKey: Array<String>,
    private val singleChoice: Boolean = false
) : BaseAdapter() {

    /**
     * Labels in the same order as `dayResIds`; row position doubles as the index into
     * `selections`.
     */
    private val dates = ArrayList<String>()
    /**
     * Seven slots, indexed like `Weekdays.INSTANCE.dayNames`; they start null until `applyRepeatKeys` sets
     * each one.
     */
    val selections: Array<Boolean?> = arrayOfNulls(7)

    /**
     * Runs after `selections` is created, because property initializers and `init` run in
     * declaration order.
     */
    init {
        for (id in Weekdays.INSTANCE.dayResIds) {
            dates.add(context.getString(id))
        }
        applyRepeatKeys(repeatKey)
    }

    /**
     * Every slot is set to false first, so no slot stays null. A null key array leaves all days
     * off.
     */
    private fun applyRepeatKeys(repeatKeys: Array<String>?) {
        for (i in selections.indices) {
            selections[i] = false
        }

        // A key equal to `dayNames[2]`, ignoring case, sets slot 2. Keys that match no day are
        // ignored, and repeated keys just set the same slot again.
        repeatKeys?.forEach { rs ->
            for (i in Weekdays.INSTANCE.dayNames.indices) {
                if (rs.equals(Weekdays.INSTANCE.dayNames[i], ignoreCase = true)) {
                    selections[i] = true
                    break
                }
            }
        }
    }

    /**
     * In single-choice mode, clicking the chosen day does nothing, so one day stays selected.
     * Otherwise the new day replaces the old one and all rows redraw. In multi-choice mode the
     * clicked row is toggled and its mark updated directly, without a full redraw.
     */
    fun toggleSelection(view: View, position: Int) {
        if (singleChoice) {
            if (selections[position] == false) {
                for (i in selections.indices) {
                    selections[i] = i == position
                }
                notifyDataSetChanged()
            }
        } else {
            if (selections[position] == false) {
                selections[position] = true
                view.findViewById<View>(R.id.image_selected).visibility = View.VISIBLE
            } else {
                selections[position] = false
                view.findViewById<View>(R.id.image_selected).visibility = View.GONE
            }
        }
    }

    override fun getCount(): Int {
        return dates.size
    }

    override fun getItem(position: Int): Any {
        return dates[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: RepeatViewHolder
        val view = if (convertView == null) {
            val inflater: LayoutInflater = LayoutInflater.from(context)
            val inflatedView = inflater.inflate(R.layout.cell_repeat_date, parent, false)
            holder = RepeatViewHolder()
            holder.nameText = inflatedView.findViewById(R.id.text_name)
            holder.selectedImage = inflatedView.findViewById(R.id.image_selected)
            inflatedView.tag = holder
            inflatedView
        } else {
            holder = convertView.tag as RepeatViewHolder
            convertView
        }

        val text = dates[position]
        holder.nameText!!.text = text
        // Guards against more labels than the seven selection slots.
        if (position < selections.size) {
            holder.selectedImage!!.visibility = if (selections[position] == true) View.VISIBLE else View.GONE
        }
        return view
    }

    class RepeatViewHolder {
        var nameText: TextView? = null
        var selectedImage: View? = null
    }
}
