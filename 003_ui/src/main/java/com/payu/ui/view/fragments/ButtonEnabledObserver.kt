/*
 * Enables the pay button at full opacity when the observed flag is true; otherwise it disables the
 * button at half opacity, so it looks inactive.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class ButtonEnabledObserver(private val addCardFragment: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        when {
            value -> {
                addCardFragment.payButton?.alpha = 1f
                addCardFragment.payButton?.isEnabled = true
            }
            else -> {
                addCardFragment.payButton?.alpha = 0.5f
                addCardFragment.payButton?.isEnabled = false
            }
        }
    }
}
