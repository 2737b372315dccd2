/*
 * Lists the gateway and mesh nodes of a network. Each row shows an icon picked by device type and
 * link state, a display name and, where the model supports it, a count of connected stations.
 * setRouters replaces the list and refreshes, and getView binds each row and stores its Router on
 * the icon's tag. openNodeDetail later reads that tag to launch a detail screen. The context must
 * be an Activity that also implements View.OnClickListener, because rows forward clicks to it and
 * detail screens are started for a result through it.
 */
package com.dalratra.dalratra.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.laki.wifi.R
import com.dalratra.dalratra.activity.GwRouterDetailActivity
import com.dalratra.dalratra.activity.NodeRouterDetailActivity
import com.dalratra.dalratra.feature.ModelFeatures
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.response.Router
import com.dalratra.dalratra.util.NetworkUtils2

class MeshNodeListAdapter(private val mContext: Context) : BaseAdapter() {
    /**
     * Set to an empty list in init and only cleared or refilled afterwards, so the !! reads below
     * rely on it staying non-null.
     */
    private var routers: MutableList<Router>? = null

    init {
        routers = mutableListOf()
    }

    fun clear() {
        routers?.clear()
        notifyDataSetChanged()
    }

    /**
     * Expects a row view built by getView. It returns without action if the icon tag holds no
     * Router or no link array is given. The Router is sent as JSON to the gateway screen when
     * isGwRouter is true, and to the node screen otherwise.
     */
    fun openNodeDetail(view: View, linkWithGateways: IntArray?) {
        val tag = view.findViewById<View>(R.id.image_node_type).tag
        if (tag !is Router) return
        if (linkWithGateways == null) return

        val router = view.findViewById<View>(R.id.image_node_type).tag as Router
        val routerJson = GsonUtils.INSTANCE.gson().toJson(router)
        val intent = Intent(mContext, if (router.isGwRouter) GwRouterDetailActivity::class.java else NodeRouterDetailActivity::class.java)
        intent.putExtra("extraRouterResponse", routerJson)
        // indexOf finds the first equal router. The link array is read one slot ahead of the list,
        // so the router at position 0 takes linkWithGateways[1]. An index past the array end is
        // caught and logged, and the screen then starts without that extra.
        val index = routers!!.indexOf(router)
        if (index >= 0) {
            try {
                intent.putExtra("extraLinkWithGateway", linkWithGateways[index + 1])
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        (mContext as Activity).startActivityForResult(intent, 12)
    }

    /**
     * Copies the given routers into the adapter's own list, so later changes to the caller's list
     * are not seen until setRouters is called again.
     */
    fun setRouters(gwAndNodesList: List<Router>) {
        if (this.routers == null) {
            this.routers = mutableListOf()
        }
        this.routers?.clear()
        this.routers?.addAll(gwAndNodesList)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return this.routers!!.size
    }

    override fun getItem(position: Int): Any {
        return this.routers!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val viewHolder: MeshNodeViewHolder

        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.dalratra_cell_mesh_nodes, parent, false)
            viewHolder = MeshNodeViewHolder()
            viewHolder.iconImageView = view.findViewById(R.id.image_node_type)
            viewHolder.nodeNameView = view.findViewById(R.id.text_node_name)
            viewHolder.deviceCountView = view.findViewById(R.id.text_device_count)
            viewHolder.outerLayout = view.findViewById(R.id.layout_outer)
            view?.tag = viewHolder
        } else {
            viewHolder = view.tag as (MeshNodeViewHolder)
        }

        val router = this.routers!![position]
        val deviceType = NetworkUtils2.getDeviceType(router.sn)

        viewHolder.iconImageView.isEnabled = router.isOnline

        // The device type derived from the serial number picks the icon. M6 and Bee have their own
        // images, and any other value falls back to the M2 image.
        val resId = if ("M6" == deviceType) {
            R.drawable.dalratra_mesh_node_m6_small
        } else if ("Bee" == deviceType) {
            R.drawable.dalratra_mesh_node_bee_small
        } else {
            R.drawable.dalratra_mesh_node_m2_small
        }
        viewHolder.iconImageView.setImageResource(resId)

        val linkWithGateway = router.linkWithGateway
        // linkWithGateway sets the icon's state. Zero or more marks it activated, Int.MIN_VALUE
        // marks it selected and not activated, and any other negative value clears both.
        if (linkWithGateway >= 0) {
            viewHolder.iconImageView.isActivated = true
        } else if (Int.MIN_VALUE == linkWithGateway) {
            viewHolder.iconImageView.isActivated = false
            viewHolder.iconImageView.isSelected = true
        } else {
            viewHolder.iconImageView.isActivated = false
            viewHolder.iconImageView.isSelected = false
        }

        // The station count appears only when the model supports the access device feature, the
        // node is online and its station list is non-null. For example, an online node with 3
        // stations shows the trans0235 text followed by ": 3".
        if (ModelFeatures.INSTANCE.isFeatureSupported(router.sn, "access device")) {
            if (router.isOnline && router.stations != null) {
                viewHolder.deviceCountView.text = "${mContext.getText(R.string.trans0235)}: ${router.stations?.size}"
                viewHolder.deviceCountView.visibility = View.VISIBLE
            } else {
                viewHolder.deviceCountView.visibility = View.GONE
            }
        } else {
            viewHolder.deviceCountView.visibility = View.GONE
        }

        viewHolder.nodeNameView?.text = NetworkUtils2.buildDefaultSsid(router.name,router.sn,deviceType)
        viewHolder.outerLayout?.setOnClickListener(mContext as View.OnClickListener)
        // openNodeDetail reads this back to learn which router a tapped row stands for.
        viewHolder.iconImageView.tag = router

        return view!!
    }

    private class MeshNodeViewHolder {
        lateinit var iconImageView: ImageView
        lateinit var outerLayout: View
        lateinit var nodeNameView: TextView
        lateinit var deviceCountView: TextView
    }
}
