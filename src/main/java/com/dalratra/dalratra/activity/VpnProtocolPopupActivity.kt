/*
 * Shows a picker for PPTP, L2TP and OpenVPN that is opened with the current protocol and the
 * gateway's original protocol as intent extras, and returns the choice through setResult. onCreate
 * binds the views and click listeners, hides the OpenVPN row when the gateway model lacks that
 * feature, then marks the current protocol. Each row click goes through selectProtocol. It either
 * returns RESULT_OK with extraVpnProtocol and finishes, or, for an OpenVPN pick the gateway did
 * not start with, shows a blocking dialog and keeps the activity open.
 */
package com.dalratra.dalratra.activity

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.laki.wifi.R
import com.dalratra.dalratra.config.ServerUrls
import com.dalratra.dalratra.feature.ModelFeatures
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.view.CenterPopupDialog

class VpnProtocolPopupActivity : BottomPopupActivity() {
    /**
     * Check marks for each row: the selection code makes one VISIBLE and the other two INVISIBLE,
     * which keeps their space in the layout.
     */
    private lateinit var pptpImageView: ImageView
    private lateinit var l2tpImageView: ImageView
    private lateinit var openVpnImageView: ImageView

    private lateinit var openVpnLayout: View
    /**
     * Protocol the gateway used before this picker opened, read from extraOrigVpnProtocol;
     * selectProtocol allows OpenVPN only when this equals openvpn, ignoring case.
     */
    private var originalProtocol: String? = null

    /**
     * Branches are tried in order: pptp and l2tp match on the argument, but the third branch tests
     * originalProtocol instead. For example, a call with openvpn while originalProtocol is l2tp
     * falls through to the dialog. The result Intent always carries a lowercase protocol name.
     */
    private fun selectProtocol(protocol: String) {
        val data = Intent()
        when {
            "pptp".equals(protocol, true) -> {
                pptpImageView.visibility = View.VISIBLE
                l2tpImageView.visibility = View.INVISIBLE
                openVpnImageView.visibility = View.INVISIBLE
                data.putExtra("extraVpnProtocol", "pptp")
            }

            "l2tp".equals(protocol, true) -> {
                l2tpImageView.visibility = View.VISIBLE
                pptpImageView.visibility = View.INVISIBLE
                openVpnImageView.visibility = View.INVISIBLE
                data.putExtra("extraVpnProtocol", "l2tp")
            }

            // OpenVPN can only be chosen here when the gateway already uses it
            "openvpn".equals(originalProtocol, true) -> {
                pptpImageView.visibility = View.INVISIBLE
                l2tpImageView.visibility = View.INVISIBLE
                openVpnImageView.visibility = View.VISIBLE
                data.putExtra("extraVpnProtocol", "openvpn")
            }

            else -> {
                showUnsupportedDialog(this)
                // Returning here skips setResult and finish, so the picker stays open and no
                // result is set.
                return
            }
        }
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun copyUrlToClipboard() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("url", ServerUrls.INSTANCE.getBaseUrl())
        clipboard.setPrimaryClip(clip)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vpn_protocol_popup)

        // Initialize all UI components
        pptpImageView = findViewById(R.id.image_pptp)
        l2tpImageView = findViewById(R.id.image_l2tp)
        openVpnImageView = findViewById(R.id.image_openvpn)
        openVpnLayout = findViewById(R.id.layout_openvpn)

        // Set click listeners
        findViewById<View>(R.id.layout_pptp).setOnClickListener { handlePptpClick(it) }
        findViewById<View>(R.id.layout_l2tp).setOnClickListener { handleL2tpClick(it) }
        findViewById<View>(R.id.layout_openvpn).setOnClickListener { handleOpenVpnClick(it) }

        // Update OpenVPN visibility based on model features
        updateOpenVpnVisibility()

        // Set initial selection state from extra
        val vpnMode = intent.getStringExtra("extraVpnProtocol")
        originalProtocol = intent.getStringExtra("extraOrigVpnProtocol")
        // A missing or unknown extraVpnProtocol matches no branch and leaves the check marks as
        // the layout defines them.
        when {
            "l2tp".equals(vpnMode, true) -> {
                l2tpImageView.visibility = View.VISIBLE
                pptpImageView.visibility = View.INVISIBLE
                openVpnImageView.visibility = View.INVISIBLE
            }

            "pptp".equals(vpnMode, true) -> {
                pptpImageView.visibility = View.VISIBLE
                l2tpImageView.visibility = View.INVISIBLE
                openVpnImageView.visibility = View.INVISIBLE
            }

            "openvpn".equals(vpnMode, true) -> {
                pptpImageView.visibility = View.INVISIBLE
                l2tpImageView.visibility = View.INVISIBLE
                openVpnImageView.visibility = View.VISIBLE
            }
        }
    }

    private fun handlePptpClick(view: View) {
        selectProtocol("pptp")
    }

    private fun handleL2tpClick(view: View) {
        selectProtocol("l2tp")
    }

    private fun handleOpenVpnClick(view: View) {
        selectProtocol("openvpn")
    }

    private fun updateOpenVpnVisibility() {
        val gatewayId = UtilsManager.getInstance(this).getGatewayId()
        val isSupported = ModelFeatures.INSTANCE.isFeatureSupported(
            gatewayId,
            "OpenVPN"
        )

        // GONE removes the row from the layout, so on unsupported gateways it cannot be clicked
        // and handleOpenVpnClick never runs.
        openVpnLayout.visibility = if (isSupported) View.VISIBLE else View.GONE
    }

    private fun showUnsupportedDialog(context: Context) {
        val dialog = CenterPopupDialog(
            this,
            null, R.drawable.img_computer,
            null,
            getString(R.string.trans0674),
            getString(R.string.trans0864),
            null, true
        )

        val onDialogClickListener = View.OnClickListener {
            copyUrlToClipboard()

            val okMsg = getString(R.string.trans0880)
            showToast(okMsg)
            dialog.dismiss()
        }

        // Back presses and outside touches cannot close the dialog, so the positive button is the
        // shown way to dismiss it; that button copies the URL and shows the trans0880 toast.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setPositiveClickListener(onDialogClickListener)

        dialog.show()

        dialog.setPositiveTextColor(null)
    }
}
