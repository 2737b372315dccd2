/*
 * Draws a column of letters, each in an equal slice of the view's height, and turns a touch into a
 * letter index from how far down the view it lands. While the finger is down, each move onto a new
 * valid index notifies the listener, highlights that letter and, if popup views were linked, shows
 * the letter in a popup that follows the finger. Lifting the finger clears the highlight, the
 * background and the popup.
 */
package com.dalratra.dalratra.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.laki.wifi.R

/**
 * A string alphabet index control to offer list navigation shortcut.
 */
class SideBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {

    // Default letters
    private var characters: List<String> = listOf(
        "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
        "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
    )

    // Custom properties
    private var topOffset: Int = 0
    private var textSize: Int = 0
    private var textColor: Int = 0

    /**
     * -1 means no letter is highlighted; onDraw compares each index with it, and ACTION_UP sets it
     * back to -1.
     */
    private var selectedIndex: Int = -1
    private val paint = Paint()

    private var touchListener: OnTouchingLetterChangedListener? = null

    private var popupLayout: View? = null
    private var popupText: TextView? = null

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SideBar, defStyle, 0)
        topOffset = typedArray.getDimensionPixelSize(
            0,
            resources.getDimensionPixelSize(R.dimen.margin_eighty)
        )
        // Attributes are read by styleable position: 0 is the popup offset, 1 the color and 2 the
        // size, which defaults to 30 pixels.
        textSize = typedArray.getDimensionPixelSize(2, 30)
        textColor = typedArray.getColor(1, ContextCompat.getColor(context, R.color.text_title))
        typedArray.recycle()
    }

    /**
     * Link popup views for showing selected characters feedback.
     */
    fun setPopupViews(layoutView: View, showCharacterView: TextView) {
        this.popupLayout = layoutView
        this.popupText = showCharacterView
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val height = height
        val width = width
        // Integer division, so a 600-pixel view with 26 letters gives 23-pixel slices and leaves 2
        // pixels unused at the bottom.
        val itemHeight = height / characters.size

        for (i in characters.indices) {
            paint.color = textColor
            paint.typeface = Typeface.DEFAULT_BOLD
            paint.isAntiAlias = true
            paint.textSize = textSize.toFloat()

            if (i == selectedIndex) {
                paint.color = ContextCompat.getColor(context, R.color.text_title)
                paint.isFakeBoldText = true
            }

            val xPos = width / 2 - paint.measureText(characters[i]) / 2
            // The baseline sits at the bottom of slice i, so with 23-pixel slices letter 0 is
            // drawn at y 23.
            val yPos = (itemHeight * i + itemHeight).toFloat()

            canvas.drawText(characters[i], xPos, yPos, paint)
            // Resetting drops the highlight and fake bold, so the next letter starts plain; the
            // loop sets every property again each pass.
            paint.reset()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.action
        val touchY = event.y
        val oldIndex = selectedIndex

        val listener = touchListener
        // A touch at y 300 in a 600-pixel view with 26 letters gives 13, the letter N.
        val index = (touchY / height * characters.size).toInt()

        if (action == MotionEvent.ACTION_UP) {
            setBackgroundColor(0)
            selectedIndex = -1
            invalidate()
            if (popupLayout != null) {
                popupLayout?.visibility = View.INVISIBLE
            }
        } else {
            setBackgroundResource(R.drawable.sidebar)

            // Only a change of index notifies, so dragging inside one slice fires once; indices
            // outside the list are ignored.
            if (oldIndex != index && index in characters.indices) {
                listener?.onLetterSelected(characters[index])

                if (popupLayout != null) {
                    popupText!!.text = characters[index]

                    popupLayout?.apply {
                        visibility = View.VISIBLE
                        val params = layoutParams as ViewGroup.MarginLayoutParams
                        // Moves the popup with the finger, shifted down by topOffset and up by the
                        // margin_ten dimension.
                        params.topMargin = event.y.toInt() + topOffset - this@SideBar.resources.getDimensionPixelSize(R.dimen.margin_ten)
                        layoutParams = params
                    }
                }

                selectedIndex = index
                invalidate()
            }
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true
    }

    /**
     * Replaces the underlying alphabet character sets.
     */
    fun setCharacters(characters: List<String>) {
        this.characters = characters
        invalidate()
    }

    /**
     * Attaches callbacks when keys are changed/selected.
     */
    fun setOnTouchingLetterChangedListener(listener: OnTouchingLetterChangedListener) {
        this.touchListener = listener
    }

    /**
     * Notifies changes of alphabet key choice.
     */
    interface OnTouchingLetterChangedListener {
        fun onLetterSelected(letter: String)
    }
}
