package com.payu.ui.view.activities

import android.app.ProgressDialog
import androidx.lifecycle.Observer
import com.payu.ui.R

class ProgressDialogObserver(private val activity: CheckoutActivity) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        when (value) {
            true -> {
                // The dialog is built once and kept on the activity, so later true values reuse
                // it.
                if (activity.progressDialog == null) {
                    activity.progressDialog = ProgressDialog(activity)
                    activity.progressDialog!!.setMessage(activity.getString(R.string.payu_please_wait))
                    // The back key cannot cancel it; only a false value dismisses it here.
                    activity.progressDialog!!.setCancelable(false)
                    activity.progressDialog!!.show()
                } else {
                    activity.progressDialog!!.show()
                }
            }
            else -> {
                CheckoutActivity.dismissProgress(activity)
            }
        }
    }
}
