/*
 * TimerTask.run executes on the timer's thread, so the body only posts; the focus and keyboard
 * calls happen later, on the view's thread.
 */
package com.dalratra.dalratra.util

import android.widget.EditText
import java.util.TimerTask

/**
 * Timer task of NetworkUtils2.showKeyboardDelayed: focuses the field and opens the soft keyboard
 * for it. The timer thread hands the work to the view's UI thread.
 */
class ShowKeyboardTask(private val editText: EditText) : TimerTask() {

    override fun run() {
        editText.post {
            editText.requestFocus()
            NetworkUtils2.showKeyboard(editText.context, editText)
        }
    }
}
