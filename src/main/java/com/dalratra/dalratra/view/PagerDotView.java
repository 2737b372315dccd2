/*
 * Draws a page indicator of dotsCount marks and gives the mark at currentIndex the active colour.
 * Sizes, colours and the style come from XML attributes. Style 0 draws evenly spaced circles.
 * Style 1 draws top-aligned bars where the current bar is wider and every bar after it shifts
 * right by the difference. onMeasure computes a width that matches those layouts, and the two
 * setters trigger a relayout or a redraw.
 */
package com.dalratra.dalratra.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.laki.wifi.R;

public final class PagerDotView extends View {
    /**
     * The circle diameter in style 0 and the bar height in style 1.
     */
    private final float dotSize;
    private final float dotSpacing;
    private final int activeColor;
    private final int inactiveColor;
    private final int dotStyle;
    /**
     * Width of an inactive bar; activeWidth is the width of the current bar.
     */
    private final float dotWidth;
    private final float activeWidth;
    private final Paint paint;
    private final RectF rect;
    private int currentIndex;
    private int dotsCount;

    public final int getDotsCount() {
        return this.dotsCount;
    }

    /**
     * Constructor used when inflating the view from XML, with a default style of 0.
     *
     * @param context The Context the view is running in.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public PagerDotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates the view with the given default style attribute.
     *
     * @param context  The Context the view is running in.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view.
     */
    public PagerDotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        rect = new RectF();
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setAntiAlias(true);
        // The styleable indexes are 0 count, 1 dotSize, 4 spacing, 5 active colour, 2 inactive
        // colour, 7 style, 3 bar width and 6 active width.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PagerDotView, defStyle, 0);
        this.dotsCount = typedArray.getInteger(0, 0);
        this.dotSize = typedArray.getDimension(1, 0.0F);
        this.dotSpacing = typedArray.getDimension(4, 0.0F);
        this.activeColor = typedArray.getColor(5, ContextCompat.getColor(context, R.color.bg_pager_dot_select));
        this.inactiveColor = typedArray.getColor(2, ContextCompat.getColor(context, R.color.dot_selected));
        this.dotStyle = typedArray.getInteger(7, 0);
        // getDimensionPixelSize rounds to whole pixels, and missing values fall back to the dimen
        // resources.
        this.dotWidth = (float) typedArray.getDimensionPixelSize(3, getResources().getDimensionPixelOffset(R.dimen.view_width_fifteen));
        this.activeWidth = (float) typedArray.getDimensionPixelSize(6, getResources().getDimensionPixelOffset(R.dimen.view_width_thirty_five));
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A count of zero draws nothing, and the loop below runs exactly dotsCount times.
        if (this.dotsCount > 0) {
            int next = 0;

            while (true) {
                int i = next++;
                this.paint.setColor(i == this.currentIndex ? this.activeColor : this.inactiveColor);
                float leftX;
                float rightX;
                // Style 0 draws circles, style 1 draws bars with a wider bar for the current page
                if (this.dotStyle == 0) {
                    // Centre x is i·(size + spacing) + size/2, starting at x 0 without padding;
                    // e.g. size 10 and spacing 6 put centres at 5, 21 and 37.
                    leftX = ((float) i * (this.dotSize + this.dotSpacing) + this.dotSize / (float) 2);
                    canvas.drawCircle(leftX, (float) this.getHeight() / (float) 2, this.dotSize / (float) 2, this.paint);
                } else if (this.dotStyle == 1) {
                    // With dotWidth 15, activeWidth 35, spacing 5 and currentIndex 1, bar 0 spans
                    // 0–15 and bar 1 spans 20–55.
                    if (i < this.currentIndex) {
                        leftX = (float) i * (this.dotWidth + this.dotSpacing);
                        rightX = (float) (i + 1) * this.dotWidth + (float) i * this.dotSpacing;
                        this.rect.set(leftX, 0.0F, rightX, this.dotSize);
                    } else if (i == this.currentIndex) {
                        leftX = (float) i * (this.dotWidth + this.dotSpacing);
                        rightX = this.dotWidth * (float) i + this.activeWidth + (float) i * this.dotSpacing;
                        this.rect.set(leftX, 0.0F, rightX, this.dotSize);
                    } else {
                        // Bars after the current one are pushed right by (activeWidth − dotWidth);
                        // in the same example bar 2 spans 15 + 35 + 10 = 60 to 30 + 35 + 10 = 75,
                        // keeping a 5 px gap.
                        leftX = this.dotWidth * (float) (i - 1) + this.activeWidth + (float) i * this.dotSpacing;
                        rightX = this.dotWidth * (float) i + this.activeWidth + (float) i * this.dotSpacing;
                        this.rect.set(leftX, 0.0F, rightX, this.dotSize);
                    }

                    // Style values other than 0 and 1 draw nothing, though the loop still runs.
                    canvas.drawRect(this.rect, this.paint);
                }

                if (next >= this.dotsCount) {
                    break;
                }
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth;
        // Only EXACTLY uses the spec size; AT_MOST and UNSPECIFIED both get the computed width,
        // even if it is larger than the limit.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        } else if (this.dotStyle == 0) {
            // n·size + (n − 1)·spacing; e.g. 3 dots of size 10 with spacing 6 give 42.
            measuredWidth = (int)((float)this.dotsCount * this.dotSize + (float)(this.dotsCount - 1) * this.dotSpacing);
        } else {
            // Every style except 0 uses the bar formula; e.g. 3 bars give 2·15 + 35 + 2·5 = 75,
            // which matches the right edge of the last bar.
            measuredWidth = (int)((float)(this.dotsCount - 1) * this.dotWidth + this.activeWidth + (float)(this.dotsCount - 1) * this.dotSpacing);
        }

        int measuredHeight;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            measuredHeight = (int)this.dotSize;
        }

        this.setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public final void setDotsCount(int count) {
        if (count != this.dotsCount) {
            this.dotsCount = count;
            // The measured width depends on the count, so a relayout is requested as well;
            // postInvalidate can be called from a thread other than the UI thread.
            this.requestLayout();
            this.postInvalidate();
        }

    }

    public final void setDotsStateChange(int index) {
        if (index != this.currentIndex) {
            this.currentIndex = index;
            // The measured width does not depend on the index, so only a redraw is needed. An
            // index outside 0 to dotsCount − 1 gives no mark the active colour.
            this.postInvalidate();
        }

    }
}
