/*
 * Lists scanned mesh nodes and lets the user pick at most one. `setNodes` copies in the scan
 * results. `getView` shows each node's selection flag, an icon chosen from the type derived from
 * its serial, and a name built from serial and type. It also tags the serial text with the model.
 * `onNodeClick` reads that tag back, updates the `isNodeSelected` flags and `selectedNode`, then
 * redraws.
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
import com.dalratra.dalratra.model.response.MeshNodeScanModel
import com.dalratra.dalratra.util.NetworkUtils2

class AddNodeListAdapter(private val context: Context) : BaseAdapter() {

    /**
     * Nullable but created empty, so the counts work before `setNodes` is called.
     */
    private var nodes: MutableList<MeshNodeScanModel>? = ArrayList()
    var selectedNode: MeshNodeScanModel? = null
        private set

    override fun getCount(): Int {
        return nodes!!.size
    }

    override fun getItem(position: Int): Any {
        return nodes!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        var view = view
        val holder: NodeViewHolder
        if (view == null) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(R.layout.cell_add_node_list, viewGroup, false)
            holder = NodeViewHolder()
            holder.checkbox = view.findViewById(R.id.image_checkbox)
            holder.typeImage = view.findViewById(R.id.image_node_type)
            holder.nameText = view.findViewById(R.id.text_device_name)
            holder.snText = view.findViewById(R.id.text_device_sn)
            view.tag = holder
        } else {
            holder = view.tag as NodeViewHolder
        }
        val scanModel = nodes!![i]
        holder.checkbox!!.isSelected = scanModel.isNodeSelected
        // The type is derived from the serial; only "Bee" gets its own icon, and every other type
        // uses the M2 image.
        val isBee = "Bee" == NetworkUtils2.getDeviceType(scanModel.sn)
        holder.typeImage!!.setImageResource(if (isBee) R.drawable.img_bee else R.drawable.img_m2)
        val deviceType = NetworkUtils2.getDeviceType(scanModel.sn)
        // The title is built from serial and type with an empty first argument, not read from a
        // name field.
        val buildDefaultSsid = NetworkUtils2.buildDefaultSsid("", scanModel.sn, deviceType)
        holder.nameText!!.text = buildDefaultSsid
        // A null serial shows just "SN:".
        holder.snText!!.text = if (scanModel.sn != null) "SN: ${scanModel.sn}" else "SN:"
        // `onNodeClick` finds the row's model through this tag.
        holder.snText!!.tag = scanModel
        return view
    }

    fun onNodeClick(view: View) {
        val viewById = view.findViewById<View>(R.id.text_device_sn)
        // The `is` check also rejects a null tag, so a click on an unbound row is ignored.
        if (viewById.tag != null && viewById.tag is MeshNodeScanModel) {
            val model = viewById.tag as MeshNodeScanModel
            // Clicking the chosen node deselects it. Otherwise every node is matched by serial:
            // each one with the clicked serial is flagged and all others are cleared. Example: A
            // is chosen and B is clicked, so A ends false, B ends true, and `selectedNode` becomes
            // B.
            if (model.isNodeSelected) {
                model.isNodeSelected = false
                selectedNode = null
            } else {
                for (item in nodes!!) {
                    if (model.sn == item.sn) {
                        item.isNodeSelected = true
                        selectedNode = model
                    } else {
                        item.isNodeSelected = false
                    }
                }
            }
            notifyDataSetInvalidated()
        }
    }

    private class NodeViewHolder {
        var checkbox: ImageView? = null
        var typeImage: ImageView? = null
        var nameText: TextView? = null
        var snText: TextView? = null
    }

    /**
     * The entries are copied into the adapter's own list, and `selectedNode` is left as it was.
     */
    fun setNodes(nodes: List<MeshNodeScanModel>) {
        if (this.nodes == null) {
            this.nodes = ArrayList()
        }
        this.nodes!!.clear()
        this.nodes!!.addAll(nodes)
        notifyDataSetChanged()
    }
}
