/*
 * Finishes a password login for LoginActivity. On success it saves the account into the activity's
 * storage, calls setSession on the request, resets mesh state and finishes with RESULT_OK. cleanup
 * dismisses the popup and clears the activity's guard so another login can start.
 */
package com.dalratra.dalratra.activity

import com.dalratra.dalratra.net.DefaultVolleyListener
import com.dalratra.dalratra.prefs.UtilsManager

class PasswordLoginListener(private val loginType: String,
                            private val account: String,
                            private val activity: LoginActivity) : DefaultVolleyListener<String>(activity) {

    override fun onSuccess(response: String) {
        // A mobile account "44-7700" stores "+44" and "7700" and clears the email; with no dash,
        // nothing is stored. Any other type stores the account as the email and clears the phone
        // keys.
        if (loginType == "mobile_password") {
            val parts = account.split("-")
            if (parts.size > 1) {
                activity.accountStorage?.putString(
                        "keyCountryCode", "+" + parts[0]
                )
                activity.accountStorage?.putString(
                        "keyPhoneNumber", parts[1]
                )
                activity.accountStorage?.putString("keyEmail", "")
            }
        } else {
            activity.accountStorage?.putString("keyCountryCode", "")
            activity.accountStorage?.putString("keyPhoneNumber", "")
            activity.accountStorage?.putString("keyEmail", account)
        }
        if (activity.request != null) {
            activity.request!!.setSession(activity)
        }
        UtilsManager.getInstance(activity).resetMeshState()
        activity.setOkAndFinish()
    }

    override fun cleanup() {
        activity.dismissPopup()
        activity.request = null
    }
}
