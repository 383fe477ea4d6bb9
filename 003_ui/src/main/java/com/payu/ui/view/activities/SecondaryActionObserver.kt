/*
 * When true arrives, calls updateOrderSummary on the activity's content view; false does nothing.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer

class SecondaryActionObserver(private val activity: CheckoutActivity) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        when (value) {
            true -> {
                activity.updateOrderSummary(activity.contentView)
            }
            else -> {
            }
        }
    }
}
