/*
 * Lets the user rename a mesh node and returns the new alias to the caller. onCreate reads the
 * device from the launching intent, pre-fills the name field and hands that text to the adapter.
 * Suggestion views built by the adapter route their clicks back through onClick to applyTagName.
 * Save runs trimAndSubmit, then submitName, which validates the name, builds a JSON body and sends
 * it through Server.meshNodeUpdate. The shared request field blocks a second submit until the
 * listener's cleanup clears it.
 */
package com.dalratra.dalratra.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.laki.wifi.R
import com.dalratra.dalratra.adapter.RenameDeviceAdapter
import com.dalratra.dalratra.listener.FocusHighlighter
import com.dalratra.dalratra.model.response.Router
import com.android.volley.Request
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.util.NetworkUtils2
import org.apache.commons.lang3.StringUtils
import org.json.JSONException
import org.json.JSONObject

class RenameDeviceActivity : TitleBarActivity(), View.OnClickListener {

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mNameEditText: EditText
    private var adapter: RenameDeviceAdapter? = null
    /**
     * Set from the intent in onCreate. If it stays null, submitName returns without doing
     * anything.
     */
    private var router: Router? = null
    /**
     * Non-null while an update request is in flight. The listener's cleanup sets it back to null.
     */
    private var request: Request<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set Content View
        setContentView(R.layout.dalratra_activity_rename_device)

        // Get View
        mRecyclerView = findViewById(R.id.recycle_rename_device)
        mNameEditText = findViewById(R.id.edit_text_name)
        val lineView = findViewById<View>(R.id.line)
        val imageClear = findViewById<View>(R.id.image_clear)
        val textSave = findViewById<View>(R.id.text_save)
        // Passed to the adapter so that clicks on its item views arrive in onClick.
        val clickListener = this

        // Set on Click Listener
        mNameEditText.onFocusChangeListener = FocusHighlighter(lineView)
        imageClear.setOnClickListener { clearName() }
        textSave.setOnClickListener { trimAndSubmit() }

        // Init Intent Data
        if (intent != null) {
            router = intent.getParcelableExtra("extraDevice")
            router?.let { device ->
                val rawDeviceType = NetworkUtils2.getDeviceType(device.sn)
                // A null device type is passed on as an empty string.
                val defaultSsid = NetworkUtils2.buildDefaultSsid(device.name, device.sn, rawDeviceType ?: "")
                mNameEditText.setText(defaultSsid)
                // The cursor is moved to the end of the pre-filled name only when that name has
                // visible characters.
                if (!defaultSsid.isNullOrBlank()) {
                    mNameEditText.setSelection(defaultSsid.length)
                }
            }
        }

        // Init Recycle View
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        mRecyclerView.layoutManager = linearLayoutManager
        // The adapter gets the name as it reads after pre-filling, or an empty string if there was
        // no device.
        adapter = RenameDeviceAdapter(this, clickListener, mNameEditText.text.toString())
        mRecyclerView.adapter = adapter
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Only these five view ids apply a name. Clicks from any other view are ignored.
            R.id.text_three_middle,
            R.id.text_three_left,
            R.id.text_three_right,
            R.id.text_two_left,
            R.id.text_two_right -> applyTagName(view)
        }
    }

    /**
     * Works only when the view's tag is a String. It copies the tag into the field, marks the view
     * as selected and tells the adapter the chosen name. The adapter must already exist, so this
     * relies on onCreate having run.
     */
    private fun applyTagName(view: View) {
        (view.tag as? String)?.let { name ->
            mNameEditText.setText(name)
            mNameEditText.setSelection(name.length)
            view.isSelected = true
            adapter!!.setDeviceName(name)
        }
    }

    private fun clearName() {
        mNameEditText.setText("")
        mNameEditText.text.clear()
    }

    private fun trimAndSubmit() {
        // Strips every character at or below a space from both ends. For example, "  Office\t"
        // becomes "Office".
        val trimmed = mNameEditText.text.toString().trim { it <= ' ' }
        submitName(trimmed)
    }

    /**
     * Returns silently when a request is already pending, when no device was passed in, or when
     * the device has no mac.
     */
    private fun submitName(name: String) {
        if (request != null) return
        val device = router ?: return
        if (device.mac == null) return

        // Validates the name against a limit of 20. Any non-empty error message is shown as a
        // toast and nothing is sent.
        val error = NetworkUtils2.getAliasError(this, name, 20)
        if (!StringUtils.isEmpty(error)) {
            showToast(error)
            return
        }

        val meshId = UtilsManager.getInstance(this).getShownMeshId()
        // The device's sn is sent as the node id.
        val nodeId = device.sn
        val bodyString = buildUpdateBody(meshId, nodeId, name)

        // The loading popup stays up until the listener's cleanup dismisses it.
        showLoadingPopup(mNameEditText)
        request = Server.getInstance().meshNodeUpdate(
            bodyString,
            object : DefaultAuthVolleyListener<String>(this) {
                // Returns the submitted name under "extraRouterAlias" with RESULT_OK, then closes
                // the screen.
                override fun onSuccess(response: String) {
                    showToast(getString(R.string.trans0040))
                    val intent = Intent()
                    intent.putExtra("extraRouterAlias", name)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }

                // Clearing request here is what allows another submit after this request ends.
                override fun cleanup() {
                    super.cleanup()
                    request = null
                    dismissPopup()
                }
            }
        )
    }

    /**
     * Builds {"mesh_id": ..., "node_id": ..., "data": {"name": ...}}. If a put throws, the
     * exception is printed and the object as filled so far is still returned.
     */
    private fun buildUpdateBody(meshId: String, nodeId: String, name: String): String {
        val obj = JSONObject()
        val data = JSONObject()
        try {
            data.put("name", name)
            obj.put("mesh_id", meshId)
            obj.put("node_id", nodeId)
            obj.put("data", data)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return obj.toString()
    }
}
