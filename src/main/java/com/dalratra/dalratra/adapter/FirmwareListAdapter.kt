/*
 * Binds a list of firmware entries to rows that show a checkbox state, the current and latest
 * versions, a device image, a name, an expandable changelog and a gateway label. `setFirmwares`
 * copies entries into the adapter's own list, and `getView` binds each row through a view holder
 * cached in the row's tag. `toggleSelection` flips an entry's `isSelected` flag and keeps
 * `selectedList` in step, which `selectedFirmwares` exposes. Whether the changelog is expanded is
 * kept in the description view's selected flag: `onClick` flips it, and `getView` reads it back
 * when a row is rebound, so this state belongs to the row view rather than to a firmware.
 */
package com.dalratra.dalratra.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.laki.wifi.R
import com.dalratra.dalratra.model.response.Firmware
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.util.NetworkUtils2
import com.dalratra.dalratra.util.TextViewUtils

class FirmwareListAdapter(activity: Activity) : BaseAdapter(), View.OnClickListener {
    /**
     * The activity is kept only as a `Context`, for inflating rows, reading strings and drawables,
     * and reaching `UtilsManager`.
     */
    private val context: Context = activity
    /**
     * Nullable, but it starts as an empty list and `setFirmwares` recreates it if it is null;
     * every other member asserts that it is non-null.
     */
    private var firmwares: ArrayList<Firmware>? = ArrayList()
    /**
     * Holds the same `Firmware` objects as `firmwares`, so `remove` in `toggleSelection` drops the
     * entry that equals the toggled one.
     */
    private var selectedList: MutableList<Firmware> = ArrayList()
    override fun getCount(): Int {
        return firmwares!!.size
    }

    override fun getItem(position: Int): Any {
        return firmwares!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        if (position > count) return null
        var itemView = convertView
        val firmwareViewHolder: FirmwareViewHolder
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.cell_firmware, parent, false)
            firmwareViewHolder = FirmwareViewHolder(itemView)
            itemView.tag = firmwareViewHolder
        } else firmwareViewHolder = itemView.tag as FirmwareViewHolder
        var firmware: Firmware? = null
        // If reading the entry fails, `firmware` stays null and the row is returned with whatever
        // a recycled view already showed.
        try {
            firmware = firmwares!![position]
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (null != firmware) {
            // The checkbox image follows the entry's `isSelected` through the view's selected
            // state.
            firmwareViewHolder.checkbox.isSelected = firmware.isSelected
            firmwareViewHolder.currentVersion.text =
                context.getString(R.string.trans0209) + ": " + firmware.version
            firmwareViewHolder.latestVersion.text =
                context.getString(R.string.trans0210) + ": " + firmware.latestVersion
            val sn = firmware.sn
            firmwareViewHolder.sn.text = String.format(context.getString(R.string.format_sn), sn)
            val model = firmware.model
            if (null != model) {
                if (model.isBee) {
                    firmwareViewHolder.firmwareImage.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_upgrade_bee
                        )
                    )
                } else {
                    firmwareViewHolder.firmwareImage.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_upgrade_m2
                        )
                    )
                }
            }
            // the device type derived from the serial number overrides the model image
            when (NetworkUtils2.getDeviceType(sn)) {
                "M6" -> {
                    firmwareViewHolder.firmwareImage.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_upgrade_wifi6
                        )
                    )
                }
                "Bee" -> {
                    firmwareViewHolder.firmwareImage.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_upgrade_bee
                        )
                    )
                }
                else -> {
                    firmwareViewHolder.firmwareImage.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_upgrade_m2
                        )
                    )
                }
            }
            // The displayed name combines the firmware name and serial with the device type
            // derived from that serial.
            firmwareViewHolder.name.text =
                NetworkUtils2.buildDefaultSsid(firmware.name, sn, NetworkUtils2.getDeviceType(sn))
            // The adapter itself handles the description toggle; the listener is reattached on
            // every bind.
            firmwareViewHolder.checkDescription.setOnClickListener(this)
            TextViewUtils.INSTANCE.setText(firmwareViewHolder.updateDescription, firmware.changelog)
            val textView = firmwareViewHolder.checkDescription
            // Restores the expanded or collapsed look from the selected flag that `onClick` set on
            // this view.
            if (textView.isSelected) {
                firmwareViewHolder.updateDescription.visibility = View.VISIBLE
                textView.text = context.getText(R.string.trans0549)
            } else {
                firmwareViewHolder.updateDescription.visibility = View.GONE
                textView.text = context.getText(R.string.trans0546)
            }
            // The label appears only when the serial contains the stored gateway id, for example
            // serial "X1234" with gateway id "1234".
            val gatewayId = UtilsManager.getInstance(context).getGatewayId()
            firmwareViewHolder.gateway.visibility =
                if (!firmware.sn.contains(gatewayId!!)) View.GONE
                else View.VISIBLE
        }
        return itemView
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.text_check_description -> {
                // Flips the expanded state, then looks up the description among this view's
                // parent's children, so both views must share a direct parent.
                view.isSelected = !view.isSelected
                val parent = view.parent as ViewGroup
                val textView = parent.findViewById<TextView>(R.id.text_update_description)
                if (view.isSelected) {
                    textView?.visibility = View.VISIBLE
                    if (view is TextView) {
                        view.setText(context.getText(R.string.trans0549))
                    }
                } else {
                    textView?.visibility = View.GONE
                    if (view is TextView) {
                        view.setText(context.getText(R.string.trans0546))
                    }
                }
            }
        }
    }

    /**
     * Returns the internal list itself, not a copy, as a read-only `List`.
     */
    val selectedFirmwares: List<Firmware>
        get() = selectedList

    fun toggleSelection(position: Int) {
        val firmware = firmwares!![position]
        // The selection rule depends on the gateway's device type, not on the type of the toggled
        // firmware.
        val type =
            NetworkUtils2.getDeviceType(UtilsManager.getInstance(context).getGatewayId())
        // Deselecting clears only this entry, in both the flag and the list.
        if (firmware.isSelected) {
            firmware.isSelected = false
            selectedList.remove(firmware)
        } else {
            // M6 gateways allow only a single selection
            if ("M6" == type) {
                selectedList.clear()
            }
            selectedList.add(firmware)
            // Every entry with the same serial is marked selected, and in M6 mode all others are
            // cleared. For example, with A selected, toggling B in M6 mode leaves the list as [B]
            // and only B flagged; in any other mode it leaves [A, B].
            for (temp in firmwares!!) {
                if (firmware.sn == temp.sn) {
                    temp.isSelected = true
                } else {
                    if ("M6" == type) {
                        temp.isSelected = false
                    }
                }
            }
        }
        // Invalidates the data set rather than reporting a change, after `isSelected` flags have
        // been rewritten across the list.
        notifyDataSetInvalidated()
    }

    private class FirmwareViewHolder internal constructor(itemView: View) {
        val checkbox: ImageView = itemView.findViewById(R.id.image_checkbox)
        val firmwareImage: ImageView = itemView.findViewById(R.id.image_view_firmware)
        val name: TextView = itemView.findViewById(R.id.text_firmware_name)
        val sn: TextView = itemView.findViewById(R.id.text_firmware_sn)
        val currentVersion: TextView = itemView.findViewById(R.id.text_firmware_current_version)
        val latestVersion: TextView = itemView.findViewById(R.id.text_firmware_latest_version)
        val checkDescription: TextView = itemView.findViewById(R.id.text_check_description)
        val updateDescription: TextView = itemView.findViewById(R.id.text_update_description)
        val gateway: TextView = itemView.findViewById(R.id.text_gateway)
    }

    /**
     * Copies the caller's entries into the adapter's own list, clearing it first, so later changes
     * to the caller's list object do not change the rows.
     */
    fun setFirmwares(firmwares: ArrayList<Firmware>?) {
        if (this.firmwares == null) {
            this.firmwares = ArrayList()
        }
        this.firmwares!!.clear()
        // Null or empty input leaves no rows.
        if (null != firmwares && firmwares.size > 0) {
            this.firmwares!!.addAll(firmwares)
        }
        notifyDataSetChanged()
    }

    /**
     * Replaces the contents of `selectedList` but does not set any entry's `isSelected`, so the
     * checkbox images do not follow this call.
     */
    fun setSelectedFirmwares(selectedList: List<Firmware>) {
        this.selectedList.clear()
        if (selectedList.size > 0) {
            this.selectedList.addAll(selectedList)
        }
        notifyDataSetChanged()
    }
}
