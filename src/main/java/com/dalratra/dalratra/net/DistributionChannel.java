/*
 * Enqueues a download of a URI into a given file through Android's DownloadManager and returns its
 * id.
 */
package com.dalratra.dalratra.net;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.laki.wifi.R;
import com.dalratra.dalratra.activity.BaseActivity;

import java.io.File;

public final class DistributionChannel {

    public static final DistributionChannel INSTANCE = new DistributionChannel();

    private DistributionChannel() {
    }

    public final long download(Context context, Uri uri, File downloadFile,
                               DownloadManager downloadManager) {
        // Removes any earlier copy at the destination; the result is ignored, so a missing file is
        // fine.
        downloadFile.delete();
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDestinationUri(Uri.fromFile(downloadFile));
        // 1 is VISIBILITY_VISIBLE_NOTIFY_COMPLETED: the notification shows during and after the
        // download.
        request.setNotificationVisibility(1);
        // Only a BaseActivity gets the toast; other contexts enqueue silently.
        if (context instanceof BaseActivity){
            BaseActivity base_activity=((BaseActivity) context);

            String mesString=context.getString(R.string.trans0264);
            base_activity.showToast(mesString);
        }

        return downloadManager.enqueue(request);
    }
}
