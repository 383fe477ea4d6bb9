/*
 * Enables or disables the wallet verify-number view, colouring it one_payu_colorPrimary when
 * enabled and payu_color_8f9dbd when disabled, so its look follows its enabled state.
 */
package com.payu.ui.view.fragments

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.payu.ui.R

class TextEnabledObserver(val fragment: WalletFragment) : Observer<Boolean> {
    override fun onChanged(enable: Boolean) {

        if (enable) {
            fragment.verifyNumberView?.isEnabled = true
            fragment.verifyNumberView?.setTextColor(ContextCompat.getColor(fragment.context!!, R.color.one_payu_colorPrimary))
        } else {
            fragment.verifyNumberView?.isEnabled = false
            fragment.verifyNumberView?.setTextColor(ContextCompat.getColor(fragment.context!!, R.color.payu_color_8f9dbd))
        }

    }

}
