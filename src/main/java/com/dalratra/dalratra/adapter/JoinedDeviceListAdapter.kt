/*
 * Shows a router's joined devices in a list, each row with the device name, a labelled IP and a
 * formatted MAC, and marks the row whose name, MAC and IP match the three values given at
 * construction. updateDevices refills the shared devices list from a RouterDeviceListResponse.
 * getDeviceView then inflates or reuses a row and binds it by position from that list.
 */
package com.dalratra.dalratra.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.laki.wifi.R
import com.dalratra.dalratra.model.response.DevicesResponse
import com.dalratra.dalratra.model.response.RouterDeviceListResponse
import com.dalratra.dalratra.util.NetworkUtils2

class JoinedDeviceListAdapter(
    context: Context,
    private val mSelectedName: String,
    private val mSelectedMac: String,
    private val mSelectedIp: String
) : DeviceListAdapter(context) {

    /**
     * Looks up the row's child views once and is kept as the row's tag, so a reused row skips the
     * findViewById calls.
     */
    private class DeviceViewHolder(rootView: View) {
        val checkboxView: View = rootView.findViewById(R.id.image_checkbox)
        val nameView: TextView = rootView.findViewById(R.id.text_device_name)
        val macView: TextView = rootView.findViewById(R.id.text_device_mac)
        val ipView: TextView = rootView.findViewById(R.id.text_device_ip)
        val deviceTypeView: ImageView = rootView.findViewById(R.id.image_device_type)
        val selectedView: ImageView = rootView.findViewById(R.id.image_device_selected)
    }

    private fun bindDeviceViewHolder(viewHolder: DeviceViewHolder, position: Int) {
        val device = devices[position] as DevicesResponse
        viewHolder.ipView.text = "${context!!.resources.getString(R.string.trans0151)}: ${device.ip}"
        viewHolder.macView.text = "${context!!.resources.getString(R.string.trans0188)}: ${NetworkUtils2.formatMacAddress(device.mac)}"
        viewHolder.nameView.text = device.name
        // The device itself is kept on the name view's tag, so code holding the row can get the
        // device back.
        viewHolder.nameView.tag = device
        viewHolder.checkboxView.visibility = View.GONE
        viewHolder.selectedView.visibility = if (device.isSelected) View.VISIBLE else View.GONE
        // The mark shows only when all three fields match, ignoring case. The MAC is compared
        // after stripping colons, so a selected MAC of AA:BB:CC:DD:EE:FF matches a device MAC of
        // aabbccddeeff. The device's ip, mac and name must be non-null here.
        viewHolder.selectedView.visibility =
            if (device.ip!!.equals(mSelectedIp, true) &&
                device.mac!!.equals(mSelectedMac.replace(":", ""), true) &&
                device.name!!.equals(mSelectedName, true)
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    override fun updateDevices(result: RouterDeviceListResponse?) {
        devices.clear()
        // A null result or an empty device list leaves devices empty; no notify call is made here.
        if ((result?.devicesResponses?.size ?: 0) > 0) {
            for (device in result!!.devicesResponses) {
                devices.add(device)
            }
        }
    }

    override fun getDeviceView(position: Int, convertView: View?, parent: ViewGroup): View {
        var deviceView = convertView
        val viewHolder: DeviceViewHolder

        // A null convertView means a fresh row is inflated; otherwise the holder stored in its tag
        // is reused.
        if (deviceView == null) {
            deviceView = LayoutInflater.from(context).inflate(R.layout.cell_name_mac_ip, parent, false)
            viewHolder = DeviceViewHolder(deviceView)
            deviceView.tag = viewHolder
        } else {
            viewHolder = deviceView.tag as DeviceViewHolder
        }

        bindDeviceViewHolder(viewHolder, position)

        return deviceView!!
    }
}
