/*
 * Singleton exposing three fixed tables: seven day abbreviations from Sun to Sat, seven day
 * resource ids and nine schedule resource ids. Each getter returns the internal array itself, so a
 * caller that writes into it changes what every later caller sees.
 */
package com.dalratra.dalratra.config;

import com.laki.wifi.R;

/**
 * Weekday names and related string resource ids.
 */
public final class Weekdays {
    public static final Weekdays INSTANCE = new Weekdays();
    private Weekdays(){}

    private static final String[] dayNames = {
            "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat",
    };

    /**
     * Nine entries, so it does not line up index for index with the seven-day arrays.
     */
    private static int[] scheduleResIds = {
            R.string.trans0079,
            R.string.trans0080,
            R.string.trans0099,
            R.string.trans0093,
            R.string.trans0094,
            R.string.trans0095,
            R.string.trans0096,
            R.string.trans0097,
            R.string.trans0098,
    };

    private static int[] dayResIds = {
            R.string.trans0092,
            R.string.trans0086,
            R.string.trans0087,
            R.string.trans0088,
            R.string.trans0089,
            R.string.trans0090,
            R.string.trans0091,
    };

    public final int[] getScheduleResIds() {
        return scheduleResIds;
    }

    public final int[] getDayResIds() {
        return dayResIds;
    }

    public final String[] getDayNames() {
        return dayNames;
    }
}
