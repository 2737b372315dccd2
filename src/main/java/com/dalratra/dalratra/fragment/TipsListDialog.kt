/*
 * Builds its content in onCreate, adding one TextView per tip under the title in list order. The
 * list is read at that moment, so later changes to it do not appear while the dialog stays
 * created.
 */
package com.dalratra.dalratra.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.laki.wifi.R

/**
 * Dialog with a title over the tips numbered in list order ("1. ...", "2. ..."). It has no
 * buttons; the caller decides whether the user may cancel it and dismisses it.
 */
class TipsListDialog(
    activity: FragmentActivity,
    private val title: String,
    private val tips: ArrayList<String>
) : Dialog(activity, R.style.DalratraDialogStyle) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dalratra_dialog_tips_list)
        findViewById<TextView>(R.id.text_title).text = title
        val tipsLayout = findViewById<LinearLayout>(R.id.layout_tips)
        // The same pixel padding goes above and below each tip, which makes the gap between rows.
        val padding = context.resources.getDimensionPixelOffset(R.dimen.margin_five)
        for ((index, tip) in tips.withIndex()) {
            val tipView = TextView(context)
            tipView.setPadding(0, padding, 0, padding)
            // Index 0 prints as "1. ", so three tips read 1., 2., 3.
            tipView.text = "${index + 1}. $tip"
            tipsLayout.addView(tipView)
        }
        // The dialog spans the full window width but is only as tall as the title and tips.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
