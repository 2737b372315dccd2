/*
 * Shows a modal popup telling the user the session is no longer valid. A touch outside and the
 * back key both leave it open. onCreate fills a shared centered popup layout with a title, a
 * warning image, a message and one button, and hides every other control. That button clears mesh
 * state and the account session, starts the login screen with new-task flags and finishes this
 * popup.
 */
package com.dalratra.dalratra.activity

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.laki.wifi.R
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.store.AccountManager
import com.dalratra.dalratra.util.NetworkUtils2

class SessionInvalidPopupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set Content View
        setContentView(R.layout.dialog_dalratra_center_base_popup)
        // Centered and full width, with height following the content.
        window.setGravity(Gravity.CENTER)

        // Make popup window match parent
        val attributes = window.attributes
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = attributes

        // The popup is not canceled when touch outside
        setFinishOnTouchOutside(false)

        // Get Views
        val textTitle = findViewById<TextView>(R.id.text_title)
        val imagePrompt = findViewById<ImageView>(R.id.image_prompt)
        val imageClose = findViewById<ImageView>(R.id.image_close)
        val textWarning = findViewById<TextView>(R.id.text_warning)
        val textMessage = findViewById<TextView>(R.id.text_message)
        val textPositive = findViewById<TextView>(R.id.text_positive)
        val textNegative = findViewById<TextView>(R.id.text_negative)

        // Set Title
        textTitle.text = getText(R.string.trans0220)
        textTitle.visibility = View.VISIBLE

        // Set Prompt Image
        imagePrompt.setImageDrawable(getDrawable(R.drawable.img_warning))

        // Set Close Button
        imageClose.visibility = View.GONE

        // Set Warning
        textWarning.visibility = View.GONE

        // Set Message
        textMessage.text = getText(R.string.trans0221)

        // Set Button
        textPositive.isAllCaps = false
        textPositive.setTextColor(ContextCompat.getColor(this, R.color.bg_button))
        textPositive.text = getText(R.string.trans0024)
        textNegative.visibility = View.GONE

        // Set Listener
        textPositive.setOnClickListener { logout() }
    }

    /**
     * An empty override means a back press does nothing, and the user must tap the button.
     */
    override fun onBackPressed() {
        // Not allow to back to previous page
    }

    private fun logout() {
        // Clear data
        val utilsManager = UtilsManager.getInstance(this)
        // Stored mesh state and the account session are both cleared before the login screen
        // starts.
        utilsManager.resetMeshState()
        val accountManager = AccountManager.getInstance()
        accountManager.clearSession()

        // Back to login page
        val intent = Intent(this, LoginRegisterActivity::class.java)
        // NetworkUtils2 applies its task flags before the login screen is launched.
        NetworkUtils2.setNewTaskFlags(intent)
        startActivity(intent)

        // Finish self
        finish()
    }
}
