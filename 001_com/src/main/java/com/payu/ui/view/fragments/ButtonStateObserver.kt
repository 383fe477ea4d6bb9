/*
 * Enables the wallet pay button at full opacity on true, and disables it at half opacity on false.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class ButtonStateObserver(val fragment: WalletFragment) : Observer<Boolean> {
    override fun onChanged(enable: Boolean) {
        fragment.payButton?.run {
            if (enable) {
                alpha = 1f
                isEnabled = true
            } else {
                alpha = 0.5f
                isEnabled = false
            }
        }

    }

}
