/*
 * A thin wrapper over one SharedPreferences file. put and save are aliases of putString, get is an
 * alias of getString, and a missing key reads as null.
 */
package com.dalratra.dalratra.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * String store for the last login account (country code, phone number, e-mail) and the cached
 * device lists, in the preferences file [name], "dalratraAccount" by default.
 */
class AccountStorage private constructor(context: Context, name: String) {
    private val preferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun putString(key: String, value: String?) {
        // apply writes to disk in the background, but the new value is visible to getString at
        // once.
        preferences.edit().putString(key, value).apply()
    }

    fun put(key: String, value: String?) = putString(key, value)

    fun save(key: String, value: String?) = putString(key, value)

    fun getString(key: String): String? {
        return preferences.getString(key, null)
    }

    fun get(key: String): String? = getString(key)

    fun clear() {
        preferences.edit().clear().apply()
    }

    companion object {
        /**
         * Creates a new wrapper on every call; the platform hands back the same preferences object
         * for the same file name. A null context throws here.
         */
        fun getInstance(context: Context?, name: String? = null): AccountStorage {
            return AccountStorage(context!!.applicationContext, name ?: "dalratraAccount")
        }
    }
}
