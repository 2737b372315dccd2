/*
 * Shows a popup at the bottom of the screen for picking an hour and a minute on two cyclic wheels.
 * onCreate preselects both wheels from an optional "time" extra in the form "HH:mm". Confirm
 * returns zero-padded "hour" and "minute" extras with RESULT_OK. Cancel, or a touch outside the
 * popup, finishes without setting a result. Each wheel's value is its item index plus its
 * adapter's first value.
 */
package com.dalratra.dalratra.activity

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import com.laki.wifi.R
import com.dalratra.dalratra.util.UiUtils
import com.dalratra.dalratra.view.WheelView
import com.dalratra.dalratra.view.WheelView.WheelAdapter

class SelectDatePopupActivity : AppCompatActivity(), View.OnClickListener {

    // Wheel View
    private var hourWheel: WheelView? = null
    private var minuteWheel: WheelView? = null
    private lateinit var mHourAdapter: DateRangeAdapter
    private lateinit var mMinuteAdapter: DateRangeAdapter

    /**
     * Adds the adapter's start to the wheel index and pads to two digits. For example, index 7
     * with first 0 gives "07".
     */
    private fun formatHour(): String {
        val i = hourWheel!!.currentItem
        return String.format("%1\$02d", i + mHourAdapter.first)
    }

    private fun formatMinute(): String {
        val i = minuteWheel!!.currentItem
        return String.format("%1\$02d", i + mMinuteAdapter.first)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The no-title feature is requested before setContentView, which Android requires for
        // window features.
        UiUtils.INSTANCE.lockOrientation(this, Configuration.ORIENTATION_PORTRAIT)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_select_date_popup)
        window.setGravity(Gravity.BOTTOM)

        // Make popup window match parent
        val attributes = window.attributes
        // Full width and content height; together with bottom gravity the popup reads as a sheet.
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = attributes

        // Closing this way sets no result, so the caller receives the default RESULT_CANCELED.
        setFinishOnTouchOutside(true)

        // Get View
        val textCancel = findViewById<View>(R.id.text_cancel)
        val textConfirm = findViewById<View>(R.id.text_confirm)
        hourWheel = findViewById(R.id.wheel_first)
        minuteWheel = findViewById(R.id.wheel_second)

        textCancel.setOnClickListener(this)
        textConfirm.setOnClickListener(this)

        // Init Wheel View Adapter
        mHourAdapter = DateRangeAdapter(0, 23, "", false)
        mMinuteAdapter = DateRangeAdapter(0, 59, "", false)
        // Cyclic wheels wrap around, so scrolling past 23 reaches 0 and past 59 reaches 0.
        hourWheel!!.isCyclic = true
        minuteWheel!!.isCyclic = true
        hourWheel!!.adapter = mHourAdapter
        minuteWheel!!.adapter = mMinuteAdapter

        // Init Current Select Pane
        var hourIndex = 0
        var minuteIndex = 0
        val time = intent?.getStringExtra("time")
        if (time != null) {
            // Trailing empty parts are dropped before counting, and only exactly two parts
            // preselect the wheels. "08:30" gives hour 8 and minute 30, and "08:30:" gives the
            // same. "8" and "08:30:15" leave both wheels at 0. Because both adapters start at 0,
            // the parsed number is used directly as the wheel index.
            val dates = time.split(":")
            val lastNoneEmpty = dates.indexOfLast { it.isNotEmpty() }
            val last = if (lastNoneEmpty >= 0) dates.take(lastNoneEmpty + 1) else emptyList()
            if (last.size == 2) {
                hourIndex = last[0].toInt()
                minuteIndex = last[1].toInt()
            }
        }
        hourWheel!!.currentItem = hourIndex
        minuteWheel!!.currentItem = minuteIndex
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.text_cancel -> finish()
            R.id.text_confirm -> returnResult()
            else -> {}
        }
    }

    private fun returnResult() {
        val intent = Intent()
        intent.putExtra("hour", formatHour())
        intent.putExtra("minute", formatMinute())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Wheel adapter over the inclusive range first to last.
     */
    private inner class DateRangeAdapter(
        val first: Int,
        private var last: Int,
        private val mSuffix: String,
        private val useMonthNames: Boolean
    ) : WheelAdapter {
        private val monthNames = arrayOf(
            "January",
            "February",
            "March",
            "April",
            "May",
            "June",
            "July",
            "August",
            "September",
            "October",
            "November",
            "December"
        )

        /**
         * Counts both ends of the range, so 0 to 59 gives 60 items and 0 to 23 gives 24.
         */
        override fun getItemsCount(): Int {
            return last - first + 1
        }

        /**
         * Without month names, an item is first plus index, zero-padded to two digits, followed by
         * the suffix. Index 5 with first 0 and an empty suffix gives "05".
         */
        override fun getItem(index: Int): String {
            return (if (useMonthNames) {
                monthNames[first + index - 1]
            } else {
                String.format("%1\$02d", first + index)
            }) + mSuffix
        }
    }
}
