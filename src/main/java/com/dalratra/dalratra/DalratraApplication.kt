/*
 * Sets up the application process: it stores a static reference to itself, installs a crash
 * handler that writes the crash to a file, and in the main process only applies the saved theme
 * mode, listens for foreground changes and tracks activities. Activity creation and configuration
 * changes both go through updateLocale, which switches the resources to the first supported
 * language when the current language is not in the supported list. The crash handler keeps the
 * handler that was installed before it and hands every uncaught exception on to that handler after
 * writing the file.
 */
package com.dalratra.dalratra

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.os.Process
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import com.dalratra.dalratra.prefs.ActivityTracker
import com.dalratra.dalratra.util.PrefsStore
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.util.Date
import java.util.Locale

class DalratraApplication : Application(),
    ActivityTracker.ForegroundStateListener {

    /**
     * Live list of activities in creation order: each one is added when it is created and removed
     * when it is destroyed. getActivities returns this same list object.
     */
    private val activities = ArrayList<Activity>()
    /**
     * Saved by installCrashHandler so handleUncaughtException can pass the exception on after
     * logging it.
     */
    private var defaultUncaughtExceptionHandler: Thread.UncaughtExceptionHandler? = null

    override fun onCreate() {
        super.onCreate()

        instance = this

        // Installed before the process check below, so every process of the app writes crash.txt,
        // not only the main one.
        installCrashHandler()

        val myPid = Process.myPid()
        val processName: String = getProcessNameByPid(myPid)!!
        // A process whose name differs from the package name returns here. It keeps the crash
        // handler but gets no theme setup, foreground listener or activity tracking.
        if (!applicationInfo.packageName.equals(processName, ignoreCase = true)) {
            Log.i("DALRATRA_DEBUG", "Application.onCreate: enter the service process: $processName")
            return
        }

        // 32: dark, 16: light, anything else follows the system
        when (PrefsStore.INSTANCE.getInt("themeMode", 0)) {
            32 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            16 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }

        ActivityTracker.getInstance().addForegroundStateListener(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activities.add(activity)

                // Passes no configuration, so updateLocale reads the new activity's own resource
                // configuration and corrects that activity's resources.
                updateLocale(activity, null)
            }

            override fun onActivityDestroyed(activity: Activity) {
                activities.remove(activity)
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
            }
        })
    }

    override fun onTerminate() {
        super.onTerminate()

        ActivityTracker.getInstance().removeForegroundStateListener(this)
    }

    override fun onAppForegroundStateChange(newState: ActivityTracker.ForegroundState) {
        Log.d("DALRATRA_DEBUG", "onAppForegroundStateChange newState= $newState")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Uses the new configuration on the base context, so a language change to an unsupported
        // language is corrected for the application's resources.
        updateLocale(baseContext, newConfig)
    }

    /**
     * Scans the running app processes for a matching pid and returns null when none matches.
     */
    private fun getProcessNameByPid(pid: Int): String? {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val list: List<ActivityManager.RunningAppProcessInfo> = manager.runningAppProcesses
        for (process in list) {
            if (process.pid == pid) {
                return process.processName
            }
        }
        return null
    }

    fun getActivities(): ArrayList<Activity> {
        return activities
    }

    /**
     * Register crash handler to write crash information to file.
     */
    private fun installCrashHandler() {
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            handleUncaughtException(this, thread, e)
        }
    }

    /**
     * A non-null configuration argument wins over the context's. If both are null nothing happens.
     * The locale is changed only when a context is present, because the update is written back
     * through that context's resources.
     */
    private fun updateLocale(context: Context?, _config : Configuration?) {
        val config = _config ?: if (context != null) context.getResources().configuration else null;
        if (config == null) {
            return;
        }

        // From API 24 the first locale of the list is primary. Older versions have only the single
        // locale field.
        var locale : Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.getLocales()[0];
        } else {
            config.locale;
        }

        // For example, with a language outside the list, the locale becomes the first supported
        // language. It is also set as the JVM default, so later default-locale formatting uses it
        // too.
        if (SupportedLanguages.supportedLanguages.contains(locale.language) == false) {
            if (context != null) {
                locale = Locale(SupportedLanguages.supportedLanguages[0]);
                Locale.setDefault(locale);
                config.setLocale(locale);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    config.setLocales(LocaleList(locale))
                } else {
                    config.locale = locale
                }
                context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
            }
        }
    }

    companion object {

        /**
         * Set in onCreate. It stays null until then.
         */
        private var instance: DalratraApplication? = null

        fun getInstance(): DalratraApplication? {
            return instance
        }

        /**
         * Writes the time, the exception text and its stack trace to crash.txt in the app's
         * external files directory. PrintWriter on a File truncates it, so only the latest crash
         * is kept. An IOException is ignored so the previous handler is still called.
         */
        private fun handleUncaughtException(app: DalratraApplication, thread: Thread, e: Throwable) {
            val crashFile = File(app.getExternalFilesDir(null), "crash.txt")
            try {
                val writer = PrintWriter(crashFile)
                writer.println(Date().toString())
                writer.println(e.toString())
                e.printStackTrace(writer)
                writer.close()
            } catch (e2: IOException) {
            }
            app.defaultUncaughtExceptionHandler!!.uncaughtException(thread, e)
        }
    }
}
