/*
 * Only builds its view and does not handle the back key itself. finishWithSuccess is public so a
 * caller outside this class can end the activity the same way.
 */
package com.dalratra.dalratra.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.laki.wifi.R

/**
 * Last step of UpdateUserAccountActivity: tells the user the account was changed and shows the
 * new one ("extraAccountName"). Done, or back, ends the activity with RESULT_OK.
 */
class UpdateAccountSuccessFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_update_account_success, container, false)
        view.findViewById<TextView>(R.id.text_title).text = getString(R.string.trans0040)
        // A missing argument passes null into the format.
        view.findViewById<TextView>(R.id.text_account_info).text =
            getString(R.string.trans0852, arguments?.getString("extraAccountName"))
        view.findViewById<View>(R.id.btn_complete).setOnClickListener { finishWithSuccess() }
        return view
    }

    fun finishWithSuccess() {
        // Does nothing if the fragment is no longer attached to an activity.
        activity?.run {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
