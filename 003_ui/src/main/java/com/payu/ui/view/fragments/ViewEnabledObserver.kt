/*
 * Enables the host's pay button at full opacity or disables it at half opacity.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class ViewEnabledObserver(val host: WalletFragment) : Observer<Boolean> {
    override fun onChanged(enabled: Boolean) {
        if (enabled) {
            host.payButton?.apply {
                alpha = 1f
                isEnabled = true
            }
        } else {
            host.payButton?.apply {
                // Half opacity marks the pay button as disabled.
                alpha = 0.5f
                isEnabled = false
            }
        }
    }
}
