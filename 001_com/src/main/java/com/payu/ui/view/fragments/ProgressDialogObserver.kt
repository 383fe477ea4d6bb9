/*
 * Shows or dismisses a non-cancelable "please wait" dialog. The dialog is kept in PayuUiHelper
 * rather than in the fragment, so one instance is created and then reused.
 */
package com.payu.ui.view.fragments

import android.app.ProgressDialog
import androidx.lifecycle.Observer
import com.payu.ui.R
import com.payu.ui.model.utils.PayuUiHelper

class ProgressDialogObserver(private val owner: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(isLoading: Boolean) {
        if (isLoading) {
            // If the fragment has no context, nothing is shown.
            owner.context?.let { context ->
                if (PayuUiHelper.progressDialog == null) {
                    PayuUiHelper.progressDialog = ProgressDialog(context)
                    PayuUiHelper.progressDialog!!.apply {
                        setMessage(context.getString(R.string.payu_please_wait))
                        setCancelable(false)
                        show()
                    }
                } else {
                    PayuUiHelper.progressDialog?.show()
                }
            }
        } else {
            // Only a dialog that is showing is dismissed and cleared. One that exists but is
            // hidden is kept and shown again on the next true value.
            PayuUiHelper.progressDialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                    PayuUiHelper.progressDialog = null
                }
            }
        }
    }
}
