package com.payu.ui.view.activities

import android.view.View
import androidx.lifecycle.Observer

internal class PayButtonStateObserver(
    private val activity: CheckoutActivity
) : Observer<Boolean> {
    override fun onChanged(isCvvValid: Boolean) {
        // Enable pay button only if CVV is valid AND the card error is gone
        val isCardErrorVisible = activity.cardErrorText?.visibility != View.GONE
        // When the button is disabled it is also dimmed to half opacity.
        if (isCvvValid && activity.cardErrorText != null && !isCardErrorVisible) {
            activity.payButton?.alpha = 1f
            activity.payButton?.isEnabled = true
        } else {
            activity.payButton?.alpha = 0.5f
            activity.payButton?.isEnabled = false
        }
    }
}
