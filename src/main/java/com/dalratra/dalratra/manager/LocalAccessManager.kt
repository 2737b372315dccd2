/*
 * A single process-wide flag with a plain getter and setter. It starts false and keeps whatever
 * value was last set.
 */
package com.dalratra.dalratra.manager

/**
 * Home's own note that the shown mesh's gateway answered on this LAN (its sn matched and it is set
 * up), so Home skips the router probe while it holds. Which peer a call goes to is decided apart
 * from it, by RouterMetaFetcher.snMatched.
 */
object LocalAccessManager {

    private var localAccess = false

    fun isLocalAccess(): Boolean {
        return localAccess
    }

    fun setLocalAccess(localAccess: Boolean) {
        this.localAccess = localAccess
    }
}
