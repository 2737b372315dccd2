/*
 * Shows an alphabetical region list with a letter header above the first region of each letter.
 * `getPositionForSection` maps a letter to that header row, for jumping to a section. The check
 * mark compares `chosenPosition` with each region's `id`, not with its row index.
 */
package com.dalratra.dalratra.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.laki.wifi.R
import com.dalratra.dalratra.model.response.Region

class RegionListAdapter(
    private val context: Context,
    private var regions: MutableList<Region>?,
) : BaseAdapter() {

    /**
     * -1 marks nothing. Despite the name, it is compared with `Region.id`.
     */
    private var chosenPosition: Int = -1

    /**
     * A linear scan for the row flagged `isFirst` with this letter; returns -1 when no region has
     * it.
     */
    fun getPositionForSection(sortLetter: String): Int {
        for (i in regions!!.indices) {
            val region = regions!![i]
            if (region.isFirst && region.sortLetter == sortLetter) {
                return i
            }
        }
        return -1
    }

    /**
     * Nothing is redrawn here, so the caller must refresh the list to move the mark.
     */
    fun setChosenPosition(chosenPosition: Int) {
        this.chosenPosition = chosenPosition
    }

    override fun getCount(): Int = regions!!.size

    override fun getItem(position: Int): Any = regions!![position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: RegionViewHolder
        val view = if (convertView == null) {    // Check if convertView is null
            val inflater = LayoutInflater.from(context)
            val inflatedView = inflater.inflate(R.layout.cell_region_code, parent, false)
            holder = RegionViewHolder().apply {
                chosenImage = inflatedView.findViewById(R.id.image_chosen)
                regionName = inflatedView.findViewById(R.id.text_region_name)
                firstCharacter = inflatedView.findViewById(R.id.text_first_character)
            }
            inflatedView.tag = holder
            inflatedView
        } else {
            holder = convertView.tag as RegionViewHolder
            convertView
        }

        val region = regions!![position]
        holder.regionName.text = region.name
        // With `chosenPosition` 5, only the region whose id is 5 is marked, wherever it sits; a
        // null id is never marked.
        holder.chosenImage.visibility = if (region.id != null && chosenPosition == region.id) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // Rows are recycled, so the header must be hidden explicitly on non-first rows or an old
        // letter would remain.
        if (region.isFirst) {
            holder.firstCharacter.apply {
                visibility = View.VISIBLE
                text = region.sortLetter.toString()
            }
        } else {
            holder.firstCharacter.visibility = View.GONE
            view.requestLayout()
        }

        return view
    }

    // Holder class to hold views
    class RegionViewHolder {
        lateinit var chosenImage: ImageView
        lateinit var regionName: TextView
        lateinit var firstCharacter: TextView
    }
}
