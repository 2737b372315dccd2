/*
 * A singleton that activities report to from their onResume and onPause. The count of resumed
 * activities drives a two-value state, and listeners hear only real transitions.
 */
package com.dalratra.dalratra.prefs

import android.app.Activity

/**
 * Counts the app's resumed activities and tells its listeners when the app as a whole comes to the
 * foreground (the first one resumes) or goes to the background (the last one pauses).
 */
class ActivityTracker private constructor() {

    enum class ForegroundState {
        FOREGROUND,
        BACKGROUND
    }

    interface ForegroundStateListener {
        fun onAppForegroundStateChange(newState: ForegroundState)
    }

    private val listeners = ArrayList<ForegroundStateListener>()
    private var resumedCount = 0

    var state = ForegroundState.BACKGROUND
        private set

    fun addForegroundStateListener(listener: ForegroundStateListener) {
        listeners.add(listener)
    }

    fun removeForegroundStateListener(listener: ForegroundStateListener) {
        listeners.remove(listener)
    }

    fun onActivityResumed(activity: Activity) {
        resumedCount++
        changeState(ForegroundState.FOREGROUND)
    }

    fun onActivityPaused(activity: Activity) {
        // Clamped at zero, so an unmatched pause cannot drive the count negative.
        if (resumedCount > 0) {
            resumedCount--
        }
        // When switching activities, the old one pauses before the new one resumes. The count
        // briefly reaches 0, so listeners see BACKGROUND and then FOREGROUND.
        if (resumedCount == 0) {
            changeState(ForegroundState.BACKGROUND)
        }
    }

    private fun changeState(newState: ForegroundState) {
        if (state != newState) {
            state = newState
            // Iterates over a copy, so a listener may add or remove listeners inside its callback.
            for (listener in ArrayList(listeners)) {
                listener.onAppForegroundStateChange(newState)
            }
        }
    }

    companion object {
        private val instance = ActivityTracker()

        fun getInstance(): ActivityTracker {
            return instance
        }
    }
}
