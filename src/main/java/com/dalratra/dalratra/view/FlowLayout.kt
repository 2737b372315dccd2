/*
 * The dataList setter builds one TextView chip per item and keeps the selection in singleResult.
 * onMeasure and onLayout place the chips by the same wrapping rule, so the measured size and the
 * positions agree. Any change to the wrap test must be made in both.
 */
package com.dalratra.dalratra.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import com.laki.wifi.R
import com.dalratra.dalratra.model.ITextShowInterface

/**
 * Tags laid out left to right, wrapping onto new lines. At most one tag is selected at a time: a
 * tap selects it, and a tap on the selected tag clears the selection.
 */
class FlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewGroup(context, attrs) {

    /**
     * 8 dp in pixels, used both between tags and between lines; at density 2.0 this is 16 px.
     */
    private val spacing = (8 * resources.displayMetrics.density).toInt()

    /**
     * Setting the list replaces every tag and clears the selection.
     */
    var dataList: List<ITextShowInterface> = emptyList()
        set(value) {
            field = value
            singleResult = null
            removeAllViews()
            for (item in value) {
                // Inflated with this view as parent but not attached, so the tag layout's params
                // apply; addView below attaches it.
                val chip = LayoutInflater.from(context).inflate(R.layout.cell_flow_tag, this, false) as TextView
                chip.text = item.showText
                chip.setOnClickListener {
                    val selected = !it.isSelected
                    for (i in 0 until childCount) {
                        getChildAt(i).isSelected = false
                    }
                    it.isSelected = selected
                    singleResult = if (selected) item else null
                }
                addView(chip)
            }
        }

    /** The selected tag, or null when none is. */
    var singleResult: ITextShowInterface? = null
        private set

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var lineWidth = 0
        var lineHeight = 0
        var usedWidth = 0
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // A tag that does not fit on the current line starts the next one.
            if (lineWidth > 0 && lineWidth + child.measuredWidth > maxWidth) {
                // The lineWidth > 0 test above means a tag wider than the whole row is placed
                // alone on its line, with no empty line before it.
                height += lineHeight + spacing
                lineWidth = 0
                lineHeight = 0
            }
            // lineWidth carries a spacing after each tag. Example: with maxWidth 300, spacing 16
            // and tags 120 and 150, lineWidth is 136 after the first; 136+150=286 fits and
            // lineWidth becomes 302, so a next tag of 50 wraps.
            lineWidth += child.measuredWidth + spacing
            lineHeight = maxOf(lineHeight, child.measuredHeight)
            // Subtracting the trailing spacing gives the real line width, 286 in that example.
            usedWidth = maxOf(usedWidth, lineWidth - spacing)
        }
        // The last line's height is added here, because the loop adds a line's height only when
        // the next line starts.
        height += lineHeight
        setMeasuredDimension(
            resolveSize(usedWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The same right edge as onMeasure's maxWidth, counted from this view's own left.
        val maxRight = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var lineHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (x > paddingLeft && x + child.measuredWidth > maxRight) {
                x = paddingLeft
                y += lineHeight + spacing
                lineHeight = 0
            }
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + spacing
            lineHeight = maxOf(lineHeight, child.measuredHeight)
        }
    }
}
