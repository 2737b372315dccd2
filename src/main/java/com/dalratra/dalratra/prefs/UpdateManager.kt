/*
 * Checks a server for a newer app version, asks the user to confirm, downloads the APK through
 * DownloadManager and starts the system installer once the download completes. Control runs from
 * checkForUpdate through the server call and UpdateListener, which compares version codes and may
 * show the update dialog; confirming it calls downloadUpdate, and DownloadReceiver later calls
 * installUpdate and then installApk. A single shared instance holds the state: apkCall blocks a
 * second check while one is in flight, and downloadId blocks a second download. The APK file name
 * is saved under "apk name" in PrefsStore so that installApk and retryDownload rebuild the same
 * file path that downloadUpdate used.
 */
package com.dalratra.dalratra.prefs

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.android.volley.Request
import com.laki.wifi.R
import com.dalratra.dalratra.activity.BaseActivity
import com.dalratra.dalratra.model.response.UpdateResponse
import com.dalratra.dalratra.net.DefaultVolleyListener
import com.dalratra.dalratra.net.DistributionChannel
import com.dalratra.dalratra.net.ErrorPrompt
import com.dalratra.dalratra.net.Server
import com.dalratra.dalratra.util.PrefsStore
import com.dalratra.dalratra.view.CenterPopupDialog
import org.apache.commons.lang3.StringUtils
import java.io.File

/**
 * The UpdateManager is responsible for APP update management.
 */
class UpdateManager private constructor(private var activity: Activity) {

    companion object {

        private var instance: UpdateManager? = null

        /**
         * Each call points the shared instance at the given activity, so later dialogs, permission
         * requests and installs use the newest activity; the receiver registered in init stays
         * registered on the first activity only.
         */
        fun getInstance(activity: Activity): UpdateManager {
            if (instance == null) {
                instance = UpdateManager(activity)
            }
            instance!!.activity = activity
            return instance!!
        }
    }

    // Download state tracking
    private var apkCall: Request<*>? = null
    /**
     * -1 means idle; while it is zero or more, checkForUpdate and downloadUpdate only show a toast
     * and return, and DownloadReceiver sets it back to -1 after any matching broadcast.
     */
    private var downloadId: Long = -1
    private val downloadManager: DownloadManager
    /**
     * Kept so that retryDownload can request the same URI again without a new version check.
     */
    private var downloadUri: Uri? = null

    /**
     * Recomputed on every read: on API 28 and up it is the app-specific external directory, which
     * needs no permission; below that it is the external storage root only when write permission
     * is granted, and null otherwise.
     */
    private val downloadDir: File?
        get() {
            var dir: File? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                dir = activity.getExternalFilesDir(null)
            } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                dir = Environment.getExternalStorageDirectory()
            }
            return dir
        }

    /**
     * Registered once, when the instance is created, so a completion broadcast is seen for any
     * download started later.
     */
    init {
        activity.registerReceiver(DownloadReceiver(this),
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    /**
     * Rebuilds the path from the stored "apk name" and downloadDir, the same pair used when the
     * download was queued. From API 24 a file URI cannot be handed to another app, so the file
     * goes through FileProvider with a read grant; FLAG_ACTIVITY_NEW_TASK lets the intent start
     * from a non-activity context.
     */
    private fun installApk(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val apkName = PrefsStore.INSTANCE.getString("apk name")
        val apkFile = File(downloadDir, apkName)
        val uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val packageName = "com.laki.wifi"
            uri = FileProvider.getUriForFile(context, "$packageName.fileProvider", apkFile)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            uri = Uri.fromFile(apkFile)
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        context.startActivity(intent)
    }

    class DownloadReceiver(private val manager: UpdateManager) : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra gives 0, which never equals the idle value -1, so such broadcasts
            // are ignored while no download is active.
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
            if (id != manager.downloadId) {
                Log.v("APP_DEBUG", "Download receiver triggered by another download: expect " + manager.downloadId + ", receive " + id)
                return
            }
            val query = DownloadManager.Query()
            query.setFilterById(manager.downloadId)
            val cursor = manager.downloadManager.query(query)

            // Installs only when the first row reports STATUS_SUCCESSFUL; a failed or missing row
            // falls through, and the id is still cleared below.
            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                manager.installUpdate()
            }
            // Cleared on both success and failure so that a new check or download can start.
            manager.downloadId = -1
        }
    }

    private fun notifyUpToDate(context: Context, silent: Boolean) {
        if (silent) return
        val msg = context.getString(R.string.trans0259)
        if (context is BaseActivity) {
            context.showToast(msg)
        }
    }

    /**
     * Request code 202 is used for the settings screen; that branch does not call installApk, so
     * nothing is installed until installUpdate runs again after the user grants the permission.
     */
    fun installUpdate() {

        //8.0及以上安装应用前需要允许安装未知应用，所以需要跳转至设置安装未知应用的界面
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.packageManager.canRequestPackageInstalls()) {
            val packageUri = Uri.parse("package:" + activity.packageName)
            val intentApk = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri)
            activity.startActivityForResult(intentApk, 202)
        } else {
            installApk(activity)
        }
    }

    /**
     * A running download shows a toast, while an in-flight request is ignored without feedback.
     * The loading popup is shown only when not silent, matching UpdateListener.cleanup, which
     * dismisses it only in that case and then clears apkCall.
     */
    fun checkForUpdate(activity: Activity, silent: Boolean) {
        if (downloadId >= 0) {
            if (activity is BaseActivity) {
                activity.showToast(activity.getString(R.string.trans0265))
            }
            return
        }
        if (apkCall != null) {
            return
        }
        if (!silent) {
            if (activity is BaseActivity) {
                activity.showLoadingPopup(activity.window.decorView)
            }
        }

        apkCall = Server.getInstance().apkLatestVersionGet(UpdateListener(activity, this, silent))
    }

    /**
     * The file name comes from dalratra_apk when version is null or empty, and otherwise from
     * format_update with the version filled in, so version "2.1" gives that format with "2.1"
     * substituted.
     */
    fun downloadUpdate(context: Context?, version: String?, url: Uri) {
        if (downloadId >= 0) {
            if (context is BaseActivity) {
                context.showToast(context.getString(R.string.trans0265))
            }
            return
        }
        downloadUri = url
        val apkName: String
        if (StringUtils.isEmpty(version)) {
            apkName = context!!.getString(R.string.dalratra_apk)
        } else {
            apkName = String.format(context!!.getString(R.string.format_update), version)
        }
        // Saved before any permission check, so a later install or retry finds the same name even
        // if this call returns early.
        PrefsStore.INSTANCE.put("apk name", apkName)
        val downloadDir = downloadDir
        val downloadFile: File
        // When no usable directory exists and write permission is missing, the call either shows a
        // rationale toast or requests the permission with code 201, and in both cases returns
        // without queueing a download.
        if (downloadDir == null || !downloadDir.exists()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (context is BaseActivity) {
                        context.showToast(context.getString(R.string.trans0270))
                    }
                    return
                }

                ActivityCompat.requestPermissions(context,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 201)
                return
            }

            downloadFile = File(downloadDir, apkName)
        } else {
            downloadFile = File(downloadDir, apkName)
        }
        // The returned value becomes downloadId, which DownloadReceiver compares against
        // EXTRA_DOWNLOAD_ID.
        downloadId = DistributionChannel.INSTANCE.download(context, url, downloadFile, downloadManager)
    }

    /**
     * Downloads the APK again from the last requested URI.
     */
    fun retryDownload(context: Context) {
        // Does nothing until downloadUpdate has stored a URI; unlike downloadUpdate, it does not
        // check downloadId before queueing.
        if (downloadUri == null) {
            return
        }
        val dir = downloadDir
        val apkName = PrefsStore.INSTANCE.getString("apk name")
        downloadId = DistributionChannel.INSTANCE.download(context, downloadUri!!, File(dir, apkName!!), downloadManager)
    }

    private fun showUpdateDialog(context: Context?, version: String?, changeLog: String?, url: Uri) {
        // Returns when context is null or its activity is finishing; a non-null context is assumed
        // to be an Activity.
        if (context == null || (context as Activity).isFinishing) return
        val dialog = CenterPopupDialog(context, context.getString(R.string.trans0124),
                R.drawable.img_update, null, String.format(context.getString(R.string.trans0263), version),
                context.getString(R.string.trans0262), null, true)
        dialog.setPositiveClickListener { onUpdateConfirmed(dialog, context, version, url, it) }

        // Outside touches and back are both disabled, so the dialog closes only through its
        // buttons.
        dialog .setCanceledOnTouchOutside(false)
        dialog .setCancelable(false)
        dialog.show()
        dialog.setPositiveTextColor()
    }

    private fun onUpdateConfirmed(dialog: CenterPopupDialog,
                                  context: Context, version: String?, url: Uri, v: View) {
        dialog.dismiss()
        downloadUpdate(context, version, url)
    }

    /**
     * Callback for the version check; silent decides whether the popup, toast and error prompt are
     * shown.
     */
    private class UpdateListener(private val activity: Activity,
                                 private val manager: UpdateManager, private val silent: Boolean) : DefaultVolleyListener<UpdateResponse>(activity) {

        override fun cleanup() {
            if (!silent) {
                (activity as BaseActivity).dismissPopup()
            }
            // Clearing apkCall here is what lets checkForUpdate send another request.
            manager.apkCall = null
        }

        override fun onSuccess(response: UpdateResponse) {
            if (activity.isFinishing || response.versionResponse == null) return
            val versionInfo = response.versionResponse
            try {
                val version: Int
                val versionConfig = versionInfo!!.versionCode
                val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                // On API 28 and up the long version code is truncated to Int for the comparison.
                version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode.toInt()
                } else {
                    packageInfo.versionCode
                }

                // For example, installed 41 against server 42 shows the dialog, while installed 42
                // against 42 reports up to date, with the toast shown only when not silent.
                if (version >= versionConfig) {
                    manager.notifyUpToDate(activity, silent)
                } else {
                    val url = Uri.parse(versionInfo.url)
                    val newVersionName = versionInfo.versionName
                    val changeLog = versionInfo.changeLog
                    manager.showUpdateDialog(activity, newVersionName, changeLog, url)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("APP_DEBUG", "Failed to get current version code", e)
                // A missing package entry is handled the same way as being up to date.
                manager.notifyUpToDate(activity, silent)
            }
        }

        override fun onFailure(errorPrompt: ErrorPrompt) {
            Log.w("APP_DEBUG", "Failed to get update infos:" + errorPrompt.errorCode!!)
            // Silent checks only log the failure; otherwise the default DefaultVolleyListener
            // handling runs.
            if (silent) return
            super.onFailure(errorPrompt)
        }

        override fun onCancel() {}

    }
}
