/*
 * Shows one category of router-connected devices, picked by the extraDeviceType argument, in a
 * pull-to-refresh list backed by DevicesListAdapter. Loads go through fetchRouterDevices, which
 * passes this fragment to the adapter as its IndexToggleCallback. onItemToggled then switches the
 * screen between the list, a no-content view and a reload prompt. Each onFragmentResume shows any
 * cached list from AccountStorage before fetching, and onFragmentPause cancels the adapter's
 * request. The views and the adapter exist only after onCreateView, and a local mesh-change
 * receiver is registered from onResume until onPause.
 */
package com.dalratra.dalratra.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
import com.laki.wifi.R
import com.dalratra.dalratra.activity.ClearOfflineDevicesActivity
import com.dalratra.dalratra.activity.DeviceDetailActivity
import com.dalratra.dalratra.activity.DeviceInfoActivity
import com.dalratra.dalratra.activity.DeviceListActivity
import com.dalratra.dalratra.adapter.DevicesListAdapter
import com.dalratra.dalratra.listener.IndexToggleCallback
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.response.DevicesResponse
import com.dalratra.dalratra.model.response.RouterDeviceListResponse
import com.dalratra.dalratra.prefs.AccountStorage
import org.apache.commons.lang3.StringUtils
import java.lang.ref.WeakReference

class DeviceListFragment : PageFragment(), OnItemClickListener, IndexToggleCallback,
  OnRefreshListener {
  private lateinit var swipeRefreshLayout: SwipeRefreshLayout
  private lateinit var listView: ListView
  private var adapter: DevicesListAdapter? = null
  lateinit var reloadLayout: ViewGroup
  private lateinit var noContentLayout: ViewGroup
  private lateinit var firmwareTooOldLayout: ViewGroup
  private lateinit var reloadText: TextView
  /**
   * Set before loads that should show the refresh spinner and cleared by onItemToggled; when there
   * is no cache, onFragmentResume passes it as setRefresh.
   */
  private var isLoadPending = false
  /**
   * A new instance is created in each onResume and unregistered in onPause.
   */
  private var meshReceiver: MeshChangedReceiver? = null
  /**
   * Read from the arguments in onCreateView. "offline" and "guest" select their own cache keys,
   * and only "offline" enables the clear button, the hint and DeviceInfoActivity.
   */
  private var deviceType: String? = null
  private var hintView: View? = null
  private var routerCurVer: String? = null

  /**
   * Runs when the reload text is tapped. It hides the prompt and forces a load that shows both the
   * refresh and the loading indicators.
   */
  private fun refreshDevices() {
    reloadLayout.visibility = View.GONE
    isLoadPending = true
    fetchRouterDevices(swipeRefreshLayout, setRefresh = true, showLoading = true)
  }

  private fun setNoContentVisible(vis: Boolean) {
    noContentLayout.visibility = if (vis) View.VISIBLE else View.GONE
    val textNoContent = noContentLayout.findViewById<TextView>(R.id.text_no_content)
    // getString needs an attached fragment, so the text is set only when isAdded, while the
    // visibility change always applies.
    if (isAdded) {
      textNoContent.text = getString(R.string.trans0278)
    }
  }

  private fun setReloadVisible(vis: Boolean) {
    if (vis) {
      reloadLayout.visibility = View.VISIBLE
      // reloadText is assigned only here, each time the prompt is shown, and its click listener is
      // set again.
      reloadText = reloadLayout.findViewById(R.id.text_reload)
      reloadText.setOnClickListener { refreshDevices() }
    } else {
      reloadLayout.visibility = View.GONE
    }
  }

  private fun startClearOfflineActivity() {
    // Does nothing outside the offline list or while detached.
    if (activity != null && "offline" == deviceType) {
      startActivityForResult(
          Intent(activity, ClearOfflineDevicesActivity::class.java),
          27
      )
    }
  }

  /**
   * Empties the adapter and marks a load as pending, but starts no fetch itself.
   */
  private fun requestDeviceList() {
    isLoadPending = true
    adapter!!.clearDevices()
  }

  private fun fetchRouterDevices(
    layout: SwipeRefreshLayout?,
    setRefresh: Boolean,
    showLoading: Boolean
  ) {
    val type = deviceType
    // Does nothing before onCreateView creates the adapter, or when deviceType is null or empty.
    if (adapter != null && !TextUtils.isEmpty(type)) {
      adapter!!.loadDevices(type!!, layout, this, setRefresh, showLoading)
    }
  }

  fun clearOfflineDevices() {
    startClearOfflineActivity()
  }

  override fun onRefresh() {
    // A pull gesture already shows the spinner, so setRefresh is false here.
    fetchRouterDevices(swipeRefreshLayout, setRefresh = false, showLoading = true)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (Activity.RESULT_OK == resultCode) {
      // Only code 29, the one onItemClick uses, is acted on here; a returned MAC removes that
      // device's row.
      if (requestCode == 29) {
        if (data != null) {
          val mac = data.getStringExtra("extraMacAddress")
          if (mac != null) {
            val deleted = adapter!!.removeDeviceByMac(mac)
            if (deleted) {
              // Runs the success-path layout again, so removing the only device leaves count 0 and
              // shows the no-content view.
              onItemToggled(0, true)
            }
          }
        }
      }
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val v = inflater.inflate(R.layout.dalratra_fragment_device_list, container, false)
    swipeRefreshLayout = v.findViewById(R.id.layout_swipe_refresh)
    listView = v.findViewById(R.id.list_devices)
    reloadLayout = v.findViewById(R.id.layout_reload)
    noContentLayout = v.findViewById(R.id.layout_no_content)
    firmwareTooOldLayout = v.findViewById(R.id.layout_firmware_too_old)
    val arguments = arguments
    // The arguments come from newInstance; without them deviceType stays null and
    // fetchRouterDevices never loads.
    if (arguments != null) {
      deviceType = arguments.getString("extraDeviceType")
      routerCurVer = arguments.getString("extraRouterCurVer")
    }
    hintView = v.findViewById(R.id.layout_hint)
    hintView!!.visibility = View.GONE
    swipeRefreshLayout.setOnRefreshListener(this)
    val c = context
    if (c != null) {
      swipeRefreshLayout.setColorSchemeColors(
          ContextCompat.getColor(
              c,
              R.color.bg_swipe_refresh_foreground
          )
      )
      swipeRefreshLayout.setProgressBackgroundColorSchemeColor(
          ContextCompat.getColor(
              c,
              R.color.bg_swipe_refresh_background
          )
      )
    }
    val inflater1 = LayoutInflater.from(
        activity
    )
    // The divider footer is added before the adapter is set. Its row has no device tag, which
    // onItemClick's id check skips.
    listView.addFooterView(inflater1.inflate(R.layout.cell_divider_half, listView, false))
    listView.onItemClickListener = this
    // A missing deviceType reaches the adapter as an empty string.
    adapter = DevicesListAdapter(requireActivity(), deviceType ?: "")
    listView.adapter = adapter
    // Ensures that the first onFragmentResume without a cache passes setRefresh true.
    isLoadPending = true
    return v
  }

  override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
    // Footer rows report a negative id, so taps on them are ignored.
    if (id < 0) {
      return
    }
    val deviceNameText = view.findViewById<View>(R.id.text_device_name)
    // Expects the adapter to have tagged the name view with the row's DevicesResponse; any other
    // tag makes this cast throw.
    val response = deviceNameText.tag as DevicesResponse
    // Offline devices open DeviceInfoActivity under extraDevice, and other devices open
    // DeviceDetailActivity under extraDeviceResponse; both then get the type, MAC and IP.
    val intent = if ("offline" == deviceType) {
      Intent(activity, DeviceInfoActivity::class.java).putExtra("extraDevice", response)
    } else {
      val intent1 = Intent(
          activity, DeviceDetailActivity::class.java
      ).putExtra(
          "extraDeviceResponse", response
      )
      intent1
    }
    intent.putExtra("extraDeviceType", deviceType)
    intent.putExtra("extraMacAddress", response.mac)
    intent.putExtra("extraIpAddress", response.ip)
    // Request code 29 lets onActivityResult remove the device when the detail screen returns its
    // MAC with RESULT_OK.
    startActivityForResult(intent, 29)
  }

  override fun onPause() {
    super.onPause()
    LocalBroadcastManager.getInstance(requireActivity())
        .unregisterReceiver(meshReceiver!!)
  }

  override fun onResume() {
    super.onResume()
    // The receiver keeps only a weak reference to this fragment.
    meshReceiver = MeshChangedReceiver(this)
    LocalBroadcastManager.getInstance(requireActivity())
        .registerReceiver(meshReceiver!!, IntentFilter("com.merkcu.mesh.changed"))
  }

  override fun onFragmentPause() {
    super.onFragmentPause()
    if (adapter != null) {
      adapter!!.cancelRequest()
    }
  }

  override fun onFragmentResume() {
    super.onFragmentResume()
    val key: String
    // Each list type has its own cache key: "guest" reads keyGuestDeviceList, and null or any
    // unknown type falls back to keyPrimaryDeviceList.
    key = when (deviceType) {
      "offline" -> {
        "keyOffflineDeviceList"
      }
      "guest" -> {
        "keyGuestDeviceList"
      }
      else -> {
        "keyPrimaryDeviceList"
      }
    }
    val activity = activity
    if (activity != null) {
      // Show the cached list first, then refresh it from the router
      val devicesJson = AccountStorage.getInstance(activity).getString(key)
      if (!StringUtils.isEmpty(devicesJson)) {
        val response = GsonUtils.INSTANCE.gson().fromJson(
            devicesJson,
            RouterDeviceListResponse::class.java
        )
        val devicesResponses = response?.getDevicesResponses()
        if (devicesResponses != null && devicesResponses.isNotEmpty()) {
          // With cached rows already on screen, the follow-up fetch shows neither the refresh
          // spinner nor the loading indicator.
          adapter!!.setDevicesList(devicesResponses)
          isLoadPending = false
          fetchRouterDevices(swipeRefreshLayout, false, false)
        } else {
          // A cache that parses to no devices is treated like a first load and shows both
          // indicators.
          isLoadPending = true
          fetchRouterDevices(swipeRefreshLayout, true, true)
        }
      } else {
        // Without a cache, the spinner shows only if a load is still pending, as it is after
        // onCreateView or a mesh change.
        fetchRouterDevices(swipeRefreshLayout, isLoadPending, true)
      }
    }
    if (activity is DeviceListActivity) {
      activity.setRightButtonVisible("offline" == deviceType && adapter!!.count > 0)
    }
    // The hint needs more than 60 offline devices: 61 shows it and 60 hides it.
    if ("offline" == deviceType && adapter!!.count > 60) {
      hintView!!.visibility = View.VISIBLE
    } else {
      hintView!!.visibility = View.GONE
    }
  }

  /**
   * This fragment is the callback passed to loadDevices, and onActivityResult also calls it. state
   * false only clears the pending flag; position 0 with true lays out a loaded list, and any other
   * position with true shows the reload prompt.
   */
  override fun onItemToggled(position: Int?, state: Boolean) {
    isLoadPending = false
    if (!state) {
      return
    }
    val activity = activity
    if (position != null && position == 0) {
      setReloadVisible(false)
      listView.visibility = View.VISIBLE
      val adapter = adapter
      // A missing or empty adapter shows the no-content view and hides the clear button.
      if (adapter == null || adapter.count == 0) {
        setNoContentVisible(true)
        if (activity is DeviceListActivity) {
          activity.setRightButtonVisible(false)
        }
      } else {
        setNoContentVisible(false)
        if ("offline" == deviceType && adapter.count > 60) {
          hintView!!.visibility = View.VISIBLE
        } else {
          hintView!!.visibility = View.GONE
        }
        if (activity is DeviceListActivity) {
          activity.setRightButtonVisible("offline" == deviceType)
        }
      }
    } else {
      setReloadVisible(true)
      setNoContentVisible(false)
      // INVISIBLE rather than GONE keeps the list's space in the layout while the prompt shows.
      listView.visibility = View.INVISIBLE
      hintView!!.visibility = View.GONE
      if (activity is DeviceListActivity) {
        activity.setRightButtonVisible(false)
      }
    }
  }

  fun getDeviceCount(): Int {
    // Returns 0 until onCreateView has created the adapter.
    return if (adapter == null) {
      0
    } else {
      adapter!!.count
    }
  }

  /**
   * Holds the fragment weakly, and a mesh-change broadcast empties its list through
   * requestDeviceList if the fragment is still reachable.
   */
  class MeshChangedReceiver(fragment: DeviceListFragment) :
    BroadcastReceiver() {
    private val fragmentRef = WeakReference(fragment)
    override fun onReceive(context: Context, intent: Intent) {
      val action = intent.action!!
      // Compares the action case-insensitively, in addition to the IntentFilter used in onResume.
      if ("com.merkcu.mesh.changed".equals(action, ignoreCase = true)) {
        val fragment = fragmentRef.get()
        fragment?.requestDeviceList()
      }
    }

  }

  companion object {
    /**
     * Stores both values as arguments, which onCreateView reads back into deviceType and
     * routerCurVer.
     */
    fun newInstance(deviceTypePrimary: String, curVersion: String): DeviceListFragment {
      val fragment = DeviceListFragment()
      val arguments = Bundle()
      arguments.putString("extraDeviceType", deviceTypePrimary)
      arguments.putString("extraRouterCurVer", curVersion)
      fragment.arguments = arguments
      return fragment
    }
  }
}
