/*
 * Shows the router's port forwarding rules in a RecyclerView. Each row has the rule name, an
 * on/off switch, and its local and WAN address and port range. setPortForwards replaces the items
 * and refreshes, and onBindViewHolder fills a row from items and tags both the name view and the
 * switch with the rule. Tapping a row opens the rule's detail screen from that tag, while the
 * switch reports slides to the context. In selection mode rows show a checkbox and the switch is
 * disabled.
 */
package com.dalratra.dalratra.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.laki.wifi.R
import com.dalratra.dalratra.activity.PortForwardDetailActivity
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.response.PortForward
import com.dalratra.dalratra.view.SlideSwitch
import org.apache.commons.lang3.StringUtils

class PortForwardListAdapter(context: Context) : SelectableAdapter(context) {
    class PortForwardViewHolder(itemView: View) : SelectableViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.text_name)
        val checkboxView: ImageView = itemView.findViewById(R.id.image_checkbox)
        val portSwitch: SlideSwitch = itemView.findViewById(R.id.image_port_switch)
        val localIpView: TextView = itemView.findViewById(R.id.text_local_ip)
        val localIpPortView: TextView = itemView.findViewById(R.id.text_local_ip_port)
        val wanIpView: TextView = itemView.findViewById(R.id.text_wan_ip)
        val wanIpPortView: TextView = itemView.findViewById(R.id.text_wan_ip_port)
    }

    /**
     * Returns early unless the row's name view holds a PortForward tag, which onBindViewHolder
     * sets. The rule then goes to the detail screen as JSON under extraPortForwardJson.
     */
    override fun onItemTap(view: View) {
        if (view.findViewById<View>(R.id.text_name).tag !is PortForward) return

        val portForward = view.findViewById<View>(R.id.text_name).tag as PortForward
        val portForwardJson = GsonUtils.INSTANCE.gson().toJson(portForward)
        val intent = Intent(context, PortForwardDetailActivity::class.java)
        intent.putExtra("extraPortForwardJson", portForwardJson)
        context.startActivity(intent)
    }

    /**
     * A null array returns early, leaving current items shown and sending no notify.
     */
    fun setPortForwards(portForwards: Array<PortForward>?) {
        if (portForwards == null) return
        // Items are rebuilt in array order, so an empty array clears the list.
        clearItems()
        portForwards.indices.forEach { items.add(portForwards[it]) }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val convertView = LayoutInflater.from(context).inflate(R.layout.cell_port_forward, parent, false)
        return PortForwardViewHolder(convertView)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is PortForwardViewHolder) {
            // A position at or past items.size binds nothing, and the row keeps its previous
            // content.
            if (position < items.size) {
                val portForward = items[position] as PortForward
                viewHolder.nameView.text = portForward.name
                viewHolder.nameView.tag = portForward
                // The switch carries the rule too, so the slide listener can tell which rule was
                // toggled.
                viewHolder.portSwitch.tag = portForward
                viewHolder.portSwitch.state = portForward.isEnabled
                // context must implement SlideSwitch.SlideListener.
                viewHolder.portSwitch.setSlideListener(context as SlideSwitch.SlideListener)
                if (isSelectionMode) {
                    viewHolder.portSwitch.isEnabled = false
                } else {
                    viewHolder.portSwitch.isEnabled = true
                }
                //local
                portForward.local?.run {
                    val localIp = "${context.resources.getString(R.string.trans0427)}:${ip}"
                    viewHolder.localIpView.text = localIp

                    val localPort = "${context.resources.getString(R.string.trans0428)}:${portRange!!.from}-${portRange!!.to}"
                    viewHolder.localIpPortView.text = localPort
                }
                //remote
                portForward.remote?.run {
                    // The remote ip is shown unless StringUtils.isEmpty(ip) returns true or it equals the
                    // default_ip string ignoring case. In that case the trans0109 text is shown.
                    val wanIp = "${context.resources.getString(R.string.trans0425)}:${if (!StringUtils.isEmpty(ip) && !context.resources.getString(R.string.default_ip)
                            .equals(ip, ignoreCase = true)) {
                        ip
                    } else {
                        context.resources.getString(R.string.trans0109)
                    }}"
                    viewHolder.wanIpView.text = wanIp

                    val wanIpPort = "${context.resources.getString(R.string.trans0426)}:${portRange!!.from}-${portRange!!.to}"
                    viewHolder.wanIpPortView.text = wanIpPort
                }
                // The checkbox is visible only in selection mode and mirrors the rule's isSelected
                // flag.
                viewHolder.checkboxView.visibility = if (isSelectionMode) View.VISIBLE else View.GONE
                viewHolder.checkboxView.isSelected = portForward.isSelected
            }
        }
    }
}
