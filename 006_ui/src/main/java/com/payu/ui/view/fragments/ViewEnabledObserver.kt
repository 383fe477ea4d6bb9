/*
 * On true, the form's submit view is enabled at full opacity; on false, it is disabled and dimmed
 * to 0.5 alpha. Nothing happens without a submit view.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class ViewEnabledObserver(val fragment: PaymentFormFragment) : Observer<Boolean> {
    override fun onChanged(proceed: Boolean) {
        fragment.submitView?.let {
            if (proceed) {
                it.alpha = 1.0f
                it.isEnabled = true
            } else {
                it.alpha = 0.5f
                it.isEnabled = false
            }
        }
    }
}
