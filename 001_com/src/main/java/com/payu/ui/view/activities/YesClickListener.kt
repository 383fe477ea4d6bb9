/*
 * Confirming the cancel sheet logs a "Yes" choice, then asks the view model to cancel the payment
 * using the activity's fragment stack.
 */
package com.payu.ui.view.activities

import android.view.View
import com.payu.ui.model.utils.CheckoutEventTracker

class YesClickListener(private val activity: CheckoutActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        CheckoutEventTracker.trackConfirmationDialog(
            activity.applicationContext,
            "Yes",
            "Checkout L1"
        )

        activity.viewModel?.cancelPayment(activity.fragmentStack)
    }
}
