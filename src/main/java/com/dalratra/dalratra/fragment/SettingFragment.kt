/*
 * Runs the router settings page: onCreateView makes this fragment the click listener for each
 * settings row, and onClick opens the matching screen, the region picker or the unbind dialog.
 * Each time the page resumes it greys out rows that bridge mode does not allow, shows or hides
 * rows by the gateway model's features, fills in the time zone from a cached JSON or from the
 * server, and asks the server for the mesh region. The region and time-zone requests are held in
 * fields so only one of each runs at a time; cleanup clears them, and pause or stop cancels them.
 * Unbinding goes from the dialog to unbindRouter to navigateToEntryScreen, which clears the router
 * session and opens the initial or home screen.
 */
package com.dalratra.dalratra.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.laki.wifi.R
import com.dalratra.dalratra.activity.AdminSettingsActivity
import com.dalratra.dalratra.activity.AdvancedSettingActivity
import com.dalratra.dalratra.activity.BaseActivity
import com.dalratra.dalratra.activity.BlackListActivity
import com.dalratra.dalratra.activity.FirmwareUpgradeActivity
import com.dalratra.dalratra.activity.GuestWifiActivity
import com.dalratra.dalratra.activity.HomeActivity
import com.dalratra.dalratra.activity.IPv6Activity
import com.dalratra.dalratra.activity.InitialActivity
import com.dalratra.dalratra.activity.LightControlActivity
import com.dalratra.dalratra.activity.NetworkSettingsActivity
import com.dalratra.dalratra.activity.RegionSelectActivity
import com.dalratra.dalratra.activity.TimeZoneActivity
import com.dalratra.dalratra.activity.WifiSettingsActivity
import com.dalratra.dalratra.activity.WpsActivity
import com.dalratra.dalratra.feature.ModelFeatures
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.model.TimeZoneModel
import com.dalratra.dalratra.model.response.Region
import com.dalratra.dalratra.model.response.ResultResponse
import com.dalratra.dalratra.model.response.TimezoneResponse
import com.dalratra.dalratra.net.BaseRequest
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.RegionManager
import com.dalratra.dalratra.prefs.RouterMetaFetcher
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.store.AccountManager
import com.dalratra.dalratra.util.NetworkUtils2
import com.dalratra.dalratra.view.CenterPopupDialog
import java.util.Scanner

class SettingFragment() : PageFragment(), android.view.View.OnClickListener {
    private var blackListText: TextView? = null
    private var blackListLayout: View? = null
    private var advancedSettingText: TextView? = null
    private var advancedSettingArrow: ImageView? = null
    private var advancedSettingLayout: View? = null
    private var blackListArrow: ImageView? = null
    private lateinit var wpsGroup: Group
    private lateinit var lightControlLayout: View
    private lateinit var regionLayout: View
    private lateinit var regionText: TextView
    /**
     * Built on the first click of a screen-opening row and kept afterwards; it maps a row's view
     * id to the screen that row opens.
     */
    private var activityMap: SparseArray<ActivityTarget>? = null
    private var guestWifiText: TextView? = null
    private var guestWifiLabel: ImageView? = null
    private var guestWifiLayout: View? = null
    private lateinit var timeZoneText: TextView
    private var timeZoneTitle: TextView? = null
    private var timeZoneLayout: View? = null
    private var ipv6Arrow: View? = null
    private var ipv6Text: View? = null
    private var ipv6Group: Group? = null
    /**
     * Non-null while a time-zone request is in flight; requestTimeZone checks it to avoid starting
     * a second one, and cleanup sets it back to null.
     */
    private var timeZoneRequest: BaseRequest<*>? = null
    /**
     * Same role as timeZoneRequest, but for the region request; onFragmentPause cancels it and
     * clears it.
     */
    private var regionRequest: BaseRequest<*>? = null
    /**
     * Region id from the last successful region response, or null until one arrives; onClick
     * passes it to the region picker, using -1 while it is null.
     */
    private var regionCode: Int? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.dalratra_fragment_setting, container, false)

        root.findViewById<View>(R.id.layout_wifi_settings).setOnClickListener(this)
        root.findViewById<View>(R.id.layout_admin_password).setOnClickListener(this)
        ipv6Group = root.findViewById(R.id.group_ipv6)
        if (ipv6Group != null) {
            // No view with R.id.layout_ipv6 is given a listener directly here, so onClick's
            // layout_ipv6 branch can be reached only through this group listener; the same holds
            // for the WPS group below.
            with(NetworkUtils2) { ipv6Group!!.setGroupClickListener(this@SettingFragment) }
        }
        ipv6Text = root.findViewById(R.id.text_ipv6)
        ipv6Arrow = root.findViewById(R.id.image_ipv6_enter)
        blackListLayout = root.findViewById(R.id.layout_black_list)
        blackListLayout!!.setOnClickListener(this)
        blackListText = root.findViewById(R.id.text_black_list)
        blackListArrow = root.findViewById(R.id.image_black_list_enter)

        root.findViewById<View>(R.id.layout_internet_setting).setOnClickListener(this)
        timeZoneLayout = root.findViewById(R.id.layout_timezone)
        timeZoneLayout!!.setOnClickListener(this)
        timeZoneTitle = root.findViewById(R.id.text_timezone_title)
        timeZoneText = root.findViewById(R.id.text_timezone)
        root.findViewById<View>(R.id.layout_unbind_router).setOnClickListener(this)
        root.findViewById<View>(R.id.layout_firmware_update).setOnClickListener(this)
        advancedSettingLayout = root.findViewById(R.id.layout_advanced_setting)
        advancedSettingLayout!!.setOnClickListener(this)
        advancedSettingArrow = root.findViewById(R.id.image_advanced_settings)
        advancedSettingText = root.findViewById(R.id.text_advanced_settings)
        guestWifiLayout = root.findViewById(R.id.layout_guest_wifi)
        guestWifiLayout!!.setOnClickListener(this)
        guestWifiText = root.findViewById(R.id.text_guest_wifi)
        guestWifiLabel = root.findViewById(R.id.label_guest_wifi)
        regionLayout = root.findViewById(R.id.layout_region)
        regionText = root.findViewById(R.id.text_region)
        regionLayout.setOnClickListener(this)
        lightControlLayout = root.findViewById(R.id.layout_light_control)
        lightControlLayout.setOnClickListener(this)
        wpsGroup = root.findViewById(R.id.group_wps)
        with(NetworkUtils2) { wpsGroup.setGroupClickListener(this@SettingFragment) }

        val billingLayout = root.findViewById<View>(R.id.layout_billing)
        billingLayout.setOnClickListener { openBillingPage() }
        // the billing entry is only shown in the partner build
        billingLayout.visibility =
            if ("orion" == "partnerisp") View.VISIBLE else View.GONE

        return root
    }

    /**
     * Reads the raw time-zone resource again on every access and parses it into a list; the lines
     * are joined without separators, which only works because the content is parsed as JSON.
     */
    private val timeZones: List<TimeZoneModel>
        private get() {
            val ins = activity!!.resources
                .openRawResource(R.raw.timezones)
            val scanner = Scanner(ins)
            val builder = StringBuilder()
            while (scanner.hasNextLine()) {
                builder.append(scanner.nextLine())
            }
            return GsonUtils.INSTANCE.gson().fromJson(
                builder.toString(),
                GsonUtils.INSTANCE.getTYPE_TIME_ZONE_LIST()
            )
        }

    /**
     * Returns at once while an earlier region request is still pending; cleanup clears the field,
     * so the next resume can ask again.
     */
    private fun requestRegion() {
        if (regionRequest != null) {
            return
        }

        val meshId = UtilsManager.getInstance(activity).getShownMeshId()
        if (activity == null) {
            return
        }
        regionRequest = Server.getInstance().meshRegionGet(activity!!,
            meshId,
            object :
                DefaultAuthVolleyListener<ResultResponse<Region>>(activity) {
                override fun onSuccess(response: ResultResponse<Region>) {
                    // A response with no region object leaves regionCode null, and the name lookup
                    // below then gets null instead of an id string.
                    regionCode = response.response?.id
                    regionText.text = RegionManager.INSTANCE
                        .getRegionName(activity, if (regionCode != null) regionCode.toString() else null)
                }

                override fun cleanup() {
                    super.cleanup()
                    regionRequest = null
                }
            })
    }

    private fun setVisibilityByFeature(model: String?, feature: String, view: View) {
        if (ModelFeatures.INSTANCE.isFeatureSupported(model, feature)) {
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.GONE
        }
    }

    /**
     * The cached JSON is written by requestTimeZone on success, so after one successful fetch
     * later resumes show the cached value without a network call.
     */
    private fun restoreTimeZone() {
        val utilsManager = UtilsManager.getInstance(activity)
        val json = utilsManager.getTimeZone()
        var model: TimeZoneModel? = null
        if (!TextUtils.isEmpty(json)) {
            model = GsonUtils.INSTANCE.gson().fromJson(json, TimeZoneModel::class.java)
        }
        if (model != null) {
            showTimeZone(model)
        } else {
            requestTimeZone()
        }
    }

    /**
     * When the model has no detail or country name, the first preset with the same offset and
     * position supplies both; if no preset matches, the text keeps whatever it showed before.
     */
    private fun showTimeZone(model: TimeZoneModel) {
        if (model.timeZoneDetail == null || model.countryName == null) {
            val iterator: Iterator<*> = timeZones.iterator()
            while (iterator.hasNext()) {
                val preset = iterator.next() as TimeZoneModel
                if (model.offset == preset.offset && model.position == preset.position) {
                    // The detail and country go on two lines, e.g. a matching preset shows its
                    // detail on the first line and its country name on the second.
                    timeZoneText.text = preset.timeZoneDetail + "\n" + preset.countryName
                    break
                }
            }
            return
        }
        timeZoneText.text = model.timeZoneDetail + "\n" + model.countryName
    }

    /**
     * Returns early if the fragment is detached, because the dialog needs a context and string
     * resources.
     */
    private fun showUnbindDialog() {
        if (activity == null) {
            return
        }

        var ssid: String? = null
        // The SSID is read only when the host is HomeActivity; otherwise ssid stays null when it
        // is formatted into the message.
        if (activity != null && activity is HomeActivity) {
            val utils = UtilsManager.getInstance(activity)
            ssid = utils.getMeshSsid()
        }

        val content: String = String.format(getString(R.string.trans0119), ssid)
        val context = context
        if (context != null) {
            CenterPopupDialog(
                context,
                null,
                R.drawable.img_trash,
                getString(R.string.trans0736),
                content,
                getString(R.string.trans0106),
                getString(R.string.trans0025),
                false
            ).apply {
                // Only the positive button starts the unbind; the other button just closes the
                // dialog without a server call.
                setPositiveClickListener { dialog: View? -> unbindRouter() }
                show()
            }
        }
    }

    /**
     * Shows a loading popup, asks the server to unbind the shown mesh, and on success shows a
     * toast and leaves for the entry screen.
     */
    private fun unbindRouter() {
        if (activity == null) {
            return
        }
        val meshId = UtilsManager.getInstance(activity).getShownMeshId()
        (activity as? BaseActivity)?.showLoadingPopup(timeZoneText)
        Server.getInstance()
            .meshGatewayUnbind(
                meshId, object : DefaultAuthVolleyListener<String>(activity) {
                    override fun onSuccess(response: String) {
                        if (activity != null) {
                            if (activity is BaseActivity) {
                                (activity as BaseActivity).showToast(getString(R.string.trans0040))
                            }
                            navigateToEntryScreen(activity)
                        }
                    }

                    // The popup is dismissed here rather than in onSuccess, so it also closes when
                    // the request does not succeed.
                    override fun cleanup() {
                        super.cleanup()
                        if (activity != null && activity is BaseActivity) {
                            (activity as? BaseActivity)?.dismissPopup()
                        }
                    }
                })
    }

    /**
     * Rows that only open another screen share one branch and look up their target in activityMap
     * by view id.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.layout_wifi_settings, R.id.layout_admin_password, R.id.layout_black_list, R.id.layout_internet_setting, R.id.layout_timezone, R.id.layout_advanced_setting, R.id.layout_firmware_update, R.id.layout_ipv6, R.id.layout_guest_wifi, R.id.layout_wps, R.id.layout_light_control -> {
                if (activityMap == null) {
                    activityMap = SparseArray()
                    activityMap!!.put(R.id.layout_wifi_settings, ActivityTarget(WifiSettingsActivity::class.java))
                    activityMap!!.put(R.id.layout_admin_password, ActivityTarget(AdminSettingsActivity::class.java))
                    activityMap!!.put(R.id.layout_black_list, ActivityTarget(BlackListActivity::class.java))
                    activityMap!!.put(R.id.layout_internet_setting, ActivityTarget(NetworkSettingsActivity::class.java))
                    activityMap!!.put(R.id.layout_timezone, ActivityTarget(TimeZoneActivity::class.java))
                    activityMap!!.put(R.id.layout_advanced_setting, ActivityTarget(AdvancedSettingActivity::class.java))
                    activityMap!!.put(R.id.layout_firmware_update, ActivityTarget(FirmwareUpgradeActivity::class.java))
                    activityMap!!.put(R.id.layout_ipv6, ActivityTarget(IPv6Activity::class.java))
                    activityMap!!.put(R.id.layout_guest_wifi, ActivityTarget(GuestWifiActivity::class.java))
                    activityMap!!.put(R.id.layout_light_control, ActivityTarget(LightControlActivity::class.java))
                    activityMap!!.put(R.id.layout_wps, ActivityTarget(WpsActivity::class.java))
                }
                // get returns null for an id that was never put in the map, and launchTarget
                // ignores a null target.
                launchTarget(activityMap!!.get(v.id))
            }
            R.id.layout_unbind_router -> showUnbindDialog()
            R.id.layout_region -> {
                val intent = Intent(activity, RegionSelectActivity::class.java)
                // The picker receives -1 when no region has loaded yet, for example when the
                // region request failed or is still running.
                intent.putExtra("region code", if (regionCode != null) regionCode!! else -1)
                startActivity(intent)
            }

            else -> {}
        }
    }

    private fun openBillingPage() {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("https://www.partnerisp.example/m6-link")
        }
        // If no app can handle the view intent, startActivity throws, and the exception is dropped
        // so the tap does nothing.
        try {
            startActivity(intent)
        } catch (e: Exception) {
        }
    }

    /**
     * Holds the screen class that a row opens; launchTarget builds the intent from it.
     */
    private class ActivityTarget(
        val activityClass: Class<*>
    )

    /**
     * Feature support is looked up by the gateway id stored in UtilsManager, which serves as the
     * model key.
     */
    private fun applyFeatureVisibility() {
        val model = UtilsManager.getInstance(activity).getGatewayId()
        // the IPv6 entry is hidden whatever the feature check returns
        ModelFeatures.INSTANCE.isFeatureSupported(model, "IPv6")
        ipv6Group?.visibility = View.GONE
        /**
         * The light control row and the WPS group are shown only when the model supports them.
         */
        setVisibilityByFeature(model, "light control", lightControlLayout)
        setVisibilityByFeature(model, "WPS", wpsGroup)
    }

    /**
     * The work mode is compared without regard to case; with no activity it defaults to router
     * mode, which enables every row.
     */
    private fun updateEnabledStates() {
        val workMode = (if (activity != null) UtilsManager.getInstance(activity).getWorkMode() else "router")!!
        // In bridge mode the black list, advanced settings, guest Wi-Fi and IPv6 rows are greyed
        // out and stop taking taps, while the time-zone row depends on a model feature.
        if ("bridge".equals(workMode, ignoreCase = true)) {
            blackListText!!.isEnabled = false
            blackListArrow!!.isEnabled = false
            // Turning isClickable off blocks taps even though the listener is still attached.
            blackListLayout?.isClickable = false

            val model = UtilsManager.getInstance(activity).getGatewayId()
            val enabled = ModelFeatures.INSTANCE.isFeatureSupported(model, "timezone under bridge mode")
            timeZoneText.isEnabled = enabled
            timeZoneTitle!!.isEnabled = enabled
            timeZoneLayout?.isClickable = enabled

            advancedSettingArrow!!.isEnabled = false
            advancedSettingText!!.isEnabled = false
            advancedSettingLayout?.isClickable = false

            guestWifiText!!.isEnabled = false
            guestWifiLabel!!.isEnabled = false
            guestWifiLayout?.isClickable = false
            ipv6Arrow?.isEnabled = false
            ipv6Text?.isEnabled = false
            if (ipv6Group != null) {
                with(NetworkUtils2) { ipv6Group!!.setGroupClickable(false) }
            }
        } else {
            // Every row is enabled again here because the same fragment instance can see the mode
            // change between resumes.
            blackListText!!.isEnabled = true
            blackListArrow!!.isEnabled = true
            blackListLayout?.isClickable = true

            timeZoneLayout?.isClickable = true
            timeZoneText.isEnabled = true
            timeZoneTitle!!.isEnabled = true
            advancedSettingArrow!!.isEnabled = true
            advancedSettingText!!.isEnabled = true
            advancedSettingLayout?.isClickable = true

            guestWifiText!!.isEnabled = true
            guestWifiLabel!!.isEnabled = true
            guestWifiLayout?.isClickable = true
            ipv6Arrow?.isEnabled = true
            ipv6Text?.isEnabled = true
            if (ipv6Group != null) {
                with(NetworkUtils2) { ipv6Group!!.setGroupClickable(true) }
            }
        }
    }

    /**
     * Asks the server for the mesh time zone; on success the model is cached as JSON and shown,
     * and on failure the view is left unchanged.
     */
    private fun requestTimeZone() {
        if (activity == null) {
            return
        }
        if (timeZoneRequest != null) {
            return
        }
        val meshId = UtilsManager.getInstance(activity).getShownMeshId()
        timeZoneRequest = Server.getInstance()
            .meshInfoTimezoneGet(
                meshId, object : DefaultAuthVolleyListener<TimezoneResponse>(activity) {
                    override fun onSuccess(response: TimezoneResponse) {
                        // A response without a time-zone model is neither cached nor shown, so the
                        // next resume with an empty cache asks the server again.
                        if (activity != null && response.timeZoneModel != null) {
                            val manager = UtilsManager.getInstance(activity)
                            manager.setTimeZone(GsonUtils.INSTANCE.gson().toJson(response.timeZoneModel))
                            showTimeZone(response.timeZoneModel)
                        }
                    }

                    override fun onFailure(errorPrompt: ErrorPrompt) {}
                    override fun cleanup() {
                        // Clearing the field lets the next restoreTimeZone call start a new
                        // request.
                        timeZoneRequest = null
                    }
                }) as BaseRequest<*>
    }

    /**
     * Does nothing when the fragment is detached or the target is null.
     */
    private fun launchTarget(target: ActivityTarget?) {
        if (activity != null && target != null) {
            val intent = Intent(activity, target.activityClass)
            startActivity(intent)
        }
    }

    /**
     * Only the region request is cancelled on pause; the time-zone request keeps running until
     * onStop.
     */
    override fun onFragmentPause() {
        super.onFragmentPause()
        regionRequest?.cancel()
        regionRequest = null
    }

    /**
     * Enabled states are set before feature visibility; after that the time zone is restored and
     * the region is requested, with the region row always made visible.
     */
    override fun onFragmentResume() {
        super.onFragmentResume()
        updateEnabledStates()
        applyFeatureVisibility()
        restoreTimeZone()
        regionLayout.visibility = View.VISIBLE
        requestRegion()
    }

    override fun onStop() {
        super.onStop()
        timeZoneRequest?.cancel()
        timeZoneRequest = null
    }

    /**
     * Clears the stored router session and mesh state before choosing where to go; the activity
     * argument must not be null.
     */
    fun navigateToEntryScreen(activity: Activity?) {
        AccountManager.getInstance().localStore.clearRouterSession(activity!!.applicationContext)
        val utils = UtilsManager.getInstance(activity)
        utils.resetMeshState()
        // Calls go through the cloud until another mesh's gateway is found on this LAN.
        RouterMetaFetcher.INSTANCE.snMatched = false
        // With no meshes left the user goes to InitialActivity; otherwise, when the host is
        // HomeActivity, it is restarted with new-task flags.
        if (utils.getMeshCount() < 1) {
            val intent = Intent(activity, InitialActivity::class.java)
            activity.startActivity(intent)
        } else if (activity is HomeActivity) {
            val intent = Intent(this.activity, HomeActivity::class.java)
            NetworkUtils2.setNewTaskFlags(intent)
            startActivity(intent)
        } else {
            // Any other host with meshes left stays open, because this branch returns before
            // finish is called.
            return
        }
        // Finishes the current activity after the new screen has been started, so back does not
        // return to the unbound router's settings.
        this.activity?.finish()
    }
}
