/*
 * Fills the shared two-slot picker layout with this screen's texts and pictures in code. Each
 * slot's click calls openStepOne with its fixed type string, and that string is all that step one
 * receives.
 */
package com.dalratra.dalratra.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.laki.wifi.R
import com.dalratra.dalratra.activity.AddRouterStepOneActivity
import com.dalratra.dalratra.activity.ScannerNodeHIntActivity

/**
 * First page of setting up a router (in InitialActivity and AddRouterSelectTypeActivity): the
 * user picks the router model, which AddRouterStepOneActivity receives as "extraDeviceType".
 * Uses the same two-device picker layout as AddNodeTypeActivity: slot 1 is M2, slot 2 is M6.
 * Its third entry opens the QR-code way of adding a node (ScannerNodeHIntActivity).
 */
class SelectDeviceTypeFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dalratra_base_select_device_type, container, false)
        view.findViewById<TextView>(R.id.textview_decription).setText(R.string.label_select_router_type)
        view.findViewById<ImageView>(R.id.imageview_device1).setImageResource(R.drawable.img_m2)
        view.findViewById<TextView>(R.id.text_device1).setText(R.string.label_router_m2)
        // "M2" and "M6" must match what AddRouterStepOneFragment compares against; any value other
        // than "M6" shows the M2 picture there.
        view.findViewById<View>(R.id.layout_device1).setOnClickListener { openStepOne("M2") }
        view.findViewById<ImageView>(R.id.imageview_device2).setImageResource(R.drawable.img_m6)
        view.findViewById<TextView>(R.id.text_device2).setText(R.string.label_router_m6)
        view.findViewById<View>(R.id.layout_device2).setOnClickListener { openStepOne("M6") }
        // Adding a node by its QR code starts here too (the picker layout hides the entry elsewhere).
        view.findViewById<View>(R.id.text_scan_node).apply {
            visibility = View.VISIBLE
            // The scanner opens with no extras, because no type is chosen on this path.
            setOnClickListener { startActivity(Intent(activity, ScannerNodeHIntActivity::class.java)) }
        }
        return view
    }

    private fun openStepOne(deviceType: String) {
        val intent = Intent(activity, AddRouterStepOneActivity::class.java)
        // This is the same key name that the step-one fragment reads from its arguments.
        intent.putExtra("extraDeviceType", deviceType)
        startActivity(intent)
    }
}
