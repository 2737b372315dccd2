/*
 * Plays back the wheel's Scroller one message at a time. Each message advances the scroller, moves
 * the wheel by the change since the last step, and reposts itself until the motion ends. It then
 * hands off to justifyItems or finishScrolling according to the message code.
 */
package com.dalratra.dalratra.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Scroller;

import kotlin.jvm.internal.Intrinsics;

public final class WheelScrollHandler extends Handler {
    final WheelView wheel;

    WheelScrollHandler(WheelView wheel, Looper looper) {
        super(looper);
        this.wheel = wheel;
    }

    @Override
    public void handleMessage(Message msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        Scroller scroller = this.wheel.getScroller();
        Intrinsics.checkNotNull(scroller);
        scroller.computeScrollOffset();
        Scroller scroller2 = this.wheel.getScroller();
        Intrinsics.checkNotNull(scroller2);
        int currY = scroller2.getCurrY();
        // Delta is previous minus current, so last 130 and current 150 give -20. lastScrollY is
        // updated so the next step measures from here.
        int delta = this.wheel.getLastScrollY() - currY;
        this.wheel.setLastScrollY(currY);
        if (delta != 0) {
            this.wheel.scrollByDelta(delta);
        }
        Scroller scroller3 = this.wheel.getScroller();
        Intrinsics.checkNotNull(scroller3);
        // Within one pixel of the target, the scroller is stopped outright so the loop ends.
        if (Math.abs(currY - scroller3.getFinalY()) < 1) {
            scroller3 = this.wheel.getScroller();
            Intrinsics.checkNotNull(scroller3);
            scroller3.forceFinished(true);
        }
        scroller3 = this.wheel.getScroller();
        Intrinsics.checkNotNull(scroller3);
        // Reposting with the same code keeps the phase. A finished run with code 0 goes on to
        // justifyItems, and any other code ends the scroll.
        if (!scroller3.isFinished()) {
            sendEmptyMessage(msg.what);
        } else if (msg.what == 0) {
            this.wheel.justifyItems();
        } else {
            this.wheel.finishScrolling();
        }
    }
}
