/*
 * Turns touch gestures on a WheelView into wheel motion. A drag moves the wheel directly; a fling
 * starts the wheel's Scroller and the message loop that plays it back; a touch down during motion
 * stops it. All scroll state lives on the wheel.
 */
package com.dalratra.dalratra.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

import kotlin.jvm.internal.Intrinsics;

public final class WheelGestureListener extends GestureDetector.SimpleOnGestureListener {
    final WheelView wheel;

    WheelGestureListener(WheelView wheel) {
        this.wheel = wheel;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        // A touch during an ongoing scroll halts the Scroller and drops pending scroll messages,
        // so the handler loop stops. The event is consumed only in that case.
        if (this.wheel.isScrollingPerformed()) {
            Scroller scroller = this.wheel.getScroller();
            Intrinsics.checkNotNull(scroller);
            scroller.forceFinished(true);
            this.wheel.clearMessages();
            return true;
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int maxY;
        int minY;
        Intrinsics.checkNotNullParameter(e1, "e1");
        Intrinsics.checkNotNullParameter(e2, "e2");
        // Seeds the scroll position from the current item, so the handler's first delta is
        // measured from here: item 3 at height 40 with offset 10 gives 130.
        this.wheel.setLastScrollY((this.wheel.getCurrentItem() * this.wheel.getItemHeight()) + this.wheel.getScrollingOffset());
        if (this.wheel.isCyclic()) {
            maxY = Integer.MAX_VALUE;
        } else {
            WheelView.WheelAdapter adapter = this.wheel.getAdapter();
            Intrinsics.checkNotNull(adapter);
            // A non-cyclic wheel is bounded from 0 to count times height, so 10 items of 40 give
            // 0..400. A cyclic wheel gets the full int range both ways.
            maxY = adapter.getItemsCount() * this.wheel.getItemHeight();
        }
        if (this.wheel.isCyclic()) {
            minY = -maxY;
        } else {
            minY = 0;
        }
        Scroller scroller = this.wheel.getScroller();
        Intrinsics.checkNotNull(scroller);
        // Velocity is negated and halved, so 2000 px/s becomes -1000, which shortens the fling.
        scroller.fling(0, this.wheel.getLastScrollY(), 0, ((int) (-velocityY)) / 2, 0, 0, minY, maxY);
        // Message code 0 marks fling motion, which the handler follows with justifyItems once it
        // ends.
        this.wheel.sendNextMessage(0);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Intrinsics.checkNotNullParameter(e1, "e1");
        Intrinsics.checkNotNullParameter(e2, "e2");
        this.wheel.startScrolling();
        // distanceY is the last position minus the new one, so negating it moves the wheel with
        // the finger.
        this.wheel.scrollByDelta((int) (-distanceY));
        return true;
    }
}
