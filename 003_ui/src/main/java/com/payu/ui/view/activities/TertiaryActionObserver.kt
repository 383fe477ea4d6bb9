/*
 * When true arrives, has the activity bind the offer views inside its bottom sheet view; false
 * does nothing.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer

class TertiaryActionObserver(private val activity: CheckoutActivity) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        when (value) {
            true -> {
                activity.bindOfferViews(activity.bottomSheetView)
            }
            else -> {
            }
        }
    }
}
