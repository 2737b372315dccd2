package com.dalratra.dalratra.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.SwitchCompat

/**
 * On/off switch. Setting [state] from code tells no one; a change the user makes (a tap or a
 * slide) is reported to the [SlideListener] as open (on) or close (off).
 */
class SlideSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwitchCompat(context, attrs) {

    interface SlideListener {
        fun open(view: View)
        fun close(view: View)
    }

    private var slideListener: SlideListener? = null
    private var settingState = false

    var state: Boolean
        get() = isChecked
        set(value) {
            settingState = true
            isChecked = value
            settingState = false
        }

    fun setSlideListener(listener: SlideListener?) {
        slideListener = listener
    }

    override fun setChecked(checked: Boolean) {
        val changed = checked != isChecked
        super.setChecked(checked)
        if (changed && !settingState) {
            if (checked) slideListener?.open(this) else slideListener?.close(this)
        }
    }
}
