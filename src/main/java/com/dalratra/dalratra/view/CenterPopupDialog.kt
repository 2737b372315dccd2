/*
 * A centered popup dialog builds its content from the constructor strings and flags, hiding each
 * optional part when its value is null or blank. onCreate inflates the layout, fills or hides each
 * view, wires the click listeners and then stretches the window to full width. Click listeners are
 * read only inside onCreate, so they must be set before the dialog is first shown. The view-based
 * setters act only after onCreate has run, because the view fields stay null until then.
 */
package com.dalratra.dalratra.view

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.laki.wifi.R

/**
 * Every content argument is optional; with all of them null and showClose false, the title, icon,
 * warning, message, both buttons, divider and close view are all hidden.
 */
class CenterPopupDialog(
    context: Context,
    private val title: String? = null,
    iconRes: Int? = null,
    private val warning: String? = null,
    private val message: String? = null,
    private val positiveText: String? = null,
    private val negativeText: String? = null,
    private val showClose: Boolean = false
) : Dialog(context, R.style.DalratraDialogStyle) {

    private var messageView: TextView? = null
    private var positiveButton: TextView? = null
    /**
     * The drawable is resolved once when the dialog is constructed, not when it is shown; a null
     * iconRes gives a null icon, which hides the icon view.
     */
    private val icon: Drawable? = iconRes?.let {
        ContextCompat.getDrawable(context, it)
    }
    /**
     * Stored until onCreate applies it; a listener set after the dialog has been created is never
     * attached to the button.
     */
    private var positiveClickLister: View.OnClickListener? = null
    private var negativeClickLister: View.OnClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_dalratra_center_base_popup)
        val titleView = findViewById<TextView>(R.id.text_title)
        val iconView = findViewById<ImageView>(R.id.image_prompt)
        val closeView = findViewById<ImageView>(R.id.image_close)
        val warningView = findViewById<TextView>(R.id.text_warning)
        val messageLayoutView = findViewById<View>(R.id.layout_message)
        messageView = findViewById(R.id.text_message)
        positiveButton = findViewById(R.id.text_positive) as TextView?
        positiveButton?.isAllCaps = false
        val negativeButton = findViewById<TextView>(R.id.text_negative)
        negativeButton?.isAllCaps = false
        val secondDivider = findViewById<View>(R.id.divider_second)

        when {
            title.isNullOrBlank() -> {
                titleView.visibility = View.GONE
            }
            else -> {
                titleView.text = title
                titleView.visibility = View.VISIBLE
            }
        }

        if (icon != null) {
            iconView.setImageDrawable(icon)
            iconView.visibility = View.VISIBLE
        } else {
            iconView.visibility = View.GONE
        }

        closeView.visibility = if (showClose) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // Without title and icon, push the message down from the top edge
        if (titleView.visibility == View.GONE && iconView.visibility == View.GONE) {
            (messageLayoutView?.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                val margin = context.resources.getDimensionPixelSize(R.dimen.margin_forty)
                it.setMargins(0, margin, 0, 0)
                messageLayoutView.requestLayout()
            }
        }

        closeView.setOnClickListener { dismiss() }

        when {
            warning.isNullOrBlank() -> {
                warningView.visibility = View.GONE
            }
            else -> {
                warningView.text = warning
                warningView.visibility = View.VISIBLE
            }
        }

        when {
            message.isNullOrBlank() -> {
                messageLayoutView?.visibility = View.GONE
            }
            else -> {
                messageView?.text = message
                messageLayoutView?.visibility = View.VISIBLE
            }
        }

        when {
            positiveText.isNullOrBlank() -> {
                positiveButton?.visibility = View.GONE
            }
            else -> {
                positiveButton?.text = positiveText
                positiveButton?.visibility = View.VISIBLE
            }
        }

        when {
            negativeText.isNullOrBlank() -> {
                negativeButton.visibility = View.GONE
            }
            else -> {
                negativeButton.text = negativeText
                negativeButton.visibility = View.VISIBLE
            }
        }
        // The divider appears only when both buttons are visible; for example positiveText "OK"
        // with negativeText null gives GONE.
        secondDivider.visibility =
            if (positiveText.isNullOrBlank()) {
                View.GONE
            } else {
                if (negativeText.isNullOrBlank()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
        // With no positive listener set, the positive button gets no click handler, so tapping it
        // does not close the dialog.
        positiveClickLister?.let {
            positiveButton?.setOnClickListener(it)
        }
        // Without a caller listener, the negative button falls back to simply dismissing the
        // dialog.
        negativeButton.setOnClickListener(negativeClickLister ?: View.OnClickListener { dismiss() })
        // The window layout is applied last, after setContentView, so the full-width width and
        // wrap-content height act on the final content.
        applyWindowLayout()
    }

    fun applyWindowLayout() {
        val window = window
        window?.setGravity(Gravity.CENTER)
        val params = window?.attributes
        params?.width = WindowManager.LayoutParams.MATCH_PARENT
        params?.height = WindowManager.LayoutParams.WRAP_CONTENT
        window?.attributes = params
    }

    /**
     * A null colorRes falls back to the default button color; because positiveButton is set only
     * in onCreate, calling this earlier has no effect.
     */
    fun setPositiveTextColor(colorRes: Int? = null) {
        var color = ContextCompat.getColor(context, R.color.text_color_stroke_button)
        colorRes?.let {
            color = ContextCompat.getColor(context, it)
        }
        positiveButton?.setTextColor(color)
    }

    fun setNegativeClickListener(listener: View.OnClickListener?) {
        negativeClickLister = listener
    }

    fun setPositiveClickListener(listener: View.OnClickListener?) {
        positiveClickLister = listener
    }

    /**
     * Sets the gravity of the message text.
     */
    fun setMessageGravity(gravity: Int) {
        // messageView is null until onCreate runs, so the gravity is applied only when this is
        // called after the dialog has been created.
        messageView?.gravity = gravity
    }
}
