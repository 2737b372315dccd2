package com.dalratra.dalratra.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.laki.wifi.R
import com.dalratra.dalratra.feature.ModelFeatures
import com.dalratra.dalratra.model.response.Router
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.util.NetworkUtils2

import kotlin.math.cos
import kotlin.math.sin

/**
 * A custom layout view that renders Dalratra Mesh network nodes in a circular radial pattern.
 * Each node shows its device image, its selection state and, where supported,
 * the number of connected devices and its alias.
 */
class DalratraMeshNodeView(context: Context, attrs: AttributeSet) : ViewGroup(context, attrs) {

    /**
     * Kept alongside the inherited context; every drawable, inflater and gateway lookup in this
     * class goes through this field.
     */
    private var context: Context? = null
    private var linkToGateway: IntArray? = null
    private var nodeSns: ArrayList<String>? = null
    private var nodeX: FloatArray? = null
    private var nodeY: FloatArray? = null
    private var contentWidth: Int = 0
    private var contentHeight: Int = 0
    private var itemClickListener: OnClickListener? = null
    private var routers: ArrayList<Router>? = null

    init {
        this.context = context
        initNodeNames()
    }

    /**
     * Initializes the internal names list.
     */
    private fun initNodeNames() {
        nodeSns = ArrayList()
    }

    /**
     * Calculates and stores reference center positions of all nodes, distributed in a circle.
     *
     * @param count The total number of nodes.
     * @param radius Radius of the mesh circle.
     */
    private fun layoutCircle(count: Int, radius: Int) {
        // Only called with count > 1, because updatePositions centres a lone node itself.
        if (count < 0){
            return
        }

        nodeX = FloatArray(count)
        nodeY = FloatArray(count)
        for (i in 0 until count) {
            // Step is 360 / count in whole degrees, with y growing downwards, so node 0 sits at
            // 270 (top) and the rest go anticlockwise. For count 3 the angles are 270, 150 and 30.
            // For count 7 the step truncates to 51, leaving a 54 degree gap before node 0.
            val angle = 270 - (360 / count) * i

            // Centre of the content area plus an offset on the circle. The integer halving drops
            // odd pixels.
            nodeX!![i] = contentWidth / 2 + paddingLeft + radius * cosDegrees(angle)
            nodeY!![i] = contentHeight / 2 + paddingTop + radius * sinDegrees(angle)
        }
    }

    /**
     * Recalculates the node positions. Centers a single node if there is at most one node in the mesh.
     */
    private fun updatePositions() {
        if (nodeSns != null && nodeSns!!.size > 1){
            // Radius comes from width only. Width 600 and padding 20 on each side give
            // contentWidth 560 and radius (560 - 40) / 2 = 260.
            val radius = (contentWidth - paddingLeft - paddingRight) / 2
            layoutCircle(nodeSns!!.size, radius)
        } else {
            // With zero or one name, a single centred position is produced, so onLayout can always
            // read index 0.
            nodeY = FloatArray(1)
            nodeX = FloatArray(1)

            nodeX!![0] = (contentWidth / 2 + paddingLeft).toFloat()
            nodeY!![0] = (contentHeight / 2 + paddingTop).toFloat()
        }
    }

    /**
     * Cosine of an angle given in degrees.
     */
    private fun cosDegrees(angle: Int): Float {
        return cos(angle * Math.PI / 180).toFloat()
    }

    /**
     * Sine of an angle given in degrees.
     */
    private fun sinDegrees(angle: Int): Float {
        return sin(angle * Math.PI / 180).toFloat()
    }

    /**
     * Replaces the node names, relations and router info and rebuilds the child views.
     */
    fun setNodeData(
        names: ArrayList<String>,
        relations: IntArray,
        routerInfoArray: ArrayList<Router>,
    ) {
        // The lists are reused and refilled, so the caller's lists are not retained.
        if (this.nodeSns == null){
            this.nodeSns = ArrayList()
        }
        this.nodeSns!!.clear()
        this.nodeSns!!.addAll(names)
        if (routers == null) {
            routers = ArrayList()
        }
        routers!!.clear()
        routers!!.addAll(routerInfoArray)
        this.linkToGateway = relations
        // Requires relations and routerInfoArray to have at least as many entries as names.
        // rebuildViews indexes all three by the same i, and routers!![i] throws if it is short.
        rebuildViews()
        invalidate()
    }

    /**
     * Sets the activated and selected state of a node image from its relation value.
     */
    private fun updateSelectionState(imageView: ImageView, relation: Int) {
        // Non-negative marks the node activated and leaves isSelected as it was. Int.MIN_VALUE
        // marks it selected. Any other negative value clears both.
        if (relation >= 0) {
            imageView.isActivated = true
        } else {
            if (relation == Int.MIN_VALUE) {
                imageView.isSelected = true
            } else {
                imageView.isSelected = false
            }
            imageView.isActivated = false
        }
    }

    /**
     * Inflates one child view per node, the first one being the gateway.
     */
    private fun rebuildViews() {
        // Child i must stay at the same index as nodeSns[i], because onLayout pairs children
        // with positions by index.
        removeAllViews()
        var i = 0
        val length = nodeSns!!.size - 1
        while (i <= length) {
            val relation = linkToGateway!![i]
            val beeNodeLarge = ContextCompat.getDrawable(context!!, R.drawable.dalratra_mesh_node_bee_large)
            val m2NodeLarge = ContextCompat.getDrawable(context!!, R.drawable.dalratra_mesh_node_m2_large)
            val m6NodeLarge = ContextCompat.getDrawable(context!!, R.drawable.dalratra_mesh_node_m6_large)


            // set default gateway type
            val gatewayId = UtilsManager.getInstance(context!!).getGatewayId()
            // The gateway image follows the stored gateway id, not nodeSns[0]. It is M2 unless
            // that id's type is exactly "M6", matched case-sensitively.
            var id = R.drawable.dalratra_mesh_gateway_m2_large
            if ("M6" == NetworkUtils2.getDeviceType(gatewayId)) {
                id = R.drawable.dalratra_mesh_gateway_m6_large
            }
            val gatewayDrawable = ContextCompat.getDrawable(context!!, id)
            if (i == 0) {
                val childView3 = LayoutInflater.from(context).inflate(
                    R.layout.cell_dalratra_mesh_node,
                    this,
                    false
                )
                val nodeImg = childView3.findViewById<ImageView>(R.id.image_node)
                val deviceNumber = childView3.findViewById<TextView>(R.id.text_device_number)
                // The click target carries the node name as its tag, so a shared listener can tell
                // the nodes apart.
                nodeImg.tag = nodeSns!![i]
                // The listener is attached when the views are built, so setting a new one later
                // only reaches children built by the next setNodeData.
                nodeImg.setOnClickListener(itemClickListener)
                nodeImg.setImageDrawable(gatewayDrawable)
                // For the gateway, any relation other than Int.MIN_VALUE counts as selected. This
                // differs from updateSelectionState, which the other nodes use.
                nodeImg.isSelected = relation != Int.MIN_VALUE

                if (ModelFeatures.INSTANCE.isFeatureSupported(
                        routers?.get(i)?.sn,
                        "access device"
                    )
                ) {
                    deviceNumber.text = (routers?.get(i)?.stations?.size ?: 0).toString()
                    // The count is filled in even when it is hidden. It is shown only for an
                    // online router with a non-null station list.
                    deviceNumber.visibility = if (routers?.get(i)?.isOnline == true && routers?.get(i)?.stations != null) View.VISIBLE else View.GONE
                } else {
                    deviceNumber.visibility = View.GONE
                }

                val textNodeAlias = childView3.findViewById<TextView>(R.id.text_node_alias)
                val padding = resources.getDimensionPixelOffset(R.dimen.margin_ten)
                textNodeAlias.setPadding(padding, 0, padding, padding)
                textNodeAlias.text = routers!![i].name
                textNodeAlias.setTextColor(ContextCompat.getColor(getContext(), R.color.text_title))

                addView(childView3)
            } else {
                val childView =
                    LayoutInflater.from(context).inflate(R.layout.cell_dalratra_mesh_node, this, false)
                val nodeImg = childView.findViewById<ImageView>(R.id.image_node)

                val deviceNumber = childView.findViewById<TextView>(R.id.text_device_number)


                nodeImg.tag = nodeSns!![i]
                nodeImg.setOnClickListener(itemClickListener)

                // Child node types match case-insensitively and fall back to the M2 image.
                if ("M6".equals(com.dalratra.dalratra.util.NetworkUtils2.getDeviceType(nodeSns!![i]), true)) {
                    nodeImg.setImageDrawable(m6NodeLarge)
                } else if ("Bee".equals(com.dalratra.dalratra.util.NetworkUtils2.getDeviceType(nodeSns!![i]), true)) {
                    nodeImg.setImageDrawable(beeNodeLarge)
                } else {
                    nodeImg.setImageDrawable(m2NodeLarge)
                }
                updateSelectionState(nodeImg, relation)


                if (ModelFeatures.INSTANCE.isFeatureSupported(
                        routers?.get(i)?.sn,
                        "access device"
                    )
                ) {
                    deviceNumber.text = (routers?.get(i)?.stations?.size ?: 0).toString()
                    deviceNumber.visibility = if (routers?.get(i)?.isOnline == true && routers?.get(i)?.stations != null) View.VISIBLE else View.GONE
                } else {
                    deviceNumber.visibility = View.GONE
                }


                val textNodeAlias = childView.findViewById<TextView>(R.id.text_node_alias)
                val padding = resources.getDimensionPixelOffset(R.dimen.margin_ten)
                textNodeAlias.setPadding(padding, 0, padding, padding)
                textNodeAlias.text = routers!![i].name
                textNodeAlias.setTextColor(ContextCompat.getColor(getContext(), R.color.text_title))


                addView(childView)
            }
            i++
        }
    }

    /**
     * Positions each child horizontally centered on its node point, with its image vertically centered on it.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        contentWidth = width - paddingLeft - paddingRight
        contentHeight = height - paddingTop - paddingBottom
        updatePositions()
        val childCount = childCount
        if (childCount > 0) {
            var i = 0
            while (true) {
                val j = i + 1
                val childView = getChildAt(i) as ViewGroup
                // Assumes the cell root is a ViewGroup whose first child is the node image. The
                // image is centred vertically on the node point and the rest of the cell hangs
                // below it.
                val imageView = childView.getChildAt(0)
                val halfChildWidth = childView.measuredWidth / 2
                val halfImageHeight = imageView.measuredHeight / 2
                childView.layout(
                    (nodeX!![i] - halfChildWidth).toInt(),
                    (nodeY!![i] - halfImageHeight).toFloat().toInt(),
                    (nodeX!![i] - halfChildWidth + childView.measuredWidth).toInt(),
                    (nodeY!![i] - halfImageHeight.toFloat() + childView.measuredHeight.toFloat()).toInt()
                )
                if (j >= childCount) break
                i = j
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        val viewHeight = MeasureSpec.getSize(heightMeasureSpec)
        // Children are measured against this view's own specs. The spec sizes are taken whatever
        // their mode.
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(viewWidth, viewHeight)
    }

    /**
     * Overridden so that taps go to the node images rather than to this view.
     */
    override fun setOnClickListener(onClickListener: OnClickListener?) {
        itemClickListener = onClickListener
    }

}
