/*
 * Lists fixed time labels and marks one row as chosen. The chosen index is set at construction, so
 * a different choice needs a new adapter.
 */
package com.dalratra.dalratra.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.laki.wifi.R

class ReleaseTimeAdapter(
    private val timeTexts: Array<String>,
    private val context: Context,
    private val selectedIndex: Int
) :
    BaseAdapter() {

    override fun getCount(): Int {
        return timeTexts.size
    }

    /**
     * Returns the position itself, not the label at that position.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ReleaseTimeViewHolder
        val view = if (convertView == null) {
            val inflater: LayoutInflater = LayoutInflater.from(context)
            val inflatedView = inflater.inflate(R.layout.cell_release_time, parent, false)
            holder = ReleaseTimeViewHolder(inflatedView)
            inflatedView.tag = holder
            inflatedView
        } else {
            holder = convertView.tag as ReleaseTimeViewHolder
            convertView
        }

        holder.timeText.text = timeTexts[position]
        // An index outside the array, such as -1, leaves every row unmarked.
        if (position == selectedIndex) {
            holder.selectImage.visibility = View.VISIBLE
        } else {
            holder.selectImage.visibility = View.GONE
        }
        return view
    }

    /**
     * Extends `RecyclerView.ViewHolder` only to hold the two views; here it is stored in the row
     * tag of a `BaseAdapter`.
     */
    private class ReleaseTimeViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val timeText: TextView = itemView.findViewById(R.id.text_time)
        val selectImage: ImageView = itemView.findViewById(R.id.image_select)
    }
}
