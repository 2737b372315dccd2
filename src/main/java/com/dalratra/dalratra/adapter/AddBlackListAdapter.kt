/*
 * Shows the devices a router reports so the user can pick some for a blacklist. The phone's own
 * device is left out and the rest are sorted by name. Each device's choice is kept in two places:
 * its `isBlackList` flag and the `selectedDevices` list. `onCheckClick`, `selectAll` and
 * `clearSelection` update both. Rows draw the checkbox from the flag and store the device in the
 * checkbox tag, which `onCheckClick` reads back.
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

class AddBlackListAdapter(
    context: Context,
) : DeviceListAdapter(context) {

    companion object {
        /**
         * Both names are asserted non-null, so a device with no name makes the sort throw.
         */
        private fun compareByName(
            devicesResponse: DevicesResponse,
            t1: DevicesResponse
        ): Int {
            return devicesResponse.name!!.compareTo(t1.name!!)
        }
    }

    /**
     * Kept in step with each device's `isBlackList` flag; it starts as an empty list and only this
     * adapter can replace it.
     */
    var selectedDevices: MutableList<DevicesResponse>? = ArrayList()
        private set


    override fun updateDevices(response: RouterDeviceListResponse?) {
        // Clearing first means a null or empty response leaves an empty list rather than stale
        // devices.
        devices.clear()

        if (response?.devicesResponses?.isNotEmpty() == true) {
            // Only the local device is skipped, matched case-insensitively; devices with a null
            // MAC are always kept.
            val localDeviceMac = NetworkUtils2.getDeviceMac()
            for (devicesResponse in response.devicesResponses) {
                if (devicesResponse.mac != null && devicesResponse.mac.equals(
                        localDeviceMac,
                        ignoreCase = true
                    )
                ) {
                    continue
                }
                devices.add(devicesResponse)
            }

            // Uses case-sensitive `String.compareTo`, so "Zed" sorts before "apple".
            devices.sortWith { obj, t1 -> compareByName(obj, t1) } //按名字排序
        }
    }


    override fun getDeviceView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: DeviceViewHolder
        // A recycled row already carries its holder in its tag, so it is not inflated again.
        val view = if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            val inflatedView =
                inflater.inflate(R.layout.cell_add_black_list_device, parent, false)
            holder = DeviceViewHolder(inflatedView)
            inflatedView.tag = holder
            inflatedView
        } else {
            holder = convertView.tag as DeviceViewHolder
            convertView
        }
        bindDevice(holder, position)
        return view
    }

    private fun bindDevice(holder: DeviceViewHolder, position: Int) {
        val e = devices[position]
        // The checkbox state comes from the device flag, not from membership in `selectedDevices`.
        holder.checkbox.isSelected = e.isBlackList
        holder.nameText.text = e.name
        holder.macText.text = NetworkUtils2.formatMacAddress(e.mac ?: "")
        // `onCheckClick` reads this tag to find which device the row shows.
        holder.checkbox.tag = e
    }

    private class DeviceViewHolder(rootView: View) {
        var checkbox: View = rootView.findViewById(R.id.image_checkbox)
        var nameText: TextView = rootView.findViewById(R.id.text_device_name)
        var macText: TextView = rootView.findViewById(R.id.text_device_mac)
        private var typeImage: ImageView = rootView.findViewById(R.id.image_device_type)
    }

    /**
     * Resets the list and every flag together, then redraws so no checkbox stays marked.
     */
    fun clearSelection() {
        selectedDevices?.clear()
        for (client in devices) {
            client.isBlackList = false
        }
        notifyDataSetChanged()
    }

    /**
     * The current checkbox state is treated as the old value. A marked box removes the device from
     * `selectedDevices`, clears its flag and unmarks the box. An unmarked box does the opposite.
     * The row must already have been bound, or the tag cast fails.
     */
    fun onCheckClick(view: View) {
        val checkboxView = view.findViewById<ImageView>(R.id.image_checkbox)
        if (checkboxView != null) {
            val devicesResponse = checkboxView.tag as DevicesResponse
            if (selectedDevices == null) {
                selectedDevices = ArrayList()
            }

            if (checkboxView.isSelected) {
                selectedDevices!!.remove(devicesResponse)
            } else {
                selectedDevices!!.add(devicesResponse)
            }
            devicesResponse.isBlackList = !checkboxView.isSelected
            checkboxView.isSelected = !checkboxView.isSelected
        }
    }

    /**
     * The list is rebuilt from empty, so a device picked earlier is not added twice.
     */
    fun selectAll() {
        if (selectedDevices != null) {
            selectedDevices!!.clear()
        } else {
            selectedDevices = ArrayList()
        }
        for (device in devices) {
            device.isBlackList = true
            selectedDevices!!.add(device)
        }
        notifyDataSetChanged()
    }


}
