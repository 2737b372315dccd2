/*
 * Backs a ListView of countries grouped by a sort letter. Each row shows the country name and its
 * dialing code prefixed with "+". A letter header appears only on rows whose isFirst flag is set,
 * and positionOfLetter finds that header row so a caller can jump to a letter's section. setData
 * swaps in a new list and asks the list to redraw. The list may be null at construction, but
 * getCount, getView and positionOfLetter dereference it with !!, so a non-null list must be in
 * place before the adapter is used.
 */
package com.dalratra.dalratra.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.laki.wifi.R
import com.dalratra.dalratra.activity.VerifySupportedCountriesActivity
import com.dalratra.dalratra.model.Country

class CountriesListAdapter(context: VerifySupportedCountriesActivity, countries: List<Country>?) : BaseAdapter() {
    /**
     * Set in init from the constructor argument, and replaced by setData.
     */
    private var countries: List<Country>?
    private val context: Context

    // position of the first country in the section of the given sort letter, or -1
    fun positionOfLetter(c: String): Int {
        // This is a linear scan that matches only header rows. For example, with [Albania (first,
        // "A"), Algeria, Belgium (first, "B")], "B" returns 2. "C" runs i past len = 2 and returns
        // -1.
        var i = 0
        // len is the last index. An empty list gives len = -1, so the loop returns -1 on its first
        // pass.
        val len = countries!!.size - 1
        while (true) {
            if (i > len) {
                return -1
            }

            val country = countries!![i]
            if (country.isFirst) {
                if (country.getSortLetter() == c) {
                    return i
                }
            }
            i++
        }
    }

    fun setData(data: List<Country>) {
        this.countries = data
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return countries!!.size
    }

    override fun getItem(position: Int): Any {
        return countries!![position]
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, so ids do not stay with the same country after setData.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var mView = convertView
        val viewHolder: ViewHolder
        //loads the onscreen cell views for the first time
        if (null == mView) {
            mView = LayoutInflater.from(context).inflate(R.layout.cell_country, parent, false)
            viewHolder = ViewHolder()

            viewHolder.mCountryName = mView.findViewById<TextView>(R.id.text_country_name)
            viewHolder.mCountryNum = mView.findViewById<TextView>(R.id.text_number)
            viewHolder.mFirstCharacterView = mView.findViewById<TextView>(R.id.text_first_character)

            // The holder is kept on the row, so a recycled row skips the findViewById lookups.
            mView.setTag(viewHolder)
        } else {
            //recycles the views off screen to be repurposed with the correct data
            viewHolder = mView.getTag() as ViewHolder
        }
        val country = countries!![position]
        viewHolder.mCountryName.setText(country.getCountryName())
        viewHolder.mCountryNum.setText("+" + country.getCountryCode())
        viewHolder.mFirstCharacterView.setTag(country)
        // Visibility is set in both branches because a recycled row may still show the header
        // state of the country it displayed before.
        if (country.isFirst) {
            viewHolder.mFirstCharacterView.setVisibility(View.VISIBLE)
            viewHolder.mFirstCharacterView.setText(country.getSortLetter() + "")
        } else {
            viewHolder.mFirstCharacterView.setVisibility(View.GONE)
        }
        return mView!!
    }

    /**
     * The fields are lateinit and are assigned only when a new row is inflated in getView.
     */
    private class ViewHolder internal constructor() {
        lateinit var mCountryName: TextView
        lateinit var mCountryNum: TextView
        lateinit var mFirstCharacterView: TextView
    }

    /**
     * Properties without initializers get their values here, from the constructor parameters.
     */
    init {
        this.countries = countries
        this.context = context
    }
}
