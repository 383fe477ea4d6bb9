/*
 * Shows a non-cancelable "please wait" progress dialog when true arrives and dismisses it through
 * the activity when false arrives.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer
import com.payu.ui.R
import com.payu.ui.model.utils.PayUProgressDialog

class ProgressDialogObserver(private val activity: CheckoutActivity) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        when (value) {
            true -> {
                // The dialog is built once and kept on the activity, so later true values show the
                // same instance again.
                if (activity.progressDialog == null) {
                    activity.progressDialog = PayUProgressDialog(activity, null)
                    activity.progressDialog!!.setText(activity.getString(R.string.payu_please_wait))
                    activity.progressDialog!!.setCancelable(false)
                    activity.progressDialog!!.show()
                } else {
                    activity.progressDialog!!.show()
                }
            }
            else -> {
                activity.dismissProgressDialog()
            }
        }
    }
}
