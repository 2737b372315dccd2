/*
 * Holds gateway and mesh fields in memory, reads them once from preferences when the single
 * instance is built, and writes the whole set back after each change. Getters return the in-memory
 * copies, and several of them turn null into an empty string. Writes go through apply(), so the
 * disk write happens asynchronously while later reads see the new value at once.
 */
package com.dalratra.dalratra.prefs

import android.content.Context
import android.content.SharedPreferences
import org.apache.commons.lang3.StringUtils

/**
 * Process-wide cache of gateway and mesh state, backed by the "dalratraUtilsManager" preferences
 * file. Every setter persists all fields.
 */
class UtilsManager private constructor(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("dalratraUtilsManager", Context.MODE_PRIVATE)

    private var shownMeshId: String? = null

    private var gatewayId: String? = null

    private var meshCount: Int = 0

    private var meshSsid: String? = null

    private var timeZone: String? = null

    private var gatewayMac: String? = null

    private var workMode: String? = null

    private var gatewayVersion: String? = null

    companion object {
        private var instance: UtilsManager? = null

        fun getInstance(context: Context?): UtilsManager {
            if (instance == null) {
                // The first caller must pass a non-null context; later calls ignore the argument,
                // so they may pass null.
                instance = UtilsManager(context!!.applicationContext)
            }
            return instance as UtilsManager
        }

    }

    init {
        loadPreferences()
    }

    private fun loadPreferences() {
        shownMeshId = preferences.getString("shownMeshId", null)
        gatewayId = preferences.getString("gatewayId", null)
        meshCount = preferences.getInt("meshCount", 0)
        meshSsid = preferences.getString("meshSsid", null)
        timeZone = preferences.getString("timeZone", null)
        gatewayMac = preferences.getString("gatewayMac", null)
        // A missing workMode defaults to "router", the same value that clear and resetMeshState
        // restore.
        workMode = preferences.getString("workMode", "router")
        gatewayVersion = preferences.getString("gatewayVersion", null)
    }

    private fun savePreferences() {
        // Writes all eight fields in one edit, so a setter for one field also rewrites every other
        // key from its in-memory value.
        preferences.edit()
            .putString("shownMeshId", shownMeshId)
            .putString("gatewayId", gatewayId)
            .putInt("meshCount", meshCount)
            .putString("meshSsid", meshSsid)
            .putString("timeZone", timeZone)
            .putString("gatewayMac", gatewayMac)
            .putString("workMode", workMode)
            .putString("gatewayVersion", gatewayVersion)
            .apply()
    }

    fun getGatewayId(): String? {
        return gatewayId
    }

    fun setGatewayId(value: String?) {
        gatewayId = value
        savePreferences();
    }

    fun getMeshCount(): Int {
        return meshCount
    }

    fun setMeshCount(value: Int) {
        meshCount = value
        savePreferences();
    }

    fun getGatewayMac(): String {
        return gatewayMac ?: ""
    }

    fun setMeshSsid(value: String?) {
        meshSsid = value
        savePreferences();
    }

    /**
     * Clears the same fields as clear, but meshCount is decremented instead of zeroed, so 3
     * becomes 2, and 0 would become -1.
     */
    fun resetMeshState() {
        shownMeshId = null
        gatewayId = null
        meshCount--
        meshSsid = null
        gatewayMac = null
        workMode = "router"
        gatewayVersion = null
        savePreferences()
    }

    fun getMeshSsid(): String {
        return meshSsid ?: ""
    }

    fun setShownMeshId(value: String) {
        shownMeshId = value;
        savePreferences();
    }

    fun getShownMeshId(): String {
        return shownMeshId ?: ""
    }

    fun getTimeZone(): String? {
        return timeZone
    }

    fun setTimeZone(value: String?) {
        // timeZone is only replaced and saved when StringUtils.isEmpty(value) returns false. Otherwise the
        // stored value stays.
        if (!StringUtils.isEmpty(value)) {
            timeZone = value
            savePreferences()
        }
    }

    fun setGatewayMac(value: String) {
        gatewayMac = value
        savePreferences();
    }

    fun setWorkMode(value: String) {
        workMode = value
        savePreferences();
    }

    fun getWorkMode(): String {
        return workMode ?: ""
    }

    fun setGatewayVersion(value: String?) {
        gatewayVersion = value
        savePreferences()
    }

    fun clear() {
        shownMeshId = null
        gatewayId = null
        // timeZone is not touched here or in resetMeshState, so it survives both resets.
        meshCount = 0
        meshSsid = null
        gatewayMac = null
        workMode = "router"
        gatewayVersion = null
        savePreferences()
    }

}
