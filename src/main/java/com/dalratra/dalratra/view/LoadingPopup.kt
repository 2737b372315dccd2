/*
 * Inflates its content once in the constructor and is not focusable, which is why the back key
 * stays with the activity. show centres it over the anchor's root view. dismiss checks the calling
 * thread and posts to the main looper when needed.
 */
package com.dalratra.dalratra.view

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import com.laki.wifi.R

/**
 * Full-window popup with a spinner and an optional line of text. It takes every touch while it
 * shows, but not the back key, which the activity handles (BaseActivity closes it on back). Like a
 * dialog it may be dismissed from any thread (a web page's script bridge calls on its own).
 */
class LoadingPopup @JvmOverloads constructor(activity: Activity, text: String? = null) :
    PopupWindow(
        LayoutInflater.from(activity).inflate(R.layout.popup_loading, null, false),
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
        false
    ) {

    init {
        val textView = contentView.findViewById<TextView>(R.id.text_loading)
        // A null or empty text hides the line, leaving only the spinner.
        if (text.isNullOrEmpty()) {
            textView.visibility = View.GONE
        } else {
            textView.text = text
        }
        setBackgroundDrawable(ColorDrawable(0x99000000.toInt()))
        isTouchable = true
    }

    /**
     * The anchor only gives the window to show over; the popup always covers it whole.
     */
    fun show(anchor: View) {
        showAtLocation(anchor.rootView, Gravity.CENTER, 0, 0)
    }

    override fun dismiss() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.dismiss()
        } else {
            // From another thread the dismiss is queued, so the popup is still showing when this
            // returns.
            Handler(Looper.getMainLooper()).post { super.dismiss() }
        }
    }
}
