/*
 * Keeps a sorted list of website entries for a RecyclerView. The list is re-sorted after every
 * add, removal or replacement, and the whole list is then refreshed. Rows show a checkbox only in
 * selection mode, and tapping a row does nothing.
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
import com.dalratra.dalratra.model.response.WebsiteModel

class WebsiteListAdapter(context: Context) : SelectableAdapter(context) {
    class WebsiteViewHolder(view: View) : SelectableViewHolder(view) {
        val layoutOuter: View = view.findViewById(R.id.layout_outer)
        val checkboxView: View = view.findViewById(R.id.image_checkbox)
        val websiteTextView: TextView = view.findViewById(R.id.text_website)
    }

    private fun bindWebsite(website: WebsiteModel?, viewHolder: WebsiteViewHolder) {
        // A null entry is skipped, leaving the row's views as they were.
        if (website == null) return
        if (isSelectionMode) {
            viewHolder.checkboxView.visibility = View.VISIBLE
            viewHolder.checkboxView.isSelected = website.isSelected
        } else {
            viewHolder.checkboxView.visibility = View.GONE
        }
        viewHolder.websiteTextView.text = website.website ?: ""
        // The outer layout's tag holds the entry, so code holding the row can find which website
        // it shows.
        viewHolder.layoutOuter.tag = website
    }

    /**
     * Sorts with String.compareTo, which is case-sensitive, so b.com, a.com and A.com become
     * A.com, a.com, b.com. Every item must be a WebsiteModel with a non-null website.
     */
    private fun sortWebsites() {
        items.sortWith { o1: DeleteObj, o2: DeleteObj ->
            val website1 = (o1 as WebsiteModel).website
            val website2 = (o2 as WebsiteModel).website
            website1!!.compareTo(website2!!)
        }
    }

    override fun onItemTap(view: View) {
        // no operation here
    }

    fun addHost(host: String) {
        // New hosts start unselected. No duplicate check is made, so the same host can appear
        // twice.
        items.add(WebsiteModel(host, false))
        sortWebsites()
        notifyDataSetChanged()
    }

    fun removeSelected() {
        // Drops every item equal to an entry of selectedList, then re-sorts what remains.
        items.removeAll(selectedList)
        sortWebsites()
        notifyDataSetChanged()
    }

    fun setWebsites(websiteList: List<WebsiteModel?>) {
        this.clearItems()
        items.addAll(websiteList)
        sortWebsites()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val convertView = LayoutInflater.from(context).inflate(R.layout.dalratra_cell_parent_control_black_list, parent, false)
        return WebsiteViewHolder(convertView)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is WebsiteViewHolder) {
            this.bindWebsite(items[position] as WebsiteModel?, viewHolder)
        }
    }
}
