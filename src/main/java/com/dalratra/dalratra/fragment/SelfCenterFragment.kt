/*
 * Builds the personal-center screen, which shows the account name, theme mode, cache size and
 * version, and has rows that open the password, FAQ, about, account and theme screens. Tapping the
 * title either opens a drawer at once or first looks up the account's mesh list. Logging out asks
 * for confirmation, sends a logout request, clears the local session by login type and then opens
 * login. The fields meshRequest and logoutRequest hold the request in flight, so each kind runs at
 * most once at a time, and each request's cleanup resets its field. CacheHandler calls
 * setCacheSizeText and showClearCacheMessage on the main thread.
 */
package com.dalratra.dalratra.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.tasks.Task

import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.laki.wifi.R
import com.dalratra.dalratra.AppConfig
import com.dalratra.dalratra.activity.AboutActivity
import com.dalratra.dalratra.activity.FAQActivity
import com.dalratra.dalratra.activity.HomeActivity
import com.dalratra.dalratra.activity.InitialActivity
import com.dalratra.dalratra.activity.LoginRegisterActivity
import com.dalratra.dalratra.activity.ThemeConfigurationActivity
import com.dalratra.dalratra.activity.BaseActivity
import com.dalratra.dalratra.activity.UserAccountManagerActivity
import com.dalratra.dalratra.activity.VerifyCurrentLoginPasswordActivity
import com.dalratra.dalratra.model.response.MeshBriefInfoResponse
import com.dalratra.dalratra.model.response.RouterMeshBriefInfoResponse
import com.dalratra.dalratra.net.BaseRequest
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.CacheCleaner
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.store.AccountManager
import com.dalratra.dalratra.util.PrefsStore
import com.dalratra.dalratra.view.CenterPopupDialog
import org.apache.commons.lang3.StringUtils
import java.lang.ref.WeakReference

class SelfCenterFragment : BaseFragment() {
    private lateinit var feedbackLayout: View

    private lateinit var mobileText: TextView
    /**
     * Non-null while a mesh lookup is in flight. fetchMeshInfo refuses to start another one, and
     * its cleanup or onStop sets this back to null.
     */
    private var meshRequest: BaseRequest<*>? = null
    private lateinit var modifyPasswordLayout: View
    private lateinit var cacheSizeText: TextView
    private lateinit var modeImageView: ImageView
    /**
     * Non-null while a logout request is in flight, so repeated confirmations are ignored until
     * cleanup clears it.
     */
    private var logoutRequest: BaseRequest<*>? = null
    private lateinit var modeTextView: TextView

    /**
     * Delivers cache results on the main looper. It holds the fragment only weakly, so a pending
     * message does not keep a destroyed fragment in memory, and messages that arrive after the
     * fragment is collected are dropped.
     */
    class CacheHandler(fragment: SelfCenterFragment) : Handler(Looper.getMainLooper()) {
        private val fragmentRef: WeakReference<SelfCenterFragment?>

        init {
            fragmentRef = WeakReference<SelfCenterFragment?>(fragment)
        }

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // 7 carries the computed cache size, 8 reports that the cache was cleared
            when (msg.what) {
                7 -> {
                    if (null != msg.data) {
                        val size = msg.data["extraCacheSize"] as String
                        // An empty size string leaves the previous label in place.
                        if (!StringUtils.isEmpty(size)) fragmentRef.get()?.setCacheSizeText(size)
                    }
                }

                8 -> fragmentRef.get()?.showClearCacheMessage()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.dalratra_fragment_self_center, container, false)

        modifyPasswordLayout = rootView.findViewById(R.id.layout_modify_password)
        mobileText = rootView.findViewById(R.id.text_mobile)
        cacheSizeText = rootView.findViewById(R.id.text_cache_size)
        feedbackLayout = rootView.findViewById(R.id.layout_feedback)

        modeTextView = rootView.findViewById(R.id.text_current_mode)
        modeImageView = rootView.findViewById(R.id.image_current_mode)
        modifyPasswordLayout.setOnClickListener {
            openChangePassword()
        }
        feedbackLayout.setOnClickListener {
            openFaq()
        }

        rootView.findViewById<View>(R.id.text_logout)
            .setOnClickListener { this.showLogoutDialog() }
        rootView.findViewById<View>(R.id.layout_about).setOnClickListener { this.openAbout() }
        rootView.findViewById<View>(R.id.layout_clear_cache).setOnClickListener {
            this.clearCacheNow()
        }

        // The title acts as the drawer opener; checkMeshAndNavigate decides which drawer opens and
        // whether a lookup comes first.
        rootView.findViewById<View>(R.id.text_ab_title).setOnClickListener {
            checkMeshAndNavigate()
        }

        rootView.findViewById<View>(R.id.layout_self_center).setOnClickListener({ v: View? ->
            this.openAccountManager()
        })
        rootView.findViewById<View>(R.id.layout_theme).setOnClickListener {
            this.openThemeConfig()
        }

        val version = rootView.findViewById<TextView>(R.id.text_version)
        val versionName = "1.2.0"
        // The version label is filled from a fixed name through a format string resource.
        version.text = getString(R.string.format_current_version, versionName)

        // Computed once per view creation; showClearCacheMessage computes it again after clearing.
        refreshCacheSize()
        return rootView
    }

    private fun openChangePassword() {
        val intent = Intent(activity, VerifyCurrentLoginPasswordActivity::class.java)
        startActivity(intent)
    }

    private fun openFaq() {
        if (activity == null) return

        val i = Intent(activity, FAQActivity::class.java)
        // A fixed page address is passed under the webUrl extra.
        i.putExtra("webUrl", "https://www.vendor.example/faq/")
        startActivity(i)
    }

    private fun showLogoutDialog() {
        if (activity == null) return

        // Confirmation dialog. Only the positive button leads to logout, and it dismisses the
        // dialog first.
        val centerPopup = CenterPopupDialog(
            activity!!,
            null,
            null,
            null,
            getText(R.string.trans0023).toString(),
            getString(R.string.trans0024),
            getString(R.string.trans0025)
        )
        centerPopup.setPositiveClickListener(View.OnClickListener {
            centerPopup.dismiss()
            logout()
        })

        centerPopup.show()
        centerPopup.setPositiveTextColor()
    }

    /**
     * Inside InitialActivity this opens the left drawer. Inside HomeActivity it opens the drawer
     * directly when a mesh id is stored, and otherwise it fetches one first. Under any other host
     * it does nothing.
     */
    fun checkMeshAndNavigate() {
        if (activity != null) {
            val activity = activity
            if (activity is InitialActivity) {
                (activity as InitialActivity).openLeftDrawer()
            } else if (activity is HomeActivity) {
                // A blank stored id triggers fetchMeshInfo, which opens the drawer itself once the
                // lookup finishes.
                if (!UtilsManager.getInstance(activity).getShownMeshId().isBlank()) {
                    (activity as HomeActivity).openDrawer()
                } else {
                    fetchMeshInfo()
                }
            }
        }
    }

    private fun fetchMeshInfo() {
        if (activity == null) return

        // ensure only one request will be made.
        if (null != meshRequest) return

        // Looks up the meshes bound to the account. fetchMeshInfo is only reached from the
        // HomeActivity branch, which the casts below rely on.
        meshRequest = Server.getInstance().meshGet(
            null,
            object : DefaultAuthVolleyListener<RouterMeshBriefInfoResponse>(activity) {
                override fun onSuccess(response: RouterMeshBriefInfoResponse) {
                    if (activity == null) return

                    val meshList: List<MeshBriefInfoResponse>? = response.meshBriefInfoResponseList
                    if (meshList != null && meshList.isNotEmpty()) {
                        // With three meshes returned, the first one's id and ssid become the shown
                        // mesh and the stored count is 3. A null id is saved as an empty string,
                        // so the next title tap sends a new lookup.
                        val meshId = meshList[0].meshId
                        val ssid = meshList[0].ssid
                        UtilsManager.getInstance(activity).setShownMeshId(meshId ?: "")
                        UtilsManager.getInstance(activity).setMeshCount(meshList.size)
                        UtilsManager.getInstance(activity).setMeshSsid(ssid)
                        (activity as HomeActivity).openDrawer()
                    } else {
                        // no mesh bound to the account yet
                        val intent = Intent(activity, InitialActivity::class.java)
                        // Finishing the home screen after starting the initial screen means back
                        // does not return to it.
                        startActivity(intent)
                        activity!!.finish()
                    }
                }

                // A failed lookup still opens the drawer and leaves the stored mesh values
                // unchanged.
                override fun onFailure(errorPrompt: ErrorPrompt) {
                    (activity as HomeActivity).openDrawer()
                }

                override fun cleanup() {
                    super.cleanup()

                    // Clearing the field here lets the next title tap send a new lookup.
                    meshRequest = null
                }
            }
        ) as BaseRequest<*>
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so an account name or theme changed on a screen this fragment
        // opened shows up on return.
        updateProfileAndTheme()
    }

    private fun updateProfileAndTheme() {
        // update mobile
        if (activity is HomeActivity) (activity as HomeActivity).setStatusBarTint(true)
        val accountSession = AccountManager.getAccountSession()

        if (accountSession.isLoggedIn) {
            // Prefers email, then nick, then mobile. For example, with an empty email and the nick
            // "ann", the label reads ann, and with all three empty it is cleared. When not logged
            // in, the label keeps its last text.
            var nick: String?
            nick = if (!TextUtils.isEmpty(accountSession.email)) accountSession.email
            else if (!TextUtils.isEmpty(accountSession.nick)) accountSession.nick
            else if (!TextUtils.isEmpty(accountSession.mobile)) accountSession.mobile
            else ""
            mobileText.text = nick
        }
        // update theme
        val mode = PrefsStore.INSTANCE.getInt("themeMode", 0)
        when (mode) {
            0x10 -> {
                modeTextView.text = getText(R.string.trans0738)
                modeImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_sun, null))
            }

            0x20 -> {
                modeTextView.text = getText(R.string.trans0739)
                modeImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_moon, null))
            }

            else -> {
                modeTextView.text = getText(R.string.trans0740)
                modeImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_automation, null))
            }
        }
    }

    override fun onStop() {
        super.onStop()
        if (meshRequest != null) {
            // also runs its block before the assignment, so cancel is called on the still-stored
            // request and the field is then set to null, letting a later tap start fresh.
            meshRequest = null.also { meshRequest!!.cancel() }
        }
        super.onStop()
    }

    private fun openAbout() {
        if (activity == null) return

        val intent = Intent(activity, AboutActivity::class.java)
        startActivity(intent)
    }

    /**
     * Called by CacheHandler with the size text.
     */
    fun setCacheSizeText(size: String) {
        cacheSizeText.text = size
    }

    private fun openThemeConfig() {
        val activity = activity
        if (activity != null) {
            val intent = Intent(activity, ThemeConfigurationActivity::class.java)
            startActivity(intent)
        }
    }

    private fun openAccountManager() {
        val intent = Intent(activity, UserAccountManagerActivity::class.java)
        startActivity(intent)
    }

    /**
     * Called by CacheHandler after clearing. It shows a toast only when hosted in a BaseActivity,
     * then computes the size label again.
     */
    fun showClearCacheMessage() {
        val activity = activity as? BaseActivity
        if (null != activity) activity.showToast(getString(R.string.trans0247))
        refreshCacheSize()
    }

    private fun refreshCacheSize() {
        val task = Runnable {
            CacheCleaner.INSTANCE.updateCacheSize(
                this@SelfCenterFragment
            )
        }
        // run() executes the task directly on the calling thread; CacheCleaner is handed this
        // fragment.
        task.run()
    }

    private fun clearCacheNow() {
        clearCache()
    }

    private fun clearCache() {
        // Does nothing without an attached activity; the task in clearCacheInBackground checks
        // again before calling CacheCleaner.
        if (activity == null) return

        clearCacheInBackground()
    }

    private fun navigateToLogin() {
        if (activity == null) return

        val intent = Intent(activity, LoginRegisterActivity::class.java)
        startActivity(intent)
        // Finishing the host after starting login means back does not return to the signed-out
        // screen.
        activity!!.finish()
    }

    private fun clearCacheInBackground() {
        val clearTask = Runnable { if (null != activity) CacheCleaner.INSTANCE.clearCache(this@SelfCenterFragment) }
        // As in refreshCacheSize, run() executes this task on the calling thread.
        clearTask.run()
    }

    private fun logout() {
        if (activity == null || null != logoutRequest) return

        // The loading popup, anchored to the mobile label, stays up until cleanup dismisses it.
        if (activity != null && activity is BaseActivity) (activity as BaseActivity).showLoadingPopup(
            mobileText
        )
        logoutRequest = Server.getInstance().userLogout(object :
            DefaultAuthVolleyListener<String>(activity) {
            // Order here: clear the in-flight marker, dismiss the popup, drop the local session by
            // login type, then open login and finish the host.
            override fun cleanup() {
                super.cleanup()

                logoutRequest = null
                if (activity != null && activity is BaseActivity) (activity as? BaseActivity)?.dismissPopup()
                signOut()
                navigateToLogin()
            }

            override fun onSuccess(result: String) {
                // the local sign-out happens in cleanup regardless of the result
            }
        }) as BaseRequest<*>
    }

    private fun signOut() {
        // Each listed type clears the session and mesh state here. An unlisted type leaves
        // everything as is.
        when (AccountManager.getAccountSession().type) {
            "email_password", "mobile_password" -> {
                // Password logins need no provider call. The session is cleared only while an
                // activity is attached.
                if (activity != null) {
                    AccountManager.getInstance().clearSession()
                    UtilsManager.getInstance(activity).resetMeshState()
                }
                return
            }

            "google" -> {
                // Builds a Google client that requests an id token for AppConfig.googleClientId
                // and the email, solely so that it can be signed out.
                val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(AppConfig.googleClientId)
                    .requestEmail()
                    .build()
                val googleSignInClient =
                    GoogleSignIn.getClient(activity!!, googleSignInOptions)
                // signOut completes asynchronously. The session below is cleared right away, not
                // after onGoogleSignInComplete runs.
                googleSignInClient.signOut().addOnCompleteListener(::onGoogleSignInComplete)
                if (activity != null) {
                    AccountManager.getInstance().clearSession()
                    UtilsManager.getInstance(activity).resetMeshState()
                }
                return
            }

            "facebook" -> {
                // Revocation is asynchronous too, and the local session is cleared without waiting
                // for its response.
                revokeFacebookPermissions()
                if (activity != null) {
                    AccountManager.getInstance().clearSession()
                    UtilsManager.getInstance(activity).resetMeshState()
                }
                return
            }
        }
    }

    private fun onGoogleSignInComplete(task: Task<*>) {
        // nothing left to do once the Google client has finished
    }

    private fun revokeFacebookPermissions() {
        val token: AccessToken? = AccessToken.getCurrentAccessToken()
        // Without a current token, no Graph request is sent, and signOut still clears the local
        // session.
        if (null == token) return

        // A DELETE on the user's permissions edge revokes the permissions granted to the app.
        GraphRequest(
            token,
            "/me/permissions/",
            null,
            HttpMethod.DELETE
        ) { response: GraphResponse? -> this.onPermissionsRevoked(response) }.executeAsync()
    }

    private fun onPermissionsRevoked(response: GraphResponse?) {
        // Runs on any response, success or error, clearing the SDK's current token and its login
        // state.
        AccessToken.setCurrentAccessToken(null)
        LoginManager.getInstance().logOut()
    }

}
