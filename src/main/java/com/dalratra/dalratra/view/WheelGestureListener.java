package com.dalratra.dalratra.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

import g.k.c.Intrinsics;

public final class WheelGestureListener extends GestureDetector.SimpleOnGestureListener {
    final WheelView wheel;

    WheelGestureListener(WheelView wheel) {
        this.wheel = wheel;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Intrinsics.d(e, "e");
        // A touch during a scroll stops the scroller, drops queued steps and consumes the event.
        // Otherwise the event is not consumed.
        if (WheelView.isScrollingPerformed(this.wheel)) {
            Scroller scroller = WheelView.getScroller(this.wheel);
            Intrinsics.b(scroller);
            scroller.forceFinished(true);
            WheelView.clearMessages(this.wheel);
            return true;
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int maxY;
        int minY;
        Intrinsics.d(e1, "e1");
        Intrinsics.d(e2, "e2");
        // The fling starts from the absolute position. Example: item 3 at height 40 with offset 10
        // gives 130.
        WheelView.setLastScrollY(this.wheel, (this.wheel.getCurrentItem$dalratra_orionRelease() * WheelView.getItemHeight(this.wheel)) + WheelView.getScrollingOffset(this.wheel));
        // Cyclic wheels are unbounded in both directions. Other wheels run from 0 to item count
        // times item height, so the adapter must be set.
        if (this.wheel.getMCyclic$dalratra_orionRelease()) {
            maxY = Integer.MAX_VALUE;
        } else {
            WheelView.WheelAdapter adapter = this.wheel.getAdapter();
            Intrinsics.b(adapter);
            maxY = adapter.getItemsCount() * WheelView.getItemHeight(this.wheel);
        }
        if (this.wheel.getMCyclic$dalratra_orionRelease()) {
            minY = -maxY;
        } else {
            minY = 0;
        }
        Scroller scroller = WheelView.getScroller(this.wheel);
        Intrinsics.b(scroller);
        // Velocity is negated and halved. Example: an upward fling of -2000 moves Y by +1000 per
        // second.
        scroller.fling(0, WheelView.getLastScrollY(this.wheel), 0, ((int) (-velocityY)) / 2, 0, 0, minY, maxY);
        // Message 0 makes the handler justify the items when the fling ends.
        WheelView.sendNextMessage(this.wheel, 0);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Intrinsics.d(e1, "e1");
        Intrinsics.d(e2, "e2");
        WheelView.startScrolling(this.wheel);
        // Negated because distanceY is the previous position minus the current one.
        WheelView.scrollByDelta(this.wheel, (int) (-distanceY));
        return true;
    }
}
