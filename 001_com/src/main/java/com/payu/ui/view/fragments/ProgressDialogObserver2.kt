/*
 * Shows or hides a single progress dialog kept in PayuUiHelper.progressDialog. On true it builds a
 * non-cancelable dialog with a please-wait message if none exists and otherwise shows the existing
 * one; without a context nothing happens. On false it dismisses a showing dialog and clears the
 * field, so the next true builds a fresh dialog from the current context.
 */
package com.payu.ui.view.fragments

import android.app.ProgressDialog
import android.content.Context
import androidx.lifecycle.Observer
import com.payu.ui.R
import com.payu.ui.model.utils.PayuUiHelper

class ProgressDialogObserver2(val fragment: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(isVisible: Boolean) {
        val context: Context? = fragment.context

        if (isVisible) {
            if (context != null) {
                if (PayuUiHelper.progressDialog == null) {
                    PayuUiHelper.progressDialog = ProgressDialog(context)

                    PayuUiHelper.progressDialog!!.apply {
                        setMessage(context.getString((R.string.payu_please_wait)))
                        setCancelable(false)
                    }.show()
                } else
                    PayuUiHelper.progressDialog?.show()
            }
        } else {
            // A dialog that exists but is not showing is kept and shown again on the next true.
            if (PayuUiHelper.progressDialog != null && PayuUiHelper.progressDialog!!.isShowing) {
                PayuUiHelper.progressDialog!!.dismiss()
                PayuUiHelper.progressDialog = null
            }
        }
    }
}
