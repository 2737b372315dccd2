/*
 * Time limit entry that Gson fills from JSON and that extends DeleteObj; id, schedule and the
 * begin and end times can only be set from inside the class, while the enabled flag can also be
 * changed in code. The begin and end strings can be turned into plain numbers.
 */
package com.dalratra.dalratra.model.response

import com.google.gson.annotations.SerializedName
import com.dalratra.dalratra.model.DeleteObj

class TimeLimit : DeleteObj() {

    @SerializedName("id")
    var id: String? = null
        private set

    @SerializedName("enabled")
    private var mEnabled: Boolean? = null

    @SerializedName("schedule")
    var schedule: Array<String>? = null
        private set

    @SerializedName("time_begin")
    var timeBegin: String? = null
        private set

    @SerializedName("time_end")
    var timeEnd: String? = null
        private set

    /**
     * A missing enabled value reads as false.
     */
    var isEnabled: Boolean
        get() = mEnabled ?: false
        set(enabled) {
            mEnabled = enabled
        }

    // the time's digits with the colons removed, read as a number
    fun getTimeBeginLong(): Long? {
        // Throws if timeBegin is null or holds anything other than digits and colons; for example
        // "08:30" gives "0830", which becomes 830.
        return timeBegin!!.split(":").joinToString("").toLong()
    }

    fun getTimeEndLong(): Long? {
        return timeEnd!!.split(":").joinToString("").toLong()
    }

}
