/*
 * Wraps ViewPager so swiping can be turned off with setNotScroll. While it is off, both touch
 * hooks return false without calling the superclass, so the pager neither claims the gesture nor
 * consumes its events.
 */
package com.dalratra.dalratra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 可禁止滑动的ViewPager
 */

public final class NoScrollViewPager extends ViewPager {
    /**
     * Starts false, so the pager swipes normally until setNotScroll(true) is called.
     */
    private boolean notScroll;

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 调用setNotScroll(true)后返回false，不拦截MotionEvent，事件会传给它的 parent View
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !notScroll && super.onInterceptTouchEvent(event);
    }

    /*
     * onTouchEvent，同 onInterceptTouchEvent，
     * 调用setNotScroll(true)后返回false，不会消耗掉TouchEvent。
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !notScroll && super.onTouchEvent(event);
    }

    public final void setNotScroll(boolean notScroll) {
        this.notScroll = notScroll;
    }
}
