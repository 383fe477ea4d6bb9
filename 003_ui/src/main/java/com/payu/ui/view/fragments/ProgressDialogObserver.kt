/*
 * Shows or dismisses one non-cancelable please-wait dialog kept in the shared
 * UiUtils.progressDialog field. Any other code that uses that field sees the same instance.
 */
package com.payu.ui.view.fragments

import android.app.ProgressDialog
import androidx.lifecycle.Observer
import com.payu.ui.R
import com.payu.ui.model.utils.UiUtils

class ProgressDialogObserver(val host: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(isShow: Boolean) {
        if (isShow) {
            // If the host has no context, nothing is shown.
            host.context?.let {
                if (UiUtils.progressDialog == null) {
                    UiUtils.progressDialog = ProgressDialog(it)
                    UiUtils.progressDialog!!.setMessage(it.getString(R.string.payu_please_wait))
                    UiUtils.progressDialog!!.setCancelable(false)
                    UiUtils.progressDialog!!.show()
                } else {
                    // The existing dialog is reused, so two true values in a row still give one
                    // dialog.
                    UiUtils.progressDialog?.show()
                }
            }
        } else {
            UiUtils.progressDialog?.let {
                // A dialog that is not showing is kept, not cleared.
                if (it.isShowing) {
                    it.dismiss()
                    UiUtils.progressDialog = null
                }
            }
        }
    }
}
