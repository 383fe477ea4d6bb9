/*
 * Shows a non-cancelable please-wait dialog while the flag is true, creating it once and storing
 * it on the activity for reuse. It hides the dialog through the activity's dismiss helper when the
 * flag is false.
 */
package com.payu.ui.view.activities

import android.app.ProgressDialog
import androidx.lifecycle.Observer
import com.payu.ui.R

class ProgressDialogObserver(private val activity: CheckoutActivity) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value == true) {
            if (activity.progressDialog == null) {
                activity.progressDialog = ProgressDialog(activity).apply {
                    setMessage(activity.getString(R.string.payu_please_wait))
                    setCancelable(false)
                    show()
                }
            } else {
                activity.progressDialog?.show()
            }
        } else {
            CheckoutActivity.dismissProgressDialog(activity)
        }
    }
}
