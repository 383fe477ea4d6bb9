/*
 * Mirrors a Boolean LiveData onto the add-card fragment's pay button: true makes it fully opaque
 * and clickable, false half-transparent and disabled.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

internal class AlphaEnabledObserver(private val fragment: AddCardFragment) :
    Observer<Boolean> {
    override fun onChanged(result: Boolean) {
        if (result) {
            fragment.payButton?.alpha = 1f
            fragment.payButton?.isEnabled = true
        } else {
            fragment.payButton?.alpha = 0.5f
            fragment.payButton?.isEnabled = false
        }
    }
}
