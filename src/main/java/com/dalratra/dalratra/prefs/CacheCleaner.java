/*
 * Measures and deletes the app's cache-like storage and reports the result to a SelfCenterFragment
 * through its CacheHandler. updateCacheSize adds up the byte sizes of the volley cache, the
 * external cache, the files directory and the webview directory. It formats the total with a
 * binary unit and sends it as message code 7. clearCache empties those same locations plus the
 * databases directory, then sends message code 8. Both use the fragment's host activity as the
 * context, and sizing and deletion share recursive helpers that walk directories with listFiles;
 * clearSession separately resets stored account data.
 */
package com.dalratra.dalratra.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalratra.dalratra.fragment.SelfCenterFragment;
import com.dalratra.dalratra.store.AccountManager;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.text.DecimalFormat;

/**
 * A util class used to manage cache files.
 */
@SuppressLint("SdCardPath")
public final class CacheCleaner {

    public static final CacheCleaner INSTANCE = new CacheCleaner();

    private CacheCleaner() {
    }

    /**
     * Messages go out only when the fragment is a SelfCenterFragment; any other fragment still has
     * its directories walked but receives nothing.
     */
    public void updateCacheSize(Fragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");

        FragmentActivity activity = fragment.getActivity();
        // A detached fragment has no activity, so no sizes are computed and no message is sent.
        if (activity == null)
            return;

        final DecimalFormat df = new DecimalFormat("##0.#");
        // Database files are not counted here, although clearCache deletes them.
        double cacheSize = getExternalCacheSize(activity) + getVolleyCacheSize(activity) + getFilesDirSize(activity) + getWebViewCacheSize(activity);
        String value;
        // Each tier divides by 1024 per step, and the pattern ##0.# keeps at most one decimal.
        // Example: 5,242,880 bytes reaches the MB branch, where 5,242,880 * 100 / 1024 / 1024 =
        // 500, and 500 / 100 formats as "5 MB".
        if (cacheSize < 1024) {
            // Below 1024 the double is concatenated as is, so 512 bytes reads "512.0 Bytes".
            value = cacheSize + " Bytes";
        } else if (cacheSize < 1024 * 1024) {
            // Multiplying and then dividing by 100 cancels out, leaving the plain KB value; 1536
            // bytes becomes 1.5 and formats as "1.5 KB".
            cacheSize = cacheSize * 100 / 1024 / 100;
            value = df.format(cacheSize) + " KB";
        } else if (cacheSize < 1024 * 1024 * 1024) {
            cacheSize = cacheSize * 100 / 1024 / 1024;
            value = df.format(cacheSize / 100) + " MB";
        } else {
            cacheSize = cacheSize * 100 / 1024 / 1024 / 1024;
            value = df.format(cacheSize / 100) + " GB";
        }

        if (fragment instanceof SelfCenterFragment) {
            // A new CacheHandler wraps the fragment for each send, and the formatted string
            // travels in the bundle under extraCacheSize.
            Message msg = new Message();
            msg.what = 7;
            Bundle b = new Bundle();
            b.putString("extraCacheSize", value);
            msg.setData(b);
            new SelfCenterFragment.CacheHandler((SelfCenterFragment) fragment).sendMessage(msg);
        }
    }

    public void clearCache(Fragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");

        FragmentActivity activity = fragment.getActivity();
        if (activity == null)
            return;

        // Each clear helper returns quietly when its target is absent or null, so the remaining
        // locations are still cleared when some do not exist.
        clearVolleyCache(activity);
        clearExternalCache(activity);
        clearFilesDir(activity);
        clearWebViewCache(activity);
        clearWebViewDbFiles(activity);
        clearDatabases(activity);

        if (fragment instanceof SelfCenterFragment) {
            Message msg = new Message();
            // Code 8 carries no data; it only signals that clearing has run.
            msg.what = 8;
            new SelfCenterFragment.CacheHandler((SelfCenterFragment) fragment).sendMessage(msg);
        }
    }

    public void clearSession(FragmentActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        // Stored account data is cleared first, then the session held by AccountManager.
        AccountStorage.Companion.getInstance(activity, null).clear();
        AccountManager.Companion.getInstance().clearSession();
    }

    private long getVolleyCacheSize(Context context) {
        return getFileSize(new File(context.getCacheDir().getAbsolutePath() + File.separator + "volley"));
    }

    private long getExternalCacheSize(Context context) {
        long size = 0;
        // Without mounted external storage the external cache counts as 0 bytes;
        // getExternalCacheDir may also return null, which getFileSize treats as 0.
        if (context != null && Intrinsics.areEqual(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) {
            size = getFileSize(context.getExternalCacheDir());
            return size;
        }
        return size;
    }

    private long getFilesDirSize(Context context) {
        return getFileSize(context.getFilesDir());
    }

    private long getWebViewCacheSize(Context context) {
        return getFileSize(new File("/data/data/" + context.getPackageName() + "/app_webview"));
    }

    /**
     * Recursive byte total: a regular file adds its length and a directory adds the sum of its
     * children. A null argument or a directory that listFiles cannot read counts as 0, and a
     * missing path also yields 0 because File.length returns 0 for it.
     */
    private long getFileSize(File file) {
        long size = 0;

        if (file == null)
            return size;

        if (file.isDirectory()) {
            File[] items = file.listFiles();
            if (items == null)
                return size;

            for (File child : items) {
                size += getFileSize(child);
            }
        } else {
            size += file.length();
        }

        return size;
    }

    private void clearVolleyCache(Context context) {
        deleteRecursively(new File(context.getCacheDir().getAbsolutePath() + File.separator + "volley"));
    }

    private void clearFilesDir(Context context) {
        deleteRecursively(context.getFilesDir());
    }

    private void clearWebViewCache(Context context) {
        deleteRecursively(new File("/data/data/" + context.getPackageName() + "/app_webview"));
    }

    private void clearWebViewDbFiles(Context context) {
        File dbFolder = new File("/data/data/" + context.getPackageName() + "/databases");
        if (dbFolder.exists() && dbFolder.isDirectory()) {
            File[] files = dbFolder.listFiles();
            if (files == null)
                return;

            for (File item : files) {
                // Case-sensitive substring match on entries directly inside databases; a matching
                // directory is removed only if it is already empty, as File.delete requires.
                if (StringsKt.contains(item.getName(), "webview", false))
                    item.delete();
            }
        }
    }

    private void clearExternalCache(Context context) {
        if (Intrinsics.areEqual(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) {
            File externalCache = context.getExternalCacheDir();
            deleteRecursively(externalCache);
        }
    }

    private void clearDatabases(Context context) {
        File database = new File("/data/data/" + context.getPackageName() + "/databases");
        deleteRecursively(database);
    }

    /**
     * Deletes every regular file under the path but leaves the directories themselves in place, so
     * the folder tree survives clearing. A directory that cannot be listed is skipped along with
     * its contents, and failed deletes are ignored.
     */
    private void deleteRecursively(File file) {
        if (file == null || !file.exists())
            return;

        if (file.isDirectory()) {
            File[] items = file.listFiles();
            if (items == null)
                return;

            for (File child : items) {
                deleteRecursively(child);
            }
        } else if (file.isFile()) {
            file.delete();
        }
    }
}
