/*
 * Runs sign-in on one screen: a form fragment in R.id.layout_fragment collects the account and
 * password, and doLogin reads them back through LabelSource and sends them with AccountManager.
 * Facebook and Google sign-in send their tokens through the same login call instead. Every login
 * path uses the request field as a guard against a second login while one is running; each
 * listener's cleanup clears it, and onStop cancels it. On success the stored account keys are
 * rewritten, the request's setSession is called, mesh state is reset and the activity finishes
 * with RESULT_OK. Results from child screens and third-party sign-in come back through
 * onActivityResult, which switches on the request code.
 */
package com.dalratra.dalratra.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView

import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.laki.wifi.R
import com.dalratra.dalratra.AppConfig
import com.dalratra.dalratra.fragment.BaseFragment
import com.dalratra.dalratra.fragment.EmailPasswordInputFragment
import com.dalratra.dalratra.fragment.MobilePasswordFragment
import com.dalratra.dalratra.listener.LabelSource
import com.dalratra.dalratra.listener.ActionCallback
import com.dalratra.dalratra.prefs.AccountStorage
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.store.AccountManager
import com.dalratra.dalratra.util.NetworkUtils2
import com.dalratra.dalratra.net.DefaultVolleyListener
import com.dalratra.dalratra.net.GsonObjectRequest

class LoginActivity : TitleBarActivity(), ActionCallback {

    /**
     * Built in initGoogleSignIn from onCreate; startGoogleLogin dereferences it with !!, so it
     * must be set before a login-type result can arrive.
     */
    private var mGoogleSignInClient: GoogleSignInClient? = null
    private lateinit var mLoginTextView: TextView
    /**
     * Holds the login currently in flight; non-null means a login is running, and the Facebook and
     * Google paths return early on it. Cleared by each listener's cleanup and by onStop.
     */
    internal var request: GsonObjectRequest<*>? = null
    /**
     * Set in initViews and read by PasswordLoginListener, which is why it is internal.
     */
    internal var accountStorage: AccountStorage? = null
    private var callbackManager: CallbackManager? = null
    /**
     * The fragment shown most recently; doLogin and openForgetPassword cast it to LabelSource, so
     * every fragment passed to showAccountFragment must implement it.
     */
    private var accountFragment: BaseFragment? = null

    private fun initFacebookLogin() {
        // The manager must exist before registerCallback; onActivityResult forwards every result
        // to it so these callbacks can fire.
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onCancel() {}

            override fun onError(e: FacebookException) {
                // Falls back to an empty toast text when the exception has no message.
                showToast(e.message ?: "")
            }

            override fun onSuccess(loginResult: LoginResult) {
                loginWithFacebook(loginResult)
            }
        })
    }

    private fun initGoogleSignIn() {
        mGoogleSignInClient = GoogleSignIn.getClient(this,
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(AppConfig.googleClientId)
                        .requestEmail()
                        .build())
    }

    /**
     * Sends the Facebook user id, token and expiry (epoch milliseconds as text) with a blank
     * account and password; returns at once if another login is already running.
     */
    private fun loginWithFacebook(loginResult: LoginResult) {
        if (request != null) {
            return
        }
        showLoadingPopup(mLoginTextView)
        request = AccountManager.getInstance().login("facebook", "",
                "", loginResult.accessToken.userId,
                loginResult.accessToken.token,
                 (loginResult.accessToken.expires.time).toString(),
                object : DefaultVolleyListener<String>(this) {
                    override fun onSuccess(response: String) {
                        onLoginComplete()
                    }

                    // Dismisses the popup and clears the guard so a later attempt can start.
                    override fun cleanup() {
                        dismissPopup()
                        request = null
                    }
                })
    }

    /**
     * getResult throws ApiException when sign-in failed, which is only logged. A signed-in account
     * is sent with its id and ID token and a fixed expiry string of "3600"; a missing id or token
     * is sent as an empty string.
     */
    private fun handleGoogleSignInResult(task: Task<GoogleSignInAccount>) {
        try {
            val account = task.getResult(ApiException::class.java)

            if (account != null) {
                if (request != null) {
                    return
                }
                showLoadingPopup(mLoginTextView)
                request = AccountManager.getInstance().login("google", "",
                        "", account.id ?: "",
                        account.idToken ?: "", "3600",
                        object : DefaultVolleyListener<String>(this) {
                            override fun onSuccess(response: String) {
                                onLoginComplete()
                            }

                            override fun cleanup() {
                                dismissPopup()
                                request = null
                            }
                        })
            } else {
                Log.e("账号为空", "账号为空:")

            }
        } catch (e: ApiException) {
            Log.e("登录失败", "signInResult:failed code=" + e.statusCode)
        }

    }

    private fun showAccountFragment(fragment: BaseFragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.layout_fragment, fragment)
        // commitAllowingStateLoss lets the swap happen after state is saved, as it may be when
        // called from onActivityResult or onNewIntent.
        transaction.commitAllowingStateLoss()
        accountFragment = fragment
        // The login button stays disabled until the new fragment reports valid input through
        // onEdit.
        mLoginTextView.isEnabled = false
    }

    private fun initViews() {
        setRightTextWithIcon(null, R.drawable.ic_help)

        findViewById<TextView>(R.id.text_forget_password).setOnClickListener { openForgetPassword() }

        findViewById<TextView>(R.id.text_login).apply {
            mLoginTextView = this
            setOnClickListener { doLogin() }
        }

        findViewById<View>(R.id.text_register).setOnClickListener {
            val intent = Intent(this, RegisterActivity::class.java)
            startActivityForResult(intent, 8)
        }

        // Tells the chooser which form is showing; any fragment that is not a
        // MobilePasswordFragment counts as email. The choice returns under request code 47.
        val changeAccountClickListener = View.OnClickListener {
            val currentFragment = supportFragmentManager.findFragmentById(R.id.layout_fragment)
            val currentLoginType = if (currentFragment is MobilePasswordFragment)
                "mobile_password"
            else
                "email_password"

            val intent = Intent(this, LoginTypeSelectActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("extraLoginType", currentLoginType)
            startActivityForResult(intent, 47)
        }

        findViewById<View>(R.id.text_other_account).setOnClickListener(changeAccountClickListener)
        findViewById<View>(R.id.image_toggle_account).setOnClickListener(changeAccountClickListener)

        accountStorage = AccountStorage.getInstance(this)

        // no phone number stored, use email login by default
        val loginFragment =
                if (TextUtils.isEmpty(accountStorage?.getString("keyPhoneNumber")))
                    EmailPasswordInputFragment()
                else
                    MobilePasswordFragment()

        showAccountFragment(loginFragment)
    }

    /**
     * Returns true only when the availability check reports success; otherwise it shows the
     * resolution dialog if the user can fix the problem, and returns false.
     */
    private fun checkPlayServices(): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        // 0 means Google Play services are available
        if (result != 0) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 2404)?.show()
            }
            return false
        }
        return true
    }

    /**
     * Expects "code-number": "44-7700" splits into "44" and "7700" and passes, while "-7700" and
     * "44-" fail because one part is empty.
     */
    private fun isValidPhone(phone: String): Boolean {
        val parts = phone.split("-")
        return parts.size >= 2 && !TextUtils.isEmpty(parts[0]) && !TextUtils.isEmpty(parts[1])
    }

    private fun openForgetPassword() {
        val intent = Intent(this, ForgetPasswordActivity::class.java)
        // Pre-fills the account currently typed in the form.
        intent.putExtra("extraAccountName", (accountFragment as LabelSource).title)
        startActivityForResult(intent, 7)
    }

    private fun doLogin() {
        // accountFragment must implement LabelSource or these casts throw. hint carries
        // the login type, title the account and subtitle the password.
        val type = (accountFragment as LabelSource).hint
        val name = (accountFragment as LabelSource).title
        val password = (accountFragment as LabelSource).subtitle

        // Checks run in order, email format, then the phone shape, then an empty password, and the
        // first failure shows its toast and stops.
        if (type == "email_password" && !NetworkUtils2.isValidEmail(name)) {
            showToast(getString(R.string.trans0805))
            return
        }

        // Unlike isValidPhone, only the part after the first dash must be non-empty, so "-7700"
        // passes here.
        if (type == "mobile_password") {
            val parts = name.split("-")
            if (parts.size < 2 || TextUtils.isEmpty(parts[1])) {
                showToast(getString(R.string.trans0242))
                return
            }
        }

        if (TextUtils.isEmpty(password)) {
            showToast(getString(R.string.trans0224))
            return
        }

        showLoadingPopup(mLoginTextView)
        // isFinishing keeps a login from starting after the activity has begun to close.
        if (request == null && !isFinishing) {
            request = AccountManager.getInstance().login(type, name, password, "", "", "",
                    PasswordLoginListener(type, name, this))
        }
    }

    private fun onLoginComplete() {
        // Third-party logins keep no account here, so all three keys are cleared; with no phone
        // number, initViews opens the email form next time.
        accountStorage?.putString(
                "keyCountryCode", ""
        )
        accountStorage?.putString(
                "keyPhoneNumber", ""
        )
        accountStorage?.putString("keyEmail", "")
        if (request != null) {
            request!!.setSession(this)
        }
        UtilsManager.getInstance(this).resetMeshState()
        setOkAndFinish()
    }

    /**
     * Internal so that PasswordLoginListener can set the result and finish.
     */
    internal fun setOkAndFinish() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onRightClick() {
        super.onRightClick()
        val intent = Intent(this, FeedbackActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    override fun onAdd(loginType: String, account: String, password: String) {
        // The arguments are ignored; doLogin reads the values again from the current fragment.
        doLogin()
    }

    override fun onEdit(loginType: String, account: String, password: String) {
        // Mobile accounts need a non-empty code and number around a dash; any other type only
        // needs text. The password must also be non-empty.
        val isAccountValid = if (loginType == "mobile_password") isValidPhone(account) else !TextUtils.isEmpty(account)
        mLoginTextView.isEnabled = isAccountValid && !TextUtils.isEmpty(password)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every result goes to the Facebook manager first, whatever its code or outcome, so the
        // Facebook login callback can fire.
        callbackManager?.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK results are handled below.
        if (Activity.RESULT_OK == resultCode) {
            when (requestCode) {
                9 -> {
                    // Passed on only when the mobile form is the one showing.
                    val input = supportFragmentManager.findFragmentById(R.id.layout_fragment)
                    (input as? MobilePasswordFragment)?.onActivityResult(requestCode, resultCode, data)
                }
                47 -> {
                    val type = data?.getStringExtra("extraLoginType")
                    if (type != null) {
                        // Facebook and Google start an external flow and return without swapping
                        // the form; an unknown type leaves the form unchanged.
                        val loginFragment = when (type) {
                            "email_password" -> EmailPasswordInputFragment()
                            "mobile_password" -> MobilePasswordFragment()
                            "facebook" -> {
                                startFacebookLogin()
                                return
                            }
                            "google" -> {
                                startGoogleLogin()
                                return
                            }
                            else -> return
                        }
                        showAccountFragment(loginFragment)
                    }
                }
                32 -> {
                    // 32 is the request code that startGoogleLogin launches with.
                    val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                    handleGoogleSignInResult(task)
                }
                33 -> {
                    callbackManager?.onActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        initViews()
        initFacebookLogin()
        initGoogleSignIn()
    }

    override fun onNewIntent(intent: Intent?) {
        // Runs when the activity is brought back to the top with new extras. "email" picks the
        // email form and any other non-empty type picks the mobile form, and both receive
        // extraAccountName as an argument.
        super.onNewIntent(intent)
        val type = intent?.getStringExtra("extraAccountType")
        val data = intent?.getStringExtra("extraAccountName")
        if (type != null && type.isNotEmpty()) {
            val arguments = Bundle()
            arguments.putString("extraAccountName", data)

            val loginFragment = when(type) {
                "email" -> {
                    EmailPasswordInputFragment().apply {
                        this.arguments = arguments
                    }
                }
                else -> {
                    MobilePasswordFragment().apply {
                        this.arguments = arguments
                    }
                }
            }
            showAccountFragment(loginFragment)
        }
    }

    override fun onStop() {
        super.onStop()
        if (request != null) {
            // Cancels a login still running so it cannot complete after the activity stops;
            // clearing the field lets the next attempt start.
            request!!.cancel()
            request = null
        }
    }

    /**
     * Deletes the app's permissions with a Graph DELETE on /me/permissions/. When that request
     * completes, it clears the token, logs out and starts a fresh login, so the user grants access
     * again.
     */
    private fun logoutFacebook() {
        if (AccessToken.getCurrentAccessToken() == null) {
            return
        }

        GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE
        ) {
            AccessToken.setCurrentAccessToken(null)
            LoginManager.getInstance().logOut()
            LoginManager.getInstance().logInWithReadPermissions(this@LoginActivity, listOf("public_profile"))
        }.executeAsync()
    }

    private fun startFacebookLogin() {
        val accessToken = AccessToken.getCurrentAccessToken()
        // With no token or an expired one, login starts directly; a live session goes through
        // logoutFacebook first.
        if (accessToken == null || accessToken.isExpired) {
            LoginManager.getInstance().logInWithReadPermissions(this@LoginActivity, listOf("public_profile"))
        } else {
            logoutFacebook()
        }
    }

    private fun startGoogleLogin() {
        // The Google account picker opens only when Play services are available; its result
        // returns under code 32.
        if (checkPlayServices()) {
            val signInIntent = mGoogleSignInClient!!.signInIntent
            startActivityForResult(signInIntent, 32)
        }

    }
}
