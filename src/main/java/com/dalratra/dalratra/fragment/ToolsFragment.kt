/*
 * Keeps one DiagnoseFragment in a child container and copies PageFragment's shown state onto it
 * through the deprecated user-visible hint. The speed test button only starts an activity.
 */
package com.dalratra.dalratra.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.laki.wifi.R
import com.dalratra.dalratra.activity.TestActivity

/**
 * Page 1 ("tools") of HomeActivity. It hosts the diagnose page and opens the speed test
 * (TestActivity). The page's shown/hidden state is passed on to the hosted DiagnoseFragment as its
 * user-visible hint, so its onFragmentResume/onFragmentPause follow this page.
 */
@Suppress("DEPRECATION")
class ToolsFragment : PageFragment() {

    /**
     * Null until onViewCreated; the resume and pause callbacks skip it through ?. if they run
     * earlier.
     */
    private var diagnoseFragment: DiagnoseFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.dalratra_fragment_tools, container, false)
        view.findViewById<View>(R.id.text_speed_test).setOnClickListener {
            startActivity(Intent(activity, TestActivity::class.java))
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After a configuration change the child manager restores the old DiagnoseFragment, so it
        // is looked up first and reused instead of adding a second one.
        var fragment = childFragmentManager.findFragmentById(R.id.layout_diagnose_fragment) as DiagnoseFragment?
        if (fragment == null) {
            fragment = DiagnoseFragment()
            // Hidden until this page is shown.
            fragment.userVisibleHint = false
            // The transaction commits asynchronously. Holding a direct reference lets the hint be
            // set before the child is attached.
            childFragmentManager.beginTransaction().replace(R.id.layout_diagnose_fragment, fragment).commit()
        }
        diagnoseFragment = fragment
    }

    override fun onFragmentResume() {
        super.onFragmentResume()
        diagnoseFragment?.userVisibleHint = true
    }

    override fun onFragmentPause() {
        super.onFragmentPause()
        diagnoseFragment?.userVisibleHint = false
    }
}
