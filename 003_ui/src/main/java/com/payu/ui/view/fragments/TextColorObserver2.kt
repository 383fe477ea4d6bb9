/*
 * Enables or disables the host's verify-number view and sets its text colour to match.
 */
package com.payu.ui.view.fragments

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.payu.ui.R

class TextColorObserver2(val host: WalletFragment) : Observer<Boolean> {
    override fun onChanged(enableVerifyButton: Boolean) {
        // The enabled state and colour change together: colorPrimary when enabled,
        // payu_color_8f9dbd when disabled. host.context must be non-null.
        if (enableVerifyButton) {
            host.verifyNumberView?.isEnabled = true
            host.verifyNumberView?.setTextColor(
                    ContextCompat.getColor(host.context!!, R.color.one_payu_colorPrimary))
        } else {
            host.verifyNumberView?.isEnabled = false
            host.verifyNumberView?.setTextColor(
                    ContextCompat.getColor(host.context!!, R.color.payu_color_8f9dbd))
        }
    }
}
