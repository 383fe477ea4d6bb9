package com.payu.ui.view.activities

import android.view.View
import androidx.lifecycle.Observer

class ButtonStateObserver(private val activity: CheckoutActivity) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        // Enabled only when the flag is true and the card error text is GONE; a null error view
        // also disables.
        when (value && (activity.cardErrorText?.visibility == View.GONE)) {
            true -> {
                CheckoutActivity.getPayButton(activity)?.alpha = 1.0f
                CheckoutActivity.getPayButton(activity)?.isEnabled = true
            }
            else -> {
                // The disabled button is dimmed to half opacity.
                CheckoutActivity.getPayButton(activity)?.alpha = 0.5f
                CheckoutActivity.getPayButton(activity)?.isEnabled = false
            }
        }
    }
}
