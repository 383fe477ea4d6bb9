/*
 * Builds a loading dialog that shows either a caller-supplied view or the default loader layout
 * with an image and a message. A supplied view is detached from its current parent before it
 * becomes the content. When the context is an Activity, the default layout's image is styled
 * through ViewUtils. Back presses go to the optional listener and do not dismiss the dialog,
 * although setCancelable(true) still lets cancel() work.
 */
package com.payu.ui.model.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.payu.ui.R
import com.payu.ui.model.listeners.onProgressDialogBackPressListener

/**
 * class for making  custom progress dialog
 */
class PayUProgressDialog(
    context: Context?,
    view: View?,
    isLaunchLoader: Boolean = false,
    private val onProgressDialogBackPressListener: onProgressDialogBackPressListener? = null
) :
    Dialog(context!!, R.style.Theme_AppCompat_Light_NoActionBar) {
    private val layout: View
    /**
     * Set only when the default layout is inflated; it stays null for a caller-supplied view.
     */
    var ivProgress: AppCompatImageView? = null
    private var tvMessage: AppCompatTextView? = null
    private val mActivity: Activity?
    fun setText(text: String?) {
        // Has no effect when a custom view was supplied, because tvMessage is then null.
        tvMessage?.text = text
    }

    override fun onBackPressed() {
        onProgressDialogBackPressListener?.onBackPressListener()
    }

    init {
        val inflater = LayoutInflater.from(context)
        // A context that is not an Activity leaves mActivity null; a null context already failed
        // at context!!.
        mActivity = context as? Activity
        if (view != null) {
            layout = view
            // A view can have only one parent, so it is removed first; otherwise setContentView
            // would throw IllegalStateException.
            if (layout.parent != null) {
                (layout.parent as ViewGroup).removeView(layout)
            }
            setContentView(layout)
        } else {
            layout = inflater.inflate(R.layout.payu_loader_layout, null, false)
            setContentView(layout)
            ivProgress = layout.findViewById<View>(R.id.payu_loader) as? AppCompatImageView
            tvMessage = layout.findViewById<View>(R.id.tvMessage) as? AppCompatTextView
            if (mActivity != null) {
                ViewUtils.setPayUDialogSettings(ivProgress, mActivity)
            }
            // Launch mode hides the top message and the footer and shows the processing string in
            // the bottom text.
            if (isLaunchLoader) {
                (layout.findViewById<View>(R.id.tvMessage) as? AppCompatTextView)?.visibility =
                    View.GONE
                (layout.findViewById<View>(R.id.tvMessageBottom) as? AppCompatTextView)?.text =
                    context!!.getString(R.string.payu_loader_processing)
                (layout.findViewById<View>(R.id.tvMessageFooter) as? AppCompatTextView)?.visibility =
                    View.GONE
            }
        }
        this.setCancelable(true)
        this.setCanceledOnTouchOutside(false)
    }
}
