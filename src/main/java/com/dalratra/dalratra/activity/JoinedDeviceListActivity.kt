/*
 * Shows the online devices through JoinedDeviceListAdapter and returns the tapped device to the
 * caller as the activity result. The adapter is built from the name, MAC and IP extras, each
 * defaulting to "" when missing. Devices are loaded with "online" in three places: on resume, on
 * swipe refresh, and after the network error view is hidden. The adapter reports the outcome back
 * through onItemToggled.
 */
package com.dalratra.dalratra.activity

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.laki.wifi.R
import com.dalratra.dalratra.adapter.JoinedDeviceListAdapter
import com.dalratra.dalratra.listener.IndexToggleCallback
import com.dalratra.dalratra.model.response.DevicesResponse

class JoinedDeviceListActivity : TitleBarActivity(), IndexToggleCallback, AdapterView.OnItemClickListener,
    SwipeRefreshLayout.OnRefreshListener {
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var listView: ListView
    private var adapter: JoinedDeviceListAdapter? = null

    /**
     * Runs the same "online" load as onResume, but with the two boolean flags swapped.
     */
    override fun onRefresh() {
        adapter?.loadDevices("online",
            swipeRefreshLayout, this, false, true)
    }

    /**
     * Hiding the error view immediately triggers a fresh load with the same arguments that
     * onResume uses.
     */
    override fun hideNetworkErrorView() {
        super.hideNetworkErrorView()
        adapter?.loadDevices("online",
            swipeRefreshLayout, this, true, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dalratra_activity_joined_device_list)
        swipeRefreshLayout = findViewById(R.id.layout_swipe_refresh)
        listView = findViewById(R.id.list_devices)
        val intent = intent
        adapter = if (null != intent) {
            val displayName = intent.getStringExtra("extraDeviceName")
            val macAddress = intent.getStringExtra("extraMacAddress")
            val ipAddress = intent.getStringExtra("extraIpAddress")
            JoinedDeviceListAdapter(this, displayName ?: "", macAddress ?: "", ipAddress ?: "")
        } else {
            JoinedDeviceListAdapter(this, "", "", "")
        }
        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.bg_swipe_refresh_foreground))
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, R.color.bg_swipe_refresh_background))
        listView.adapter = adapter
        listView.onItemClickListener = this
    }

    /**
     * The device is read from the tag on the row's name TextView. A row without that view, or
     * whose tag is not a DevicesResponse, is ignored.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        if (position < 0) {
            return
        }
        if (adapter!!.count < 0) {
            return
        }
        val textViewName = view.findViewById<TextView>(R.id.text_device_name) ?: return
        if (textViewName.tag == null || textViewName.tag !is DevicesResponse) {
            return
        }
        val device = textViewName.tag as DevicesResponse
        val intent = intent
        // The device is put into this activity's own launching intent, which is then returned with
        // RESULT_OK before finishing.
        intent.putExtra("extraDevice", device)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onResume() {
        super.onResume()
        adapter?.loadDevices("online",
            swipeRefreshLayout,
            this,
            true,
            false)
    }

    /**
     * Index 0 is treated as a completed load: an empty adapter shows the no-content view, and
     * otherwise it is hidden. Any other index, including null, shows the network error view.
     */
    override fun onItemToggled(index: Int?, checked: Boolean) {
        if (index != null && index == 0) {
            if (adapter?.isEmpty == true) toggleNoContent(true) else toggleNoContent(false)
        } else {
            toggleNetworkError(true)
        }
    }

}
