/*
 * Shows VPN profiles in a selectable list. Each row has a name, a connection area, a time field
 * and a switch. setDefaultVpn pushes in the default connection's VPN id, a status string, a time
 * and an enabled flag, then rebinds every row. onBindViewHolder sets each row's enabling and
 * switch visibility from selection mode and that status. It turns the switch on only for the row
 * whose id matches connectedVpnId while the default is enabled. Tapping a row opens the add/detail
 * screen, passing the VPN as JSON when the switch tag holds one.
 */
package com.dalratra.dalratra.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.laki.wifi.R
import com.dalratra.dalratra.activity.BaseActivity
import com.dalratra.dalratra.activity.VpnAddOrDetailActivity
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.response.VPN
import com.dalratra.dalratra.util.ViewUtils
import com.dalratra.dalratra.view.SlideSwitch

class VpnListAdapter(context: Context) : SelectableAdapter(context) {
    /**
     * Compared case-insensitively with each VPN id. It stays empty until setDefaultVpn is called.
     */
    var connectedVpnId: String = ""
        private set

    var isDefaultEnabled = false
        private set

    /**
     * Compared case-insensitively with connecting, disconnecting, connected and disconnected. Any
     * other value matches no branch, so those row settings are left as the recycled view had them.
     */
    private var vpnStatus: String = ""
    private var connectedTime: Long = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val cellView = LayoutInflater.from(context).inflate(R.layout.cell_vpn_list, parent, false)
        return VpnViewHolder(cellView)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is VpnViewHolder) {
            // Guards against binding while the list is empty.
            val vpn = if (items.size > 0) items[position] as VPN? else null

            if (vpn != null) {

                viewHolder.nameView.text = vpn.name
                viewHolder.checkbox.visibility = if (isSelectionMode) View.VISIBLE else View.GONE
                viewHolder.checkbox.isSelected = vpn.isSelected
                viewHolder.checkbox.tag = vpn

                // In selection mode the connection area and the switch are disabled, but the
                // switch stays visible.
                if (isSelectionMode) {
                    ViewUtils.setViewEnabled(viewHolder.connectionLayout, false)
                    viewHolder.toggleSwitch.visibility = View.VISIBLE
                    viewHolder.timeView.visibility = View.GONE
                    viewHolder.nameView.isSelected = false
                    viewHolder.toggleSwitch.isEnabled = false

                } else if ("connecting".equals(vpnStatus, true) || "disconnecting".equals(vpnStatus, true)) {
                    ViewUtils.setViewEnabled(viewHolder.connectionLayout, vpn.id.equals(connectedVpnId, true))
                    viewHolder.toggleSwitch.visibility = if (vpn.id.equals(connectedVpnId, true)) View.INVISIBLE else View.VISIBLE
                    viewHolder.nameView.isSelected = !vpn.id.equals(connectedVpnId, true)
                    viewHolder.timeView.visibility = View.GONE
                    viewHolder.toggleSwitch.isEnabled = false

                } else if ("connected".equals(vpnStatus, true)) {
                    ViewUtils.setViewEnabled(viewHolder.connectionLayout, false)
                    viewHolder.toggleSwitch.visibility = View.VISIBLE
                    viewHolder.toggleSwitch.isEnabled = true
                    viewHolder.nameView.isSelected = false
                    vpn.id.equals(connectedVpnId, true)
                    viewHolder.timeView.visibility = View.GONE


                } else if ("disconnected".equals(vpnStatus, true)) {
                    viewHolder.nameView.isSelected = false
                    ViewUtils.setViewEnabled(viewHolder.connectionLayout, false)
                    viewHolder.toggleSwitch.visibility = View.VISIBLE
                    viewHolder.timeView.visibility = View.GONE
                    viewHolder.toggleSwitch.isEnabled = true


                }

                // The listener is detached while the state is set, then reattached. context must
                // implement SlideSwitch.SlideListener, or the cast throws.
                viewHolder.toggleSwitch.setSlideListener(null)
                // The switch is on only if the id matches and isDefaultEnabled is true. A matching
                // id with the default disabled shows off.
                viewHolder.toggleSwitch.state = connectedVpnId.equals(vpn.id, true) && isDefaultEnabled
                viewHolder.toggleSwitch.setSlideListener(context as SlideSwitch.SlideListener)
                viewHolder.toggleSwitch.tag = vpn
            }
        }
    }

    override fun onItemTap(v: View) {
        // Taps are ignored while a connection is being made.
        if ("connecting".equals(vpnStatus, true))
            return
        val toggleSwitch = v.findViewById<View>(R.id.switch_vpn)
        // Tapping the VPN that is currently connected shows a toast instead of opening details.
        if (toggleSwitch.tag != null && toggleSwitch.tag is VPN && "connected".equals(vpnStatus, true) &&
                (toggleSwitch.tag as VPN).id.equals(connectedVpnId, true)) {
            val mBaseActivity = context as BaseActivity
            mBaseActivity.showToast(context.getString(R.string.trans0510))
            return
        }
        val intent = Intent(context, VpnAddOrDetailActivity::class.java)
        // Without a VPN tag the screen opens with no VPN extra.
        if (toggleSwitch.tag != null && toggleSwitch.tag is VPN) {
            intent.putExtra("extraVpnJson", GsonUtils.INSTANCE.gson().toJson(toggleSwitch.tag))
        }
        context.startActivity(intent)
    }

    /**
     * defaultVpnStatus is the status string that onBindViewHolder and onItemTap compare against.
     */
    fun setDefaultVpn(defaultVpnId: String, defaultVpnStatus: String, time: Long, isEnabled: Boolean) {
        connectedVpnId = defaultVpnId
        vpnStatus = defaultVpnStatus
        connectedTime = time
        isDefaultEnabled = isEnabled
        notifyDataSetChanged()
    }

    /**
     * A null or empty list returns before clearItems, so the rows already shown stay.
     */
    fun setVpnList(dataList: List<VPN>?) {
        if (dataList == null || dataList.isEmpty()) {
            return

        }
        clearItems()
        items.addAll(dataList)
        notifyDataSetChanged()
    }

    class VpnViewHolder(itemView: View) : SelectableAdapter.SelectableViewHolder(itemView) {
        val checkbox = itemView.findViewById<View>(R.id.image_checkbox)!!
        val nameView = itemView.findViewById<TextView>(R.id.text_vpn_name)!!
        val connectionLayout = itemView.findViewById<View>(R.id.layout_connection)!!
        val timeView = itemView.findViewById<TextView>(R.id.text_vpn_time)!!
        val toggleSwitch = itemView.findViewById<SlideSwitch>(R.id.switch_vpn)!!
    }
}
