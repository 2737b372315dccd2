/*
 * Feedback screen that collects an email, a description, one tag and, optionally, router data, and
 * posts them through Server.addFeedback. On create, if the user is logged in and a mesh id is
 * shown, it caches that mesh's info in PrefsStore and asks the mesh to enable its system log;
 * otherwise the log checkbox group is hidden. Sending checks the email and sets isSubmitting. When
 * the info box is selected, it reads the cached mesh info, requests a new log, fetches it if
 * enabled, and then submits. Each branch of that chain ends in submitFeedback, which offers a
 * retry dialog on timeout or disconnection.
 */
package com.dalratra.dalratra.activity

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import com.laki.wifi.R
import com.dalratra.dalratra.model.FeedbackTag
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.response.BooleanResponse
import com.dalratra.dalratra.model.response.MeshInfoResponse
import com.dalratra.dalratra.model.response.ResultEnableResponse
import com.dalratra.dalratra.model.response.RouterMeshInfoResponse
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.store.AccountManager
import com.dalratra.dalratra.util.NetworkUtils2
import com.dalratra.dalratra.util.PrefsStore
import com.dalratra.dalratra.view.CenterPopupDialog
import com.dalratra.dalratra.view.EmailInputLayout
import com.dalratra.dalratra.view.FlowLayout

class FeedbackActivity : TitleBarActivity() {
    companion object {
        /**
         * PrefsStore key under which fetchMeshInfo stores mesh info as JSON and attemptSend reads
         * it back for the submission.
         */
        private const val PREF_KEY_MESH_INFO = "mesh info"
    }

    private lateinit var descEditText: EditText
    private lateinit var descNumberView: TextView
    private lateinit var typeLayout: FlowLayout
    private lateinit var withInfoCheckBox: CheckBox
    private lateinit var emailInputLayout: EmailInputLayout
    /**
     * Blocks repeated sends while a request chain runs; it is cleared only in submitFeedback's
     * onFailure and is set again just before finishing on success.
     */
    private var isSubmitting: Boolean = false

    /**
     * attemptSend reads isSelected rather than the checked state, so both the checkbox and its
     * label route their clicks here to flip that flag.
     */
    private fun toggleWithInfoCheckBox() {
        withInfoCheckBox.isSelected = !withInfoCheckBox.isSelected
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        val scrollView = findViewById<ScrollView>(R.id.scrollview)
        descEditText = findViewById(R.id.edit_text)
        descNumberView = findViewById(R.id.desc_number)
        typeLayout = findViewById(R.id.layout_type)
        withInfoCheckBox = findViewById(R.id.checkbox_with_info)
        emailInputLayout = findViewById(R.id.edit_text_email)
        val sendButton = findViewById<View>(R.id.btn_send)
        // The button only tracks whether any email text exists; attemptSend still checks that the
        // address is valid.
        emailInputLayout.setAfterTextChangedListener { editable ->
            sendButton.isEnabled = !TextUtils.isEmpty(emailInputLayout.text)
        }
        emailInputLayout.setup()

        findViewById<View>(R.id.layout_desc).setOnClickListener {
            showSoftKeyboard()
        }

        findViewById<View>(R.id.text_info).setOnClickListener {
            toggleWithInfoCheckBox()
        }

        withInfoCheckBox.setOnClickListener {
            toggleWithInfoCheckBox()
        }

        sendButton.setOnClickListener {
            attemptSend()
        }

        setTitleText(getString(R.string.trans0604))
        // Sharing router info starts selected, so a logged-in user sends mesh info and a log
        // unless they opt out.
        withInfoCheckBox.isSelected = true

        descEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Shows a running count, for example 15 typed characters give "15/2000"; the limit
                // is not enforced here.
                descNumberView.text = s.length.toString() + "/2000"
            }
        })

        val labels = ArrayList<FeedbackTag>()

        labels.add(FeedbackTag(getString(R.string.trans0609), "stability"))
        labels.add(FeedbackTag(getString(R.string.trans0194), "node"))
        labels.add(FeedbackTag(getString(R.string.trans0480), "config"))
        labels.add(FeedbackTag(getString(R.string.trans0611), "speed"))
        labels.add(FeedbackTag(getString(R.string.trans0610), "installation"))
        labels.add(FeedbackTag(getString(R.string.app), "app"))
        labels.add(FeedbackTag(getString(R.string.trans0612), "others"))
        // Each tag pairs shown text with a fixed string, and submitFeedback sends the fixed string
        // of the single selected tag as the feedback type.
        typeLayout.dataList = labels

        // Mesh info and log enabling both need a session and a mesh id; without them the info
        // option is hidden.
        if (AccountManager.getInstance().accountSession.isLoggedIn && !TextUtils.isEmpty(UtilsManager.getInstance(this).getShownMeshId())) {
            fetchMeshInfo()
            enableMeshSystemLog()
        } else {
            findViewById<View>(R.id.group_log_checkbox).visibility = View.GONE
        }

        // Posted so the scroll runs after layout, and the screen opens at the top.
        emailInputLayout.post {
            scrollView.scrollTo(0, 0)
        }
    }

    private fun showSoftKeyboard() {
        // The view is made focusable first so that requestFocus can take effect before the
        // keyboard is requested.
        descEditText.isFocusable = true
        descEditText.isFocusableInTouchMode = true
        descEditText.requestFocus()
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(descEditText, 0)
    }

    private fun fetchMeshInfo() {
        val shownMeshId = UtilsManager.getInstance(this).getShownMeshId()
        if (TextUtils.isEmpty(shownMeshId)) {
            // Clearing the cache when no mesh is shown keeps attemptSend from sending info left
            // over from an earlier mesh.
            PrefsStore.INSTANCE.remove(PREF_KEY_MESH_INFO)
        } else {
            Server.getInstance().meshInfoGet(shownMeshId, object : DefaultAuthVolleyListener<RouterMeshInfoResponse>(this) {
                override fun onSuccess(response: RouterMeshInfoResponse) {
                    // A response without mesh info, or a failure, leaves any earlier cached value
                    // in place.
                    if (response.meshInfoResponse != null) {
                        PrefsStore.INSTANCE.put(PREF_KEY_MESH_INFO, GsonUtils.INSTANCE.gson().toJson(response.meshInfoResponse, MeshInfoResponse::class.java))
                        return
                    }
                }

                override fun onFailure(errorPrompt: ErrorPrompt) {}
            })
        }
    }

    /**
     * The log and mesh info are kept so that a retry resends the same data without requesting the
     * log again.
     */
    private fun showRetryDialog(systemLog: String?, meshInfo: MeshInfoResponse?) {
        val dialog = CenterPopupDialog(this, null, R.drawable.img_warning, null, getText(R.string.trans0615).toString(), getString(R.string.trans0616), null, true)
        dialog.setPositiveClickListener {
            dialog.dismiss()
            submitFeedback(systemLog, meshInfo)
        }
        dialog.show()
        dialog.setPositiveTextColor(null)
    }

    private fun attemptSend() {
        var meshInfoJson: String? = null
        // An invalid email only shows a toast; a valid one while isSubmitting is true does
        // nothing.
        if (NetworkUtils2.isValidEmail(emailInputLayout.text)) {
            if (!isSubmitting) {
                isSubmitting = true
                showLoadingPopup(contentLayout)
                // meshInfo stays null when nothing is cached, but a log is still requested.
                if (AccountManager.getInstance().accountSession.isLoggedIn && withInfoCheckBox.isSelected) {
                    meshInfoJson = PrefsStore.INSTANCE.getString(PREF_KEY_MESH_INFO)
                    var meshInfo: MeshInfoResponse? = null
                    if (meshInfoJson != null) {
                        meshInfo = GsonUtils.INSTANCE.gson().fromJson(meshInfoJson, MeshInfoResponse::class.java)
                    }
                    createLogAndSubmit(meshInfo)
                    return
                }
                submitFeedback(null, null)
                return
            }
            return
        }
        showToast(getString(R.string.trans0805))
    }

    private fun createLogAndSubmit(meshInfo: MeshInfoResponse?) {
        Server.getInstance().createNewLog(object : DefaultAuthVolleyListener<ResultEnableResponse>(this) {
            // Returning true marks the expired session as handled, and the feedback still goes out
            // without a log.
            override fun onInvalidSession(retry: Boolean): Boolean {
                submitFeedback(null, meshInfo)
                return true
            }

            override fun onSuccess(response: ResultEnableResponse) {
                if (response.result != null && response.result!!.enabled) {
                    requestSystemLog(meshInfo)
                } else {
                    // Passing "" instead of null sends the same empty log but makes submitFeedback
                    // skip showing the loading popup again.
                    submitFeedback("", meshInfo)
                }
            }

            override fun onFailure(errorPrompt: ErrorPrompt) {
                val errorCode = errorPrompt.errorCode
                submitFeedback(null, meshInfo)
            }
        })
    }

    private fun requestSystemLog(meshInfo: MeshInfoResponse?) {
            // Each outcome leads to submitFeedback: the log text on success, or no log on failure
            // or an invalid session.
            Server.getInstance().getSystemLog(object : DefaultAuthVolleyListener<String>(this) {
                override fun onInvalidSession(retry: Boolean): Boolean {
                    submitFeedback(null, meshInfo)
                    return true
                }

                override fun onSuccess(response: String) {
                    submitFeedback(response, meshInfo)
                }

                override fun onFailure(errorPrompt: ErrorPrompt) {
                    val errorCode = errorPrompt.errorCode
                    submitFeedback(null, meshInfo)
                }
            })
    }

    private fun enableMeshSystemLog() {
        // Nothing depends on the result: success and failure are ignored, and an invalid session
        // is reported as handled.
        Server.getInstance().meshSystemLogEnable(object : DefaultAuthVolleyListener<String>(this) {
            override fun onInvalidSession(retry: Boolean): Boolean {
                return true
            }

            override fun onSuccess(response: String) {
            }

            override fun onFailure(errorPrompt: ErrorPrompt) {
            }
        })
    }

    private fun submitFeedback(systemLog: String?, meshInfo: MeshInfoResponse?) {
        // A null log means this call may come from a retry or a failed log step, so the loading
        // popup is shown here; the server still receives "" for a null log.
        if (systemLog == null) {
            showLoadingPopup(contentLayout)
        }
        val email = emailInputLayout.text
        var type = ""
        // With no tag selected, or a tag whose value is null, the type is sent empty.
        if (typeLayout.singleResult is FeedbackTag) {
            type = (typeLayout.singleResult as FeedbackTag).tag ?: ""
        }
        // The trim drops leading and trailing characters up to and including the space, which also
        // covers control characters.
        val description = descEditText.text.toString().trim { it <= ' ' }
        Server.getInstance().addFeedback(email, type, description, meshInfo, systemLog ?: "", object : DefaultAuthVolleyListener<BooleanResponse>(this) {
            override fun onSuccess(response: BooleanResponse) {
                if (response.statusResponse != null) {
                    if (response.statusResponse!!.status!!) {
                        showToast(getString(R.string.trans0040))
                        // The screen closes after 1000 ms so the toast can be seen, and
                        // isSubmitting stays true so no second send starts in that window.
                        descEditText.postDelayed({
                            isSubmitting = true
                            finish()
                        }, 1000)
                    }
                }
            }

            override fun onInvalidSession(retry: Boolean): Boolean {
                return true
            }

            override fun onFailure(errorPrompt: ErrorPrompt) {
                // Clearing the flag lets the user press send again after any failure.
                isSubmitting = false
                // Network problems offer a retry instead of the default error handling
                if (errorPrompt == ErrorPrompt.E_CONNECT_TIME_OUT || errorPrompt == ErrorPrompt.E_NETWORK_DISCONNECTED) {
                    showRetryDialog(systemLog, meshInfo)
                } else {
                    super.onFailure(errorPrompt)
                }
            }

            // Dismisses the loading popup from attemptSend or submitFeedback when the listener
            // runs its cleanup.
            override fun cleanup() {
                super.cleanup()
                dismissPopup()
            }
        })
    }
}
