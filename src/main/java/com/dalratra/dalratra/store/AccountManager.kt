/*
 * Holds one lazily created instance that owns an AccountStore and a RouterAccountStore, both built
 * from the application context. login and register forward to Server and wrap the caller's
 * listener in LoginListener. On success, that wrapper saves the returned account info into
 * accountSession and then reports success with an empty string. Cancel, failure and cleanup are
 * passed straight through. getInstance requires the application instance to exist.
 */
package com.dalratra.dalratra.store

import android.content.Context
import com.dalratra.dalratra.DalratraApplication
import com.dalratra.dalratra.model.response.LoginResponse
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.GsonObjectRequest
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.net.VolleyListener

/**
 * A class handles login to our's server
 */
class AccountManager private constructor(private val appContext: Context) {

    val accountSession: AccountStore
    val localStore: RouterAccountStore

    init {
        accountSession = AccountStore(appContext)
        localStore = RouterAccountStore(appContext)
    }

    fun clearSession() {
        accountSession.logout()
    }

    fun initLocalStore() {
        // Passes appContext to RouterAccountStore.clearRouterSession.
        localStore.clearRouterSession(appContext)
    }

    fun login(type: String, account: String, password: String,
              uid: String, token: String, tokenExpire: String,
              listener: VolleyListener<String>): GsonObjectRequest<*> {
        // The Server result is cast to GsonObjectRequest, and that cast throws if another request
        // type comes back. The returned request lets the caller keep or cancel it.
        return Server.getInstance().userLogin(type, account, password,
                uid, token, tokenExpire, LoginListener(listener)) as GsonObjectRequest<*>
    }

    fun register(type: String, account: String, password: String, pin: String, sign: String,
                 listener: VolleyListener<String>): GsonObjectRequest<*> {
        return Server.getInstance().userRegister(type, account, password, pin, sign, LoginListener(listener)) as GsonObjectRequest<*>
    }

    /**
     * Declared inner so onSuccess can reach the outer accountSession.
     */
    private inner class LoginListener(private val listener: VolleyListener<String>) : VolleyListener<LoginResponse> {


        override fun onSuccess(response: LoginResponse) {
            // The account is saved before the caller is notified, so the caller's onSuccess
            // already sees the logged-in state.
            accountSession.setAccount(response.accountInfo)
            listener.onSuccess("")
        }

        override fun cleanup() {
            listener.cleanup()
        }

        override fun onCancel() {
            listener.onCancel()
        }

        override fun onFailure(errorPrompt: ErrorPrompt) {
            listener.onFailure(errorPrompt)
        }

        override fun onFailure(errorMsg: String) {
            listener.onFailure(errorMsg)
        }
    }

    companion object {

        private var instance: AccountManager? = null

        fun getAccountSession(): AccountStore {
            return getInstance().accountSession
        }

        /**
         * The instance is created on first use and needs DalratraApplication.instance to be set by
         * then.
         */
        fun getInstance(): AccountManager {
            // The first call builds the instance. If DalratraApplication.getInstance() is still
            // null at that point, the !! throws.
            if (instance == null) {
                val context = DalratraApplication.getInstance()!!.applicationContext
                instance = AccountManager(context)
            }
            return instance as AccountManager
        }

        fun getLocalStore(): RouterAccountStore {
            return getInstance().localStore
        }
    }
}
