/*
 * Runs the three-page home screen: a NoScrollViewPager showing the wifi, tools and settings
 * fragments, a bottom bar of tab views, and a left drawer that holds a SelfCenterFragment. Tab
 * clicks go through selectTab, and swipes go through the page listener; both keep the tab
 * highlight matched to the current page. Local broadcasts about mesh status and work mode lock or
 * unlock swiping and switch the router fragment's modes. The wifiFragment reference exists only
 * after the pager instantiates page 0, so every use of it is null-checked. Launching from the
 * launcher schedules an update check, and the BaseActivity callbacks and request code 19 lead to
 * UpdateManager.installUpdate.
 */
package com.dalratra.dalratra.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.laki.wifi.R
import com.dalratra.dalratra.fragment.RouterHomeFragment
import com.dalratra.dalratra.fragment.SelfCenterFragment
import com.dalratra.dalratra.fragment.SettingFragment
import com.dalratra.dalratra.fragment.ToolsFragment
import com.dalratra.dalratra.prefs.FirmwareUpgradePrompter
import com.dalratra.dalratra.prefs.UpdateManager
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.util.UiUtils
import com.dalratra.dalratra.view.CircularRevealButton
import com.dalratra.dalratra.view.NoScrollViewPager
import com.dalratra.dalratra.view.CenterPopupDialog

class HomeActivity : BaseActivity(), View.OnClickListener {

    companion object

    /**
     * The three lateinit views are assigned in onCreate, so openDrawer, closeDrawer and
     * setBottomBarVisible throw if called before it.
     */
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var leftLayout: FrameLayout
    private lateinit var bottomBarLayout: View

    private var pager: NoScrollViewPager? = null
    /**
     * The order is fixed: index 0 is wifi, 1 is tools and 2 is settings. It must match the
     * positions in MainPagerAdapter.getItem, and its size sets both the page count and the offscreen
     * limit.
     */
    private val tabViews = arrayOfNulls<View>(3) // wifi、工具、设置

    /**
     * Set only by MainPagerAdapter.instantiateItem for position 0, and null until the pager has
     * built that page.
     */
    private var wifiFragment: RouterHomeFragment? = null
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so the two calls stay
     * paired.
     */
    private var meshStatusReceiver: MeshStatusReceiver? = null
    private var leftFragment: SelfCenterFragment? = null

    /**
     * Highlights only the tab at index and toggles the reveal button tagged "revealButton" inside
     * each tab. It then moves the pager, which fires onPageSelected when the page changes. It
     * needs all three tabViews assigned, because the !! would throw on a null slot.
     */
    private fun selectTab(index: Int) {
        for (i in tabViews.indices) {
            tabViews[i]!!.isSelected = (i == index)
            tabViews[i]!!.findViewWithTag<CircularRevealButton>("revealButton").setOnSelected(i == index)
        }
        pager?.currentItem = index
    }

    /**
     * setNotScroll uses the opposite sense, so enabled = true passes false and allows swiping.
     */
    private fun setPagerScrollEnabled(enabled: Boolean) {
        pager?.setNotScroll(!enabled)
    }

    /**
     * The settings action exists from API 26, and the only caller checks SDK_INT >= O first. The
     * request code 19 is matched in onActivityResult.
     */
    @SuppressLint("InlinedApi")
    private fun openUnknownSourceSettings() {
        val packageURI = Uri.parse("package:$packageName")
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
        startActivityForResult(intent, 19)
    }

    /**
     * true makes the status bar transparent, and false paints it with bg_setting_item.
     */
    fun setStatusBarTint(tint: Boolean) {
        window.statusBarColor = if (tint) Color.TRANSPARENT else ContextCompat.getColor(this, R.color.bg_setting_item)
    }

    fun openDrawer() {
        drawerLayout!!.openDrawer(leftLayout)
    }

    fun closeDrawer() {
        drawerLayout!!.closeDrawer(leftLayout)
    }

    /**
     * When the bar is shown, swiping is allowed unless the work mode is "bridge", compared without
     * case. For example, "Bridge" leads to setNotScroll(true). When the bar is hidden, swiping is
     * always locked.
     */
    fun setBottomBarVisible(isVisible: Boolean) {
        if (isVisible) {
            bottomBarLayout!!.visibility = View.VISIBLE
            val workMode = UtilsManager.getInstance(this).getWorkMode()
            setPagerScrollEnabled(!"bridge".equals(workMode, ignoreCase = true))
        } else {
            bottomBarLayout!!.visibility = View.GONE
            pager?.setNotScroll(true)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // While page 0 is showing and the router fragment reports a mesh, every touch is dropped
        // by returning false without dispatching, unless drawerLayout.isDrawerOpen(leftLayout) is true.
        if (pager?.currentItem == 0 && wifiFragment != null && wifiFragment!!.hasMesh()) {
            if (!drawerLayout!!.isDrawerOpen(leftLayout!!)) {
                return false
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Returns early while finishing, so no dialog is shown for an activity that is going away.
     */
    override fun onActivityCancelled() {
        if (isFinishing) {
            return
        }
        // Below O nothing is shown, because the unknown-sources settings page used by the dialog
        // needs API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val warnDialog = CenterPopupDialog(this@HomeActivity, null, R.drawable.img_download,
                    null, getString(R.string.trans0344), getString(R.string.trans0019), null, true)
            // The positive button dismisses the dialog and then opens the per-app install
            // permission page. The result comes back to onActivityResult as code 19.
            warnDialog.setPositiveClickListener(View.OnClickListener {
                warnDialog!!.dismiss()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    openUnknownSourceSettings()
                }
            })
            warnDialog.show()
            // Called after show(), once the dialog's button exists.
            warnDialog.setPositiveTextColor()
        }
    }

    override fun onActivityOk() {
        super.onActivityOk()
        val updateManager: UpdateManager = UpdateManager.getInstance(this)
        updateManager.installUpdate()
    }

    override fun onPermission201Granted() {
        super.onPermission201Granted()
        val updateManager = UpdateManager.getInstance(this)
        updateManager.retryDownload(this)
    }

    /**
     * The two request codes are handled independently, and both checks run for every result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for code 12 reach the router fragment only when RESULT_OK.
        if (resultCode == RESULT_OK && requestCode == 12) {
            wifiFragment?.onActivityResult(requestCode, resultCode, data)
        }
        // resultCode is ignored here because the settings page gives no useful result. Instead the
        // grant is checked again, and if the user left without allowing installs, nothing happens.
        if (requestCode == 19) {
            val canRequestInstall = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.canRequestPackageInstalls()
            if (canRequestInstall) {
                val updateManager = UpdateManager.getInstance(this)
                updateManager.installUpdate()
            }
        }
    }

    override fun onBackPressed() {
        // Sets RESULT_OK before the default back handling finishes the activity.
        setResult(RESULT_OK)
        super.onBackPressed()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.layout_wifi -> selectTab(0)
            R.id.layout_tools -> {
                val workMode = UtilsManager.getInstance(this).getWorkMode()
                // In bridge mode the tools tab is refused with a toast and the selection stays
                // where it was.
                if ("bridge".equals(workMode, ignoreCase = true)) {
                    val message = this.resources.getString(R.string.trans0583)
                    showToast(message)
                } else {
                    selectTab(1)
                }
            }
            R.id.layout_setting -> selectTab(2)
            else -> Log.w("APP_DEBUG", "HomeActivity: Unknown click event from id=" + v.id)
        }
    }

    /**
     * Tab views must be filled before the adapter is attached, because getCount and the offscreen
     * limit both read tabViews.size.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiUtils.INSTANCE.setTransparentStatusBar(this)
        setContentView(R.layout.activity_home)
        drawerLayout = findViewById(R.id.layout_drawer)
        drawerLayout!!.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(state: Int) {}

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                // Any opening at all (offset > 0) makes the status bar transparent, and a fully
                // closed drawer (offset 0) restores the color.
                setStatusBarTint(slideOffset > 0)
            }

            override fun onDrawerOpened(drawerView: View) {}
            override fun onDrawerClosed(drawerView: View) {}
        })

        leftLayout = findViewById(R.id.layout_left)
        bottomBarLayout = findViewById(R.id.layout_bottom_bar)

        val intent: Intent = getIntent()
        val extraOpenDrawer: Boolean = intent.getBooleanExtra("extraOpenDrawer", false)

        tabViews[0] = findViewById(R.id.layout_wifi)
        tabViews[1] = findViewById(R.id.layout_tools)
        tabViews[2] = findViewById(R.id.layout_setting)
        for (tab in tabViews) {
            tab?.setOnClickListener(this)
        }

        val adapter = MainPagerAdapter(supportFragmentManager)
        pager = findViewById<NoScrollViewPager>(R.id.pager_main)
        pager?.setAdapter(adapter)
        // A limit of 3 with 3 pages keeps every fragment alive, so wifiFragment keeps pointing at
        // the live page 0 while the user switches tabs.
        pager?.setOffscreenPageLimit(tabViews.size)
        pager?.setCurrentItem(0)
        // Swiping starts enabled whatever the work mode is. Later broadcasts or
        // setBottomBarVisible adjust it.
        pager?.setNotScroll(false)

        pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}

            // This mirrors selectTab for swipes and makes the status bar transparent only while
            // page 1 is showing.
            override fun onPageSelected(position: Int) {

                for (index in tabViews.indices) {

                    tabViews[index]!!.isSelected = (index == position)
                    tabViews[index]!!.findViewWithTag<CircularRevealButton>("revealButton").setOnSelected(position == index)
                    setStatusBarTint(position == 1)

                }
            }
        })

        val fragment = SelfCenterFragment()
        // commit() is asynchronous, so the drawer fragment is attached on a later frame, not right
        // away.
        supportFragmentManager.beginTransaction()
                .replace(R.id.layout_left, fragment)
                .commit()
        leftFragment = fragment

        // The drawer opens only when the launching intent asks for it through extraOpenDrawer.
        if (extraOpenDrawer) {
            openDrawer()
        }

        val startFromLauncher: Boolean = intent.getBooleanExtra("extraStartFromLauncher", false)
        if (startFromLauncher) {
            // The update check runs 1000 ms after onCreate, posted on the drawer view's queue.
            val THROTTLE: Long = 1_000L
            drawerLayout.postDelayed(
                    {
                        checkForAppUpdate(this)
                    },
                    THROTTLE
            )
        }

        // 注册广播接收器，监听mesh状态和工作模式的变化
        meshStatusReceiver = MeshStatusReceiver()
        // Registration uses LocalBroadcastManager, so only broadcasts sent inside this app with
        // either action reach the receiver.
        LocalBroadcastManager.getInstance(this).run {
            val intentFilter = IntentFilter().apply {
                addAction("com.dalratra.mesh_status_change")
                addAction("com.dalratra.work_mode_change")
            }
            meshStatusReceiver?.let {
                registerReceiver(it, intentFilter)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 销毁monitoring
        LocalBroadcastManager.getInstance(this).run {
            meshStatusReceiver?.let {
                unregisterReceiver(it)
            }
        }
    }


    /**
     * A "meshStatus" of "upgrading" locks swiping and jumps to page 0 in upgrade mode. Any other
     * value, null included, unlocks swiping and leaves upgrade mode. For "extraWorkMode", "bridge"
     * locks swiping and disables the device view, and any other value enables it and unlocks
     * swiping.
     */
    inner class MeshStatusReceiver: BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.let {
                // 处理mesh状态或工作模式的变化
                when(it.action){
                    "com.dalratra.mesh_status_change" -> {
                        val status: String? = it.getStringExtra("meshStatus")
                        if("upgrading".equals(status,true)){
                            wifiFragment?.enterUpgradeMode()
                            pager?.setNotScroll(true)
                            pager?.currentItem = 0
                        }else{
                            pager?.setNotScroll(false)
                            wifiFragment?.exitUpgradeMode()
                        }
                    }
                    "com.dalratra.work_mode_change" -> {
                        val workMode: String? = it.getStringExtra("extraWorkMode")

                        if("bridge".equals(workMode,true)){
                            pager?.setNotScroll(true)
                            wifiFragment?.let {
                                it.setDeviceEnabled(false)
                            }
                        }else{
                            wifiFragment?.let {
                                it.setDeviceEnabled(true)
                            }
                            pager?.setNotScroll(false)
                        }
                    }
                }
            }
        }
    }

    /**
     * The boolean argument is passed through to UpdateManager.checkForUpdate as given.
     */
    private fun checkForAppUpdate(activity: HomeActivity) {
        UpdateManager.getInstance(activity).apply {
            checkForUpdate(activity, true)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs each time the window regains focus, so a firmware prompt queued while a dialog or
        // another screen was in front is handled once the user is back here.
        if (hasFocus) {
            FirmwareUpgradePrompter.INSTANCE.handlePendingPrompt(this)
        }
    }

    inner class MainPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Positions beyond 2 return a plain Fragment, but getCount limits the pager to 0 through
         * 2.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> RouterHomeFragment()
                1 -> ToolsFragment()
                2 -> SettingFragment()
                else -> Fragment()
            }
        }

        /**
         * Tied to tabViews.size so the page count and the tab count cannot drift apart.
         */
        override fun getCount(): Int {
            return tabViews.size
        }

        /**
         * getItem builds a new instance on every call, so wifiFragment is taken from what super.instantiateItem
         * returns. That is the object the pager holds for position 0.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position)
            if (position == 0) {
                // Each time page 0 is instantiated, whether fresh or restored by the
                // FragmentManager, the reference is replaced.
                wifiFragment = fragment as RouterHomeFragment
            }
            return fragment
        }
    }
}
