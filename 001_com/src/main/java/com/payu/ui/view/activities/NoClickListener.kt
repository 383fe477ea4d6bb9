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

        // Declining re-shows the summary. Setting value directly must happen on the main thread.
        activity.viewModel?.summaryVisibleLiveData?.value = true
    }
}
