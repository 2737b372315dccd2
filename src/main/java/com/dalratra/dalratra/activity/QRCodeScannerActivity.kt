/*
 * Scans QR codes with the camera. A code whose first line starts with "dalratra" and that has a
 * second line opens ScannerCodeElectrifiedWaitActivity, with the full text as qrCode and the
 * second line as extraRouterSn. Any other code shows one reused invalid-code dialog. The
 * resultHandled flag lets only one result through at a time: it is set when a result arrives, and
 * cleared on resume, on the dialog's negative button and when the dialog is dismissed. The camera
 * stops in onPause and resumes in onResume.
 */
package com.dalratra.dalratra.activity

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PointF
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import com.laki.wifi.R
import com.dalratra.dalratra.util.NetworkUtils2
import com.qingmei2.library.view.QRCodeScannerView
import com.qingmei2.library.view.QRCoverView

class QRCodeScannerActivity : TitleBarActivity() {
    private lateinit var scannerView: QRCodeScannerView
    private lateinit var coverView: QRCoverView
    /**
     * True while a scan result is being acted on; further decoded frames are ignored until it is
     * reset.
     */
    private var resultHandled = false
    /**
     * Created on first use and reused afterwards, so repeated invalid scans update one dialog
     * instead of making new ones.
     */
    private var dialog: AlertDialog? = null

    companion object {
        private fun handleScanResult(qrCodeScannerActivity: QRCodeScannerActivity, text: String, points: Array<PointF>) {
            Log.d("DALRATRA_DEBUG", "result ： $text")
            // The flag stays true after a valid code launches the next activity, so no second
            // launch happens until onResume resets it.
            if (!qrCodeScannerActivity.resultHandled) {
                qrCodeScannerActivity.resultHandled = true
                // Splits into lines and drops trailing empty ones. For example, "dalratraX\nABC\n"
                // becomes ["dalratraX", "ABC"], and "ABC" is passed as extraRouterSn. Fewer than two
                // lines, or a first line not starting with "dalratra", shows the invalid dialog.
                val split = text.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (split.size >= 2 && split[0].startsWith("dalratra")) {
                    val intent = Intent(qrCodeScannerActivity, ScannerCodeElectrifiedWaitActivity::class.java)
                    intent.putExtra("qrCode", text)
                    intent.putExtra("extraRouterSn", split[1])
                    qrCodeScannerActivity.startActivity(intent)
                } else {
                    qrCodeScannerActivity.showInvalidDialog()
                }
            }
        }

        /**
         * Returns false and requests CAMERA with code 202 only on API 23 or higher when the
         * permission is not granted. The check uses ContextCompat for target SDK 23 or higher and
         * PermissionChecker below that. If the package lookup fails, targetSdkVersion stays 0 and
         * the PermissionChecker branch is used. Below API 23 it always returns true.
         */
        private fun checkCameraPermission(qrCodeScannerActivity: QRCodeScannerActivity): Boolean {
            var hasCameraPermission = true
            var targetSdkVersion = 0
            try {
                val info = qrCodeScannerActivity.packageManager.getPackageInfo(qrCodeScannerActivity.packageName, 0)
                targetSdkVersion = info.applicationInfo.targetSdkVersion
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            if (Build.VERSION.SDK_INT >= 23 && (targetSdkVersion >= 23 && ContextCompat.checkSelfPermission(qrCodeScannerActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || targetSdkVersion < 23 && PermissionChecker.checkSelfPermission(qrCodeScannerActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                hasCameraPermission = false
                ActivityCompat.requestPermissions(qrCodeScannerActivity, arrayOf(Manifest.permission.CAMERA), 202)
            }

            return hasCameraPermission
        }

        /**
         * Only the negative button dismisses the dialog and re-arms scanning; any other button
         * value does nothing.
         */
        private fun handleDialogClick(qrCodeScannerActivity: QRCodeScannerActivity, dialog: DialogInterface, which: Int) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                dialog.dismiss()
                qrCodeScannerActivity.resultHandled = false
            }
        }

        /**
         * Any dismissal, including the back key, re-arms scanning so the next code is handled.
         */
        private fun onDialogDismissed(qrCodeScannerActivity: QRCodeScannerActivity, dialog: DialogInterface) {
            qrCodeScannerActivity.resultHandled = false
        }
    }

    private fun initScanner() {
        setTitleText(getString(R.string.trans0176))

        // 设置自动对焦间隔为2.0s
        scannerView.setAutofocusInterval(2000L)
        // 设置二维码结果回调处理
        scannerView.setOnQRCodeReadListener { result, pointFs ->
            handleScanResult(this, result, pointFs)
        }
        // 设置检查相机权限的回调
        scannerView.setOnCheckCameraPermissionListener {
            checkCameraPermission(this)
        }
    }

    /**
     * Returns early while the dialog is showing, so codes scanned behind it do not stack dialogs.
     * The message and button are set again on every show, and the dismiss listener is attached
     * after show.
     */
    private fun showInvalidDialog() {
        if (null != dialog && dialog!!.isShowing) {
            return
        }

        // 设置对话框的按钮回调处理
        val onclickListener = DialogInterface.OnClickListener { dialog, which ->
            handleDialogClick(this, dialog, which)
        }

        if (null == dialog) {
            dialog = AlertDialog.Builder(this).create()
        }
        dialog?.run {
            setMessage(getString(R.string.trans0183))
            setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.trans0184), onclickListener)
            window?.setWindowAnimations(R.style.dialogWindowAnim)
            show()
            NetworkUtils2.styleDialogButtons(this, this@QRCodeScannerActivity, -1)
            setOnDismissListener { dialog -> onDialogDismissed(this@QRCodeScannerActivity, dialog) }
        }
    }

    /**
     * Starts the camera when this permission-granted callback fires.
     */
    override fun onPermission200Granted() {
        scannerView.startCamera()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code_scanner)

        scannerView = findViewById(R.id.scanner_view)
        coverView = findViewById(R.id.cover_view)

        // 初始化扫描视图
        initScanner()
    }

    override fun onPause() {
        super.onPause()
        scannerView.stopCamera()
    }

    /**
     * Clearing the flag here lets a new scan through after returning from the wait activity or the
     * dialog.
     */
    override fun onResume() {
        super.onResume()
        resultHandled = false
        scannerView.resumeCamera()
    }
}
