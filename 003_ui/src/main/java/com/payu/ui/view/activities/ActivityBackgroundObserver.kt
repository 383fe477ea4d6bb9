/*
 * Sets each observed drawable resource id as the checkout layout's background, when that layout
 * exists.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer

class ActivityBackgroundObserver(private val activity: CheckoutActivity) : Observer<Int> {
    override fun onChanged(value: Int) {
        activity.checkoutLayout?.setBackgroundResource(value)
    }
}
