/*
 * Backs a ListView of time zones, with each row showing the zone detail above the country name.
 * The current choice arrives as a JSON string and is parsed with Gson once, in init. A row shows
 * the select mark when its position and offset both equal those of the parsed zone. Rows are
 * reused through the convertView tag, which holds a TimeZoneViewHolder.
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
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.TimeZoneModel

/**
 * A null selectedTimeZoneJson means no row is marked.
 */
class TimeZoneAdapter(private val mContext: Context, timeZoneData: List<TimeZoneModel>, selectedTimeZoneJson: String?) : BaseAdapter() {
    private var timeZoneList: List<TimeZoneModel> = ArrayList()// 所有的timezone数据
    private var selectedTimeZone: TimeZoneModel? = null// 已选择的timezone数据

    class TimeZoneViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val nameView: TextView = rootView.findViewById<TextView>(R.id.text_timezone)
        val selectImage: ImageView = rootView.findViewById<ImageView>(R.id.image_select)
    }

    init {
        timeZoneList = timeZoneData
        if (selectedTimeZoneJson != null) {
            selectedTimeZone = GsonUtils.INSTANCE.gson().fromJson(selectedTimeZoneJson, TimeZoneModel::class.java)
        }
    }

    override fun getCount(): Int {
        return timeZoneList.size
    }

    /**
     * Returns the index itself, not the TimeZoneModel.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var holder: TimeZoneViewHolder
        var curView: View
        // New views get a holder stored in their tag, and recycled views read it back. This is why
        // the tag must always be a TimeZoneViewHolder.
        if (convertView == null) {
            curView = LayoutInflater.from(mContext).inflate(R.layout.cell_timezone, parent, false)
            holder = TimeZoneViewHolder(curView)
            curView.tag = holder
        } else {
            curView = convertView
            holder = convertView.tag as TimeZoneViewHolder
        }
        val timeZone = timeZoneList[position]
        val sb = StringBuilder()
        sb.append(timeZone.timeZoneDetail).append("\n").append(timeZone.countryName)
        // The match uses the position and offset fields because the selected zone is a separate
        // object parsed from JSON.
        holder.selectImage.visibility = if (null != selectedTimeZone && timeZone.position == selectedTimeZone!!.position && timeZone.offset == selectedTimeZone!!.offset) View.VISIBLE else View.GONE
        holder.nameView.text = sb.toString()
        return curView
    }
}
