/*
 * Turns a router's station list into list rows for one mode chosen by mType: primary and guest
 * lists are ordered by online time, and offline and clear lists by connected time. updateDevices
 * refills the inherited devices list through one of two sort routines, then saves the ordered
 * result as JSON under a key for that mode in AccountStorage. getDeviceView reuses rows through
 * DeviceViewHolder tags, and bindDevice fills them, hiding live-status views in clear mode.
 * Selection is kept both in each DevicesResponse's isSelected flag and in selectedDevices.
 * toggleSelection, selectAll and clearSelection update both, and saveOfflineDevices drops the
 * selected entries and rewrites the offline key.
 */
package com.dalratra.dalratra.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.laki.wifi.R
import com.dalratra.dalratra.activity.ClearOfflineDevicesActivity
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.response.DevicesResponse
import com.dalratra.dalratra.model.response.RouterDeviceListResponse
import com.dalratra.dalratra.prefs.AccountStorage
import com.dalratra.dalratra.util.NetworkUtils2
import java.text.DecimalFormat
import java.util.Locale

class DevicesListAdapter(context: Context, private val mType: String) :
        DeviceListAdapter(context) {

    /**
     * True for both "clear" and "offline" and hides live-status views in both, while the checkbox
     * in bindDevice appears for "clear" alone.
     */
    private val clearMode = "clear" == mType || "offline" == mType

    /**
     * Mirrors the devices whose isSelected flag is set. Both must change together, as
     * toggleSelection does, or getSelectedDevices and saveOfflineDevices will disagree with what
     * the rows show.
     */
    private var selectedDevices: MutableList<DevicesResponse> = mutableListOf()

    override fun updateDevices(response: RouterDeviceListResponse?) {
        devices.clear()
        // A null or empty response leaves devices empty, and that empty list is still saved for a
        // known mode.
        if (response?.devicesResponses?.isNotEmpty() == true) {
            when (mType) {
                "primary" -> sortByOnlineTime(response)
                "guest" -> sortByOnlineTime(response)
                "offline", "clear" ->
                    sortByConnectedTime(response)
                else -> {
                }
            }
        }
        val devicesResponse = RouterDeviceListResponse(devices)
        context?.let {
            // An mType other than the four known values returns from updateDevices here without
            // saving anything.
            when (mType) {
                "primary" -> AccountStorage.getInstance(it)
                        .save("keyPrimaryDeviceList",
                                GsonUtils.INSTANCE.gson().toJson(devicesResponse))
                "guest" -> AccountStorage.getInstance(it)
                        .save("keyGuestDeviceList",
                                GsonUtils.INSTANCE.gson().toJson(devicesResponse))
                "offline", "clear" -> AccountStorage.getInstance(it)
                        .save("keyOffflineDeviceList",
                                GsonUtils.INSTANCE.gson().toJson(devicesResponse))
                else -> return
            }
        }
    }

    override fun getDeviceView(
            position: Int,
            view: View?,
            parent: ViewGroup
    ): View {
        val deviceView: View
        val deviceViewHolder: DeviceViewHolder
        // A new row is inflated only when there is no view to reuse. Its holder is stored as the
        // tag so that reused rows skip the findViewById lookups.
        if (view == null) {
            deviceView = LayoutInflater.from(context).inflate(R.layout.cell_devices, parent, false)
            deviceViewHolder = DeviceViewHolder(deviceView)
            deviceView.tag = deviceViewHolder
        } else {
            deviceView = view
            deviceViewHolder = view.tag as DeviceViewHolder
        }
        bindDevice(deviceViewHolder, position)
        return deviceView
    }

    fun clearDevices() {
        devices.clear()
        notifyDataSetChanged()
    }

    /**
     * Builds three bands in devices. The phone's own device, matched by MAC ignoring case, goes to
     * 0. Wireless devices fill [wanStart, index), and wired devices or those without onlineInfo
     * run from index to the end. Example with arrivals wifi A, wired B, own C: A goes to add(0)
     * and index becomes 1; B goes to add(1), giving [A,B]; C goes to add(0), wanStart becomes 1
     * and index 2, giving [C,A,B].
     */
    private fun sortByOnlineTime(stations: RouterDeviceListResponse) {
        val curMac = NetworkUtils2.getDeviceMac()

        var index = 0
        var wanStart = 0
        stations.devicesResponses.forEach {
            if (it.mac != null && it.mac.equals(curMac, true)) {
                devices.add(0, it)
                wanStart = 1
                index++
            } else if (it.onlineInfo == null || "wired".equals(it.onlineInfo!!.band, true)) {
                // Wired entries are inserted at index, after the wireless band, so they arrive in
                // reverse order until the name sort below.
                devices.add(index, it)
            } else {
                devices.add(wanStart, it)
                index++
            }
        }

        // Sorts the wireless band by ascending onlineTime, and only when it has at least two
        // entries.
        if (index - wanStart > 1) {
            devices.subList(wanStart, index).sortWith(Comparator { device1, device2 ->
                (device1.onlineInfo!!.onlineTime - device2.onlineInfo!!.onlineTime).toInt()
            })
        }
        // Sorts the wired band by name. Every name in this band must be non-null, or the !!
        // throws.
        if (devices.size - index > 1) {
            devices.subList(index, devices.size).sortWith(Comparator { device1, device2 ->
                device1.name!!.compareTo(device2.name!!)
            })
        }
    }

    /**
     * Uses the same three bands as sortByOnlineTime; only the order of the wireless band differs.
     */
    private fun sortByConnectedTime(stations: RouterDeviceListResponse) {
        val curMac = NetworkUtils2.getDeviceMac()

        var index = 0
        var wanStart = 0
        stations.devicesResponses.forEach {
            if (it.mac != null && it.mac.equals(curMac, true)) {
                devices.add(0, it)
                wanStart = 1
                index++
            } else if (it.onlineInfo == null || "wired".equals(it.onlineInfo!!.band, true)) {
                devices.add(index, it)
            } else {
                devices.add(wanStart, it)
                index++
            }
        }

        // device2 minus device1 puts the largest connectedTime first.
        if (index - wanStart > 1) {
            devices.subList(wanStart, index).sortWith(Comparator { device1, device2 ->
                (device2.connectedTime - device1.connectedTime).toInt()
            })
        }
        if (devices.size - index > 1) {
            devices.subList(index, devices.size).sortWith(Comparator { device1, device2 ->
                device1.name!!.compareTo(device2.name!!)
            })
        }

    }

    private fun bindDevice(
            viewHolder: DeviceViewHolder,
            position: Int) {
        val device = devices[position] as DevicesResponse
        viewHolder.checkbox.visibility =
                if ("clear" == mType) View.VISIBLE else View.GONE
        viewHolder.checkbox.isSelected = device.isSelected
        viewHolder.nameText.text = device.alias
        viewHolder.nameText.tag = device
        viewHolder.nameText.isSelected = !clearMode

        //check admin
        if (position == 0) {
            // Only row 0 is checked because both sorts put the phone's own device first. Every
            // other row hides the icon explicitly so that reused views don't keep it.
            val curMac = NetworkUtils2.getDeviceMac()
            viewHolder.adminIcon.visibility =
                    if (curMac.equals(device.mac, true))
                        View.VISIBLE
                    else View.GONE
            viewHolder.adminIcon.isSelected = !clearMode
        } else {
            viewHolder.adminIcon.visibility = View.GONE
        }


        //check realtimeSpeed
        val onlineInfo = device.onlineInfo
        // Formats realTimeSpeed.down with formatBandwidth and shows one decimal place. Otherwise
        // both texts are emptied so that a reused row shows no stale speed.
        if (onlineInfo?.realTimeSpeed != null && context != null) {
            val down = onlineInfo.realTimeSpeed!!.down
            val bandwidth = NetworkUtils2.formatBandwidth(down.toDouble(), 2)
            val df = DecimalFormat("##0.0")
            viewHolder.speedText.text = df.format(bandwidth.number)
            viewHolder.speedUnitText.text = bandwidth.unit
        } else {
            viewHolder.speedText.text = ""
            viewHolder.speedUnitText.text = ""
        }

        // Check band; true unless the device is connected by wire
        val hasBand = "wired" != onlineInfo?.band?.lowercase(Locale.getDefault())
        // hasBand is also true when onlineInfo or its band is null, because null never equals
        // "wired".
        viewHolder.speedText.visibility =
                if (clearMode || !hasBand) View.GONE else View.VISIBLE
        viewHolder.speedUnitText.visibility =
                if (clearMode || !hasBand) View.GONE else View.VISIBLE
        viewHolder.downloadIcon.visibility =
                if (clearMode || !hasBand) View.GONE else View.VISIBLE
        viewHolder.channelText.visibility =
                if (clearMode) View.GONE else View.VISIBLE
        if (onlineInfo?.band != null) {
            viewHolder.channelText.text = NetworkUtils2.getBandLabel(
                    onlineInfo.band!!.lowercase(Locale.getDefault()))
            // Online time shows for wireless devices, and for wired devices only in clear mode.
            viewHolder.onlineTimeText.visibility =
                    if (hasBand) View.VISIBLE
                    else if (clearMode) View.VISIBLE
                    else View.GONE
            // Clear mode always gets the disabled icon, wireless bands get the wireless icon, and
            // wired devices get the connector.
            viewHolder.channelIcon.setImageDrawable(
                    if (clearMode) ContextCompat.getDrawable(context!!, R.drawable.ic_wireless_disable)
                    else if (hasBand) ContextCompat.getDrawable(context!!, R.drawable.ic_wireless)
                    else ContextCompat.getDrawable(context!!, R.drawable.ic_connector))
        } else {
            viewHolder.channelIcon.setImageDrawable(
                    ContextCompat.getDrawable(context!!, R.drawable.ic_wireless_disable))
        }

        val millisOnline: Long
        var stringOnlineTime: String? = null
        //check onlineTime
        if (clearMode) {
            // Clear mode shows the time since offlineTime in milliseconds, while normal mode
            // multiplies onlineTime by 1000, so an onlineTime of 90 becomes 90000. A zero result
            // leaves the string null, and the fallback resource string below is shown.
            millisOnline = System.currentTimeMillis() - device.offlineTime
            if (millisOnline != 0L)
                stringOnlineTime = NetworkUtils2.formatTimeAgo(
                        context, millisOnline)
        } else {
            if (device.onlineInfo != null && device.onlineInfo!!.onlineTime != 0L)
                stringOnlineTime = NetworkUtils2.formatTimeAgo(
                        context, device.onlineInfo!!.onlineTime * 1000)
        }
        viewHolder.onlineTimeText.text = stringOnlineTime
                ?: context!!.resources.getString(R.string.trans0560)

        //check speedLimit
        viewHolder.speedLimitedIcon.visibility =
                if (device.speedLimit != null && device.speedLimit!!.isLimited && !clearMode) {
                    // Each limit icon shows only when its flag is set and clearMode is false.
                    View.VISIBLE
                } else {
                    View.GONE
                }

        //check timeLimit
        viewHolder.timeLimitedIcon.visibility =
                if (device.isTimeLimit && !clearMode) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

        //check webLimit
        viewHolder.webLimitedIcon.visibility =
                if (device.parentControl != null && device.parentControl!!.isParentControl && !clearMode) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
    }


    fun selectAll() {
        // Replaces selectedDevices with a new list holding every device, so it matches devices
        // exactly. This path does not call updateActionButtons.
        selectedDevices = mutableListOf()
        selectedDevices.clear()
        for (position in 0 until devices.size) {
            (devices[position] as DevicesResponse).isSelected = true
            selectedDevices.add(devices[position])
        }
        notifyDataSetChanged()
    }

    /**
     * Resets every flag and empties the list, so both views of the selection agree again.
     */
    fun clearSelection() {
        for (position in 0 until devices.size) {
            (devices[position] as DevicesResponse).isSelected = false
        }
        selectedDevices.clear()
        notifyDataSetChanged()
    }

    fun saveOfflineDevices() {
        // drop the selected devices and store the remaining ones
        val offlineDevices = mutableListOf<DevicesResponse>()
        // removeAll matches entries with DevicesResponse equality. It removes them from the
        // adapter's own list, and what is left is saved under the offline key.
        devices.removeAll(selectedDevices)
        notifyDataSetChanged()
        offlineDevices.addAll(devices)

        val devicesResponse = RouterDeviceListResponse(offlineDevices)
        context?.let {
            AccountStorage.getInstance(it)
                    .save("keyOffflineDeviceList",
                            GsonUtils.INSTANCE.gson().toJson(devicesResponse))
        }
    }

    /**
     * Callers get the same list object that the adapter keeps changing.
     */
    fun getSelectedDevices(): MutableList<DevicesResponse> {
        return selectedDevices
    }

    fun setDevicesList(devicesList: MutableList<DevicesResponse>) {
        // Points devices at a new list and copies the given entries into it. selectedDevices and
        // the isSelected flags are left as they were.
        this.devices = mutableListOf()
        this.devices.clear()
        this.devices.addAll(devicesList)
        notifyDataSetChanged()
    }

    /**
     * Removes only the first entry whose MAC matches ignoring case, and returns at once so that
     * the index loop never runs past a removal. Each MAC checked before the match must be
     * non-null.
     */
    fun removeDeviceByMac(deviceMacaddr: String): Boolean {
        if (devices.size > 0) {
            for (position in 0 until devices.size) {
                val deviceMac = (devices[position] as DevicesResponse).mac
                if (deviceMac!!.equals(deviceMacaddr, true)) {
                    devices.removeAt(position)
                    notifyDataSetChanged()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Runs only when the adapter's context is ClearOfflineDevicesActivity. All selected sets
     * all-selected and enables Done. None selected clears both and returns early. Some selected
     * clears all-selected and enables Done. With an empty list and no selection, sizes 0 and 0
     * match the first branch.
     */
    private fun updateActionButtons() {
        if (context is ClearOfflineDevicesActivity) {
            if (selectedDevices.size == devices.size) {
                val activity = context as ClearOfflineDevicesActivity
                activity.setAllSelected(true)
            } else if (selectedDevices.size == 0) {
                val activity = context as ClearOfflineDevicesActivity
                activity.setAllSelected(false)
                activity.setDoneEnabled(false)
                return
            } else {
                val activity = context as ClearOfflineDevicesActivity
                activity.setAllSelected(false)
            }
            val activity = context as ClearOfflineDevicesActivity
            activity.setDoneEnabled(true)
        }
    }

    /**
     * Flips the flag and the list together, redraws the rows, then refreshes the activity's
     * buttons.
     */
    fun toggleSelection(view: View, position: Int) {
        val devicesResponse = devices[position] as DevicesResponse
        if (devicesResponse.isSelected) {
            devicesResponse.isSelected = false
            selectedDevices.remove(devicesResponse)
        } else {
            devicesResponse.isSelected = true
            selectedDevices.add(devicesResponse)
        }
        notifyDataSetChanged()
        updateActionButtons()
    }

    /**
     * Holds the views of one cell_devices row, looked up once when the row is inflated.
     */
    private class DeviceViewHolder(rootView: View) {
        val checkbox: View = rootView.findViewById(R.id.image_checkbox)
        val nameText: TextView = rootView.findViewById(R.id.text_device_name)
        val adminIcon: View = rootView.findViewById(R.id.image_admin)
        val speedUnitText: TextView = rootView.findViewById(R.id.text_device_speed_unit)
        val speedText: TextView = rootView.findViewById(R.id.text_device_speed)
        val channelText: TextView = rootView.findViewById(R.id.text_channel)
        val downloadIcon: ImageView = rootView.findViewById(R.id.image_download)
        val channelIcon: ImageView = rootView.findViewById(R.id.image_channel)
        val onlineTimeText: TextView = rootView.findViewById(R.id.text_online_time)
        val speedLimitedIcon: View = rootView.findViewById(R.id.image_speed_limited)
        val timeLimitedIcon: View = rootView.findViewById(R.id.image_time_limited)
        val webLimitedIcon: View = rootView.findViewById(R.id.image_web_limited)
    }
}
