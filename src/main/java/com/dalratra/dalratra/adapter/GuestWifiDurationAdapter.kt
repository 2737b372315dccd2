/*
 * Lists a fixed array of duration labels and shows the selection icon only on the row whose
 * position equals the index given at construction.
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

/**
 * The selected index is fixed for the adapter's lifetime; an index outside the array, such as -1,
 * marks no row.
 */
class GuestWifiDurationAdapter(
    private val mData: Array<String>,
    private val mContext: Context,
    private val selectedIndex: Int
) : BaseAdapter() {
    override fun getCount(): Int {
        return mData.size
    }

    override fun getItem(position: Int): Any {
        // Returns the position itself, not the label string.
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var itemView = convertView
        val guestWifiDurationViewHolder: GuestWifiDurationViewHolder
        if (null == itemView) {
            itemView = LayoutInflater.from(mContext)
                .inflate(R.layout.cell_release_time, parent, false)
            guestWifiDurationViewHolder = GuestWifiDurationViewHolder(itemView)
            itemView.tag = guestWifiDurationViewHolder
        } else guestWifiDurationViewHolder = itemView.tag as GuestWifiDurationViewHolder
        guestWifiDurationViewHolder.timeText.text = mData[position]
        // Visibility is set in both branches because a recycled view may still show the icon from
        // another position.
        if (selectedIndex == position) {
            guestWifiDurationViewHolder.selectIcon.visibility = View.VISIBLE
        } else guestWifiDurationViewHolder.selectIcon.visibility = View.GONE
        return itemView
    }

    /**
     * Extends `RecyclerView.ViewHolder` but is used here only as an object stored in the row's
     * tag.
     */
    private class GuestWifiDurationViewHolder internal constructor(itemView: View) :
        RecyclerView.ViewHolder(
            itemView
        ) {
        val timeText: TextView = itemView.findViewById(R.id.text_time)
        val selectIcon: ImageView = itemView.findViewById(R.id.image_select)
    }

}
