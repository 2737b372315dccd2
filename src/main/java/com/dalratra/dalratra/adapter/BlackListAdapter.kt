/*
 * Shows blacklisted devices as a list in a RecyclerView, using the item list and selection mode of
 * SelectableAdapter. replaceItems fills that list and sorts it by device name. onBindViewHolder
 * shows each entry's name and formatted MAC, plus a checkbox that is visible only in selection
 * mode. Tapping an entry does nothing.
 */
package com.dalratra.dalratra.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.laki.wifi.R
import com.dalratra.dalratra.model.DeleteObj
import com.dalratra.dalratra.model.response.BlackResponse
import com.dalratra.dalratra.util.NetworkUtils2

class BlackListAdapter(context: Context) : SelectableAdapter(context) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.cell_black_list, parent, false)
        return BlackViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is BlackViewHolder) {
            var pendingDevice: BlackResponse? = null
            // The size check stops an empty list from being indexed. A null entry ends binding
            // early, so the holder keeps whatever it showed before.
            if (items.size > 0) pendingDevice = items[position] as BlackResponse?
            if (pendingDevice == null) return

            viewHolder.nameView.text = pendingDevice.getName()
            viewHolder.macView.text = NetworkUtils2.formatMacAddress(pendingDevice.getMacaddr())
            viewHolder.checkBox.visibility = if (this.isSelectionMode) View.VISIBLE else View.GONE
            // The checkbox is a plain View, so its look follows isSelected rather than a checked
            // state. That value comes from the bound entry's own flag.
            viewHolder.checkBox.isSelected = pendingDevice.isSelected
            // The view is tagged with the bound entry, so code that reads the checkbox's tag gets
            // the device it stands for.
            viewHolder.checkBox.tag = pendingDevice
        }
    }

    public override fun onItemTap(view: View) {
        // tapping a blacklisted device does nothing
    }

    protected class BlackViewHolder(view: View) : SelectableViewHolder(view) {
        val nameView: TextView
        val macView: TextView
        val checkBox: View

        init {
            nameView = view.findViewById(R.id.text_device_name)
            macView = view.findViewById(R.id.text_device_mac)
            checkBox = view.findViewById(R.id.image_checkbox)
        }
    }

    fun replaceItems(blackList: MutableList<BlackResponse?>?) {
        // A null list keeps the current items; an empty one clears them.
        if (blackList == null) return
        this.clearItems()
        // Every entry and its name must be non-null, because the comparator below casts without a
        // null check and uses !! on both names.
        items.addAll(blackList)
        // sort by device name
        items.sortWith(
            Comparator { d1: DeleteObj?, d2: DeleteObj? ->
                val black1 = d1 as BlackResponse
                val black2 = d2 as BlackResponse
                // String.compareTo is case-sensitive and compares code points. For example, "Zed"
                // sorts before "alpha", since 'Z' (90) is less than 'a' (97).
                black1.getName()!!.compareTo(black2.getName()!!)
            })
        deselectAll()
    }
}
