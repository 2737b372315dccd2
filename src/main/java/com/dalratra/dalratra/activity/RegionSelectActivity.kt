/*
 * Lists the regions a mesh network supports, marks the current one, and lets the user switch the
 * mesh to another region. The current region code comes from the launching intent. When the intent
 * carries none, the code is first fetched from the server, and the supported list is loaded once
 * that request ends. The loaded regions fill a list shared with the adapter and give the side bar
 * its letters. Tapping a different region asks for confirmation, sends the update and opens the
 * reboot countdown screen. Both fetch requests are held in fields, so repeat calls are ignored
 * while one runs, and onDestroy cancels both.
 */
package com.dalratra.dalratra.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.laki.wifi.R
import com.dalratra.dalratra.adapter.RegionListAdapter
import com.dalratra.dalratra.model.response.BoolStatusResponse
import com.dalratra.dalratra.model.response.Region
import com.dalratra.dalratra.model.response.ResultResponse
import com.dalratra.dalratra.net.BaseRequest
import com.dalratra.dalratra.net.DefaultAuthVolleyListener
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.prefs.RegionManager
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.view.CenterPopupDialog
import com.dalratra.dalratra.view.SideBar

class RegionSelectActivity : TitleBarActivity(), SideBar.OnTouchingLetterChangedListener,
    AdapterView.OnItemClickListener {
    private lateinit var listView: ListView
    private lateinit var sideBar: SideBar
    private lateinit var regionListAdapter: RegionListAdapter

    /**
     * -1 means the launching intent gave no region code. After fetchCurrentRegion it can become
     * null if the server returns no region.
     */
    private var selectedRegionCode: Int? = null

    private var regionRequest: BaseRequest<*>? = null
    private var supportedRegionsRequest: BaseRequest<*>? = null

    /**
     * regions is the same list instance the adapter is built with in onCreate, so it is refilled
     * in place rather than replaced.
     */
    private var regionNames: ArrayList<String> = ArrayList()
    private val regions: MutableList<Region> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_region_select)

        setTitleText(getString(R.string.trans0639))

        listView = findViewById(R.id.list_countries)
        listView.onItemClickListener = this
        val dialogText: TextView = findViewById(R.id.text_show_character)
        val layoutSlideBar: View = findViewById(R.id.layout_show_character)
        sideBar = findViewById(R.id.sidebar)
        sideBar.setOnTouchingLetterChangedListener(this)
        sideBar.setPopupViews(layoutSlideBar, dialogText)

        selectedRegionCode = intent.getIntExtra("region code", -1)

        regionListAdapter = RegionListAdapter(this, regions)
        listView.adapter = regionListAdapter

        fetchRegions()
    }

    override fun onDestroy() {
        super.onDestroy()

        if (regionRequest != null) {
            regionRequest!!.cancel()
            regionRequest = null
        }

        if (supportedRegionsRequest != null) {
            supportedRegionsRequest!!.cancel()
            supportedRegionsRequest = null
        }
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        // Rows with a negative id are ignored, and tapping the region already in use opens no
        // dialog.
        if (id < 0) return

        val region = regions[position]

        if (selectedRegionCode != region.id) confirmRegionChange(region)
    }

    private fun refreshRegionList(response: List<Region>) {
        regionNames.clear()
        regions.clear()

        regionListAdapter.setChosenPosition(selectedRegionCode ?: -1)

        // Both lists were just cleared and are handed to RegionManager together with the server
        // response. The side bar letters are then taken from regionNames.
        RegionManager.INSTANCE.fillRegionList(this, regionNames, regions, response)

        sideBar.setCharacters(regionNames)
        regionListAdapter.notifyDataSetChanged()

        // Bring forward chosen position
        for (i in regions.indices) {
            if (selectedRegionCode == regions[i].id) {
                val finalI = i
                // Posting waits until the list has laid out its rows, since scrollToRegion depends
                // on childCount.
                listView.post(Runnable { this.scrollToRegion(finalI) })
                break
            }
        }
    }

    /**
     * Hiding the network error view reruns the whole load, including the current-region lookup
     * when no code is known.
     */
    public override fun hideNetworkErrorView() {
        super.hideNetworkErrorView()
        fetchRegions()
    }

    private fun scrollToRegion(index: Int) {
        // Puts the chosen row near the middle of the screen. With 10 visible children the offset
        // is 5, so index 3 selects row 0 and index 12 selects row 7.
        val visible = (listView.childCount / 2)
        listView.setSelection(if (index < visible) 0 else (index - visible))
    }

    private fun fetchRegions() {
        // A code from the intent, or a null code, goes straight to the supported list. Only -1
        // runs a lookup of the current region first. For example, an intent with region code 5
        // skips fetchCurrentRegion, while a missing extra, read as -1, runs it.
        if (selectedRegionCode == null || selectedRegionCode != -1) {
            fetchSupportedRegions()
            return
        }

        fetchCurrentRegion()
    }

    private fun fetchCurrentRegion() {
        // Returns while a lookup is in flight, so a retry cannot start a second one.
        if (regionRequest != null) return

        showLoadingPopup(listView)

        val meshId = UtilsManager.getInstance(this).getShownMeshId()

        regionRequest =
            Server.getInstance().meshRegionGet(
                this,
                meshId,
                object :
                    DefaultAuthVolleyListener<ResultResponse<Region>>(this) {
                    public override fun onSuccess(response: ResultResponse<Region>) {
                        val region = response.getResponse()
                        selectedRegionCode = region?.id
                    }

                    // fetchSupportedRegions is started from cleanup, so the list loads whether or
                    // not the lookup succeeded. The loading popup stays up until that second
                    // request ends and dismisses it.
                    public override fun cleanup() {
                        super.cleanup()
                        regionRequest = null
                        fetchSupportedRegions()
                    }
                })
    }

    private fun fetchSupportedRegions() {
        if (supportedRegionsRequest != null) return

        showLoadingPopup(listView)

        val meshId = UtilsManager.getInstance(this).getShownMeshId()

        supportedRegionsRequest =
            Server.getInstance().meshRegionSupportedGet(
                this,
                meshId,
                object :
                    DefaultAuthVolleyListener<ResultResponse<List<Region>>>(this) {
                    public override fun onSuccess(response: ResultResponse<List<Region>>) {
                        val list = response.getResponse()
                        // A null or empty list leaves the previous rows in place, but the network
                        // error view is still hidden.
                        if (list != null && !list.isEmpty()) refreshRegionList(
                            list
                        )
                        toggleNetworkError(false)
                    }

                    public override fun cleanup() {
                        super.cleanup()
                        dismissPopup()
                        supportedRegionsRequest = null
                    }

                    // Failures get the default error handling and then show the network error
                    // view. Hiding that view calls fetchRegions again.
                    public override fun onFailure(errorPrompt: ErrorPrompt) {
                        super.onFailure(errorPrompt)
                        toggleNetworkError(true)
                    }
                })
    }

    private fun confirmRegionChange(region: Region) {
        val dialog = CenterPopupDialog(
            this,
            null,
            R.drawable.img_warning,
            null,
            getString(R.string.trans0229),
            getString(R.string.trans0024),
            getString(R.string.trans0025)
        )

        // The region changes only through the positive button. Dismissing the dialog any other way
        // keeps the current region.
        dialog.setPositiveClickListener(View.OnClickListener { view: View? ->
            dialog.dismiss()
            updateRegion(region)
        })
        dialog.show()
    }

    private fun updateRegion(region: Region) {
        val meshId = UtilsManager.getInstance(this).getShownMeshId()

        showLoadingPopup(listView)
        // On success, the gateway id is passed as the extraRouterSn extra to the reboot countdown
        // screen, and this screen finishes. The loading popup is dismissed in cleanup.
        Server.getInstance().meshRegionUpdate(
            this,
            meshId,
            region.id,
            object :
                DefaultAuthVolleyListener<ResultResponse<BoolStatusResponse?>?>(this) {
                public override fun onSuccess(response: ResultResponse<BoolStatusResponse?>?) {
                    val intent: Intent =
                        Intent(this@RegionSelectActivity, RebootCountDownPopupActivity::class.java)
                    intent.putExtra(
                        "extraRouterSn",
                        UtilsManager.getInstance(this@RegionSelectActivity).getGatewayId()
                    )
                    startActivity(intent)
                    finish()
                }

                public override fun cleanup() {
                    super.cleanup()
                    dismissPopup()
                }
            })
    }

    override fun onLetterSelected(letter: String) {
        // Only the first character of the touched letter is looked up. -1 means no section matches
        // it, and a failing setSelection is only logged.
        val position = regionListAdapter.getPositionForSection(letter.substring(0, 1))
        if (position != -1) {
            try {
                listView.setSelection(position)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object
}
