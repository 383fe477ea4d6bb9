/*
 * When true arrives, dismisses any progress dialog and then finishes the checkout activity; false
 * is ignored.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer

class FlowCompleteObserver(private val activity: CheckoutActivity) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        when (value) {
            true -> {
                activity.dismissProgressDialog()
                (activity).finish()
            }
            else -> {
            }
        }
    }
}
