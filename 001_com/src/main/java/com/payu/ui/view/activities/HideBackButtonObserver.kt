/*
 * Toggles the action bar's up arrow: true hides it and false shows it, with no change when there
 * is no support action bar.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer

class HideBackButtonObserver(private val activity: CheckoutActivity) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value == true) {
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        } else {
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }
}
