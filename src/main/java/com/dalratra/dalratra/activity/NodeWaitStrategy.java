/*
 * Base class for polling strategies that wait for a node to be added. It holds the activity only
 * through a weak reference, so subclasses must handle get() returning null, and it declares the
 * start and stop pair they implement.
 */
package com.dalratra.dalratra.activity;

import java.lang.ref.WeakReference;

abstract public class NodeWaitStrategy {

    private final WeakReference<AddNodeWaitPopupActivity> activityRef;

    public NodeWaitStrategy(AddNodeWaitPopupActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    protected final WeakReference<AddNodeWaitPopupActivity> getActivityRef() {
        return activityRef;
    }

    /**
     * 启动轮询
     */
    public abstract void startPolling();

    /**
     * 停止轮询
     */
    public abstract void stopPolling();

}
