/*
 * setOnSelected updates the selected state and, on a change from false to true, builds a reveal on
 * the content view through CircularRevealLayout.Builder.
 */
package com.dalratra.dalratra.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Tab button whose content (its first child, e.g. an icon with a selected state) is revealed in a
 * growing circle from the centre when the tab becomes selected. [CircularRevealLayout] draws the
 * reveal.
 */
class CircularRevealButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    fun setOnSelected(selected: Boolean) {
        val wasSelected = isSelected
        isSelected = selected
        // With no child there is nothing to reveal, but the selected state has already been
        // updated above.
        var child = getChildAt(0) ?: return
        // After the first reveal the content sits in the CircularRevealLayout wrapping it.
        if (child is CircularRevealLayout) {
            child = child.getChildAt(0) ?: return
        }
        // Only a change to selected plays, and only once the content has a size to reveal in.
        if (selected && !wasSelected && child.width > 0 && child.height > 0) {
            // The end radius is half the diagonal, so the circle reaches the corners; a 100 by 60
            // content gives hypot(50, 30), about 58.3.
            CircularRevealLayout.Builder.of(child)
                .withCenterX(child.width / 2f)
                .withCenterY(child.height / 2f)
                .withStartRadius(0f)
                .withEndRadius(Math.hypot(child.width / 2.0, child.height / 2.0).toFloat())
                .create()
                .start()
        }
    }
}
