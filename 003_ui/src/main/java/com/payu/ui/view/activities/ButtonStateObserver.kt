/*
 * Enables the pay button at full opacity only when true arrives and the card error text is GONE.
 * Otherwise it dims the button to half opacity and disables it.
 */
package com.payu.ui.view.activities

import android.view.View
import androidx.lifecycle.Observer

class ButtonStateObserver(private val activity: CheckoutActivity) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        // A null error text view compares as not GONE, so the button is disabled in that case.
        when (value && (activity.cardErrorText?.visibility == View.GONE)) {
            true -> {
                activity.payButton?.alpha = 1.0f
                activity.payButton?.isEnabled = true
            }
            else -> {
                activity.payButton?.alpha = 0.5f
                activity.payButton?.isEnabled = false
            }
        }
    }
}
