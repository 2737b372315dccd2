/*
 * Builds its view once in onCreateView. The device type comes only from the fragment arguments,
 * and nothing is passed on to the next step.
 */
package com.dalratra.dalratra.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.laki.wifi.R
import com.dalratra.dalratra.activity.AddRouterStepTwoActivity

/**
 * First step of adding a router: shows how to cable and power on the model chosen on the type page
 * ("extraDeviceType"; M6 has its own picture, any other type gets the M2 one). Next opens step two.
 */
class AddRouterStepOneFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dalratra_fragment_add_router_step_one, container, false)
        // If the arguments or the key are missing, deviceType is null and the comparison below
        // falls to the M2 picture.
        val deviceType = arguments?.getString("extraDeviceType")
        view.findViewById<ImageView>(R.id.image_tip)
            .setImageResource(if ("M6" == deviceType) R.drawable.img_m6_power else R.drawable.img_m2_power)
        view.findViewById<View>(R.id.text_next).setOnClickListener {
            // Step two starts without extras, so the chosen type travels no further from here.
            startActivity(Intent(activity, AddRouterStepTwoActivity::class.java))
        }
        return view
    }
}
