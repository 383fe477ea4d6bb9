/*
 * Hides the action bar's up arrow when true arrives and shows it when false; with no support
 * action bar, nothing changes.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer

class HideBackButtonObserver(private val activity: CheckoutActivity) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        when (value) {
            true -> {
                (activity).supportActionBar?.setDisplayHomeAsUpEnabled(false)
            }
            else -> {
                (activity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
            }
        }
    }
}
