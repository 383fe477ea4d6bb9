/*
 * Shows or dismisses a single progress dialog kept in a ConnectivityHelper field, so observers on
 * different fragments work on the same dialog.
 */
package com.payu.ui.view.fragments

import android.app.ProgressDialog
import androidx.lifecycle.Observer
import com.payu.ui.R
import com.payu.ui.model.utils.ConnectivityHelper

class ProgressDialogObserver(val fragment: OptionsFragment) : Observer<Boolean> {
    override fun onChanged(show: Boolean) {
        if (show) {
            // Without a context nothing is shown. An existing dialog is reused and shown again
            // rather than creating a second one.
            fragment.context?.let { context ->
                if(ConnectivityHelper.progressDialog == null){
                    ConnectivityHelper.progressDialog = ProgressDialog(context)
                    ConnectivityHelper.progressDialog?.setMessage(context.getString(R.string.payu_please_wait))
                    ConnectivityHelper.progressDialog?.setCancelable(false)
                    ConnectivityHelper.progressDialog?.show()
                }else{
                    ConnectivityHelper.progressDialog?.show()
                }
            }
        } else {
            // The shared reference is cleared after dismissing, so the next true value builds a
            // new dialog with the current fragment's context. A dialog that is not showing is kept
            // as is.
            ConnectivityHelper.progressDialog.let {
                if(it != null && it.isShowing) {
                    ConnectivityHelper.progressDialog?.dismiss()
                    ConnectivityHelper.progressDialog = null
                }
            }
        }
    }
}
