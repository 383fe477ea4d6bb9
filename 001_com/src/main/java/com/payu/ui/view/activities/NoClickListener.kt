package com.payu.ui.view.activities

import android.view.View
import com.payu.ui.model.utils.CheckoutEventTracker

class NoClickListener(private val activity: CheckoutActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        CheckoutEventTracker.trackConfirmationDialog(
            activity.applicationContext,
            "No",
            "Checkout L1"
        )

        // Declining closes the cancel sheet: the activity dismisses its bottom sheet when gvLoading
        // turns true. Setting value directly must happen on the main thread.
        activity.viewModel?.gvLoading?.value = true
    }
}
