/*
 * On completion, dismisses the activity's progress dialog before finishing the activity; a false
 * value does nothing.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer

class FlowCompleteObserver(private val activity: CheckoutActivity) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value == true) {
            CheckoutActivity.dismissProgressDialog(activity)
            activity.finish()
        }
    }
}
