package com.dalratra.dalratra.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.Scroller
import androidx.core.content.ContextCompat
import com.laki.wifi.R

/**
 * Vertical picker wheel. The adapter's items are drawn in a column and the middle row is
 * [currentItem]. Drags and flings go through [WheelGestureListener], the [Scroller] steps run on
 * [WheelScrollHandler], and when the motion ends the wheel snaps to the nearest item.
 */
class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    interface WheelAdapter {
        fun getItemsCount(): Int
        fun getItem(index: Int): String
    }

    var adapter: WheelAdapter? = null
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    /**
     * An index outside the adapter's range wraps on a cyclic wheel and is ignored otherwise; so
     * is any index while the adapter is empty or unset.
     */
    var currentItem = 0
        set(value) {
            val count = adapter?.getItemsCount() ?: 0
            if (count <= 0) return
            var index = value
            if (index < 0 || index >= count) {
                if (!isCyclic) return
                index = (index % count + count) % count
            }
            if (index != field) {
                scrollingOffset = 0
                field = index
                invalidate()
            }
        }

    var isCyclic = false
        set(value) {
            field = value
            invalidate()
        }

    var visibleItemCount = 5
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    var isScrollingPerformed = false
        private set

    /** Pixels the items are shifted from their resting place; positive moves them down. */
    var scrollingOffset = 0
        private set

    var lastScrollY = 0

    val scroller = Scroller(context)

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18f, resources.displayMetrics)
    }
    private val linePaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.text_hint)
        strokeWidth = resources.displayMetrics.density
    }
    private val currentColor = ContextCompat.getColor(context, R.color.text_title)
    private val otherColor = ContextCompat.getColor(context, R.color.text_hint)

    val itemHeight: Int = (textPaint.fontMetrics.let { it.descent - it.ascent } * 2).toInt()

    private val gestureDetector = GestureDetector(context, WheelGestureListener(this)).apply {
        setIsLongpressEnabled(false)
    }
    private val scrollHandler = WheelScrollHandler(this, Looper.getMainLooper())

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var textWidth = 0f
        adapter?.let {
            for (i in 0 until it.getItemsCount()) {
                textWidth = maxOf(textWidth, textPaint.measureText(it.getItem(i)))
            }
        }
        val width = textWidth.toInt() + itemHeight + paddingLeft + paddingRight
        val height = itemHeight * visibleItemCount + paddingTop + paddingBottom
        setMeasuredDimension(
            resolveSize(width, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val adapter = adapter ?: return
        val count = adapter.getItemsCount()
        val centerX = width / 2f
        val centerY = height / 2f
        val textOffset = -(textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2
        // One extra row on each side fills the gap a partly scrolled wheel leaves at its edges.
        val half = visibleItemCount / 2 + 1
        for (i in -half..half) {
            var index = currentItem + i
            if (isCyclic && count > 0) {
                index = (index % count + count) % count
            } else if (index < 0 || index >= count) {
                continue
            }
            val y = centerY + i * itemHeight + scrollingOffset
            textPaint.color = if (i == 0 && scrollingOffset == 0) currentColor else otherColor
            canvas.drawText(adapter.getItem(index), centerX, y + textOffset, textPaint)
        }
        // The band between the two lines marks the selected row.
        canvas.drawLine(0f, centerY - itemHeight / 2f, width.toFloat(), centerY - itemHeight / 2f, linePaint)
        canvas.drawLine(0f, centerY + itemHeight / 2f, width.toFloat(), centerY + itemHeight / 2f, linePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (adapter == null) return true
        if (!gestureDetector.onTouchEvent(event) && event.action == MotionEvent.ACTION_UP) {
            justifyItems()
        }
        return true
    }

    /**
     * Moves the items by delta pixels. Every whole item height passed changes [currentItem]; a
     * wheel that is not cyclic stops at its first and last item.
     */
    fun scrollByDelta(delta: Int) {
        val count = adapter?.getItemsCount() ?: return
        if (count <= 0) return
        scrollingOffset += delta
        var steps = scrollingOffset / itemHeight
        var position = currentItem - steps
        if (isCyclic) {
            position = (position % count + count) % count
        } else if (position < 0) {
            steps = currentItem
            position = 0
        } else if (position >= count) {
            steps = currentItem - count + 1
            position = count - 1
        }
        val offset = scrollingOffset
        currentItem = position
        scrollingOffset = offset - steps * itemHeight
        // A non-cyclic wheel pulled past an end keeps at most its own height of overscroll.
        if (scrollingOffset > height) {
            scrollingOffset = scrollingOffset % height + height
        }
        invalidate()
    }

    /**
     * Scrolls the rest of the way to the nearest item; an offset of more than half an item goes
     * on to the next one where there is one.
     */
    fun justifyItems() {
        val count = adapter?.getItemsCount() ?: return
        lastScrollY = 0
        var offset = scrollingOffset
        val canMove = if (offset > 0) currentItem > 0 else currentItem < count - 1
        if ((isCyclic || canMove) && Math.abs(offset) > itemHeight / 2) {
            offset += if (offset < 0) itemHeight else -itemHeight
        }
        if (Math.abs(offset) > 1) {
            scroller.startScroll(0, 0, 0, offset, 400)
            sendNextMessage(1)
        } else {
            scrollingOffset = 0
            finishScrolling()
        }
    }

    fun startScrolling() {
        isScrollingPerformed = true
    }

    fun finishScrolling() {
        isScrollingPerformed = false
        invalidate()
    }

    fun clearMessages() {
        scrollHandler.removeMessages(0)
        scrollHandler.removeMessages(1)
    }

    /**
     * Message 0 justifies the items once the scroller stops, message 1 finishes scrolling.
     */
    fun sendNextMessage(what: Int) {
        clearMessages()
        scrollHandler.sendEmptyMessage(what)
    }
}
