/*
 * Switches btnPay between enabled at full opacity and disabled at half opacity, so a disabled pay
 * button looks dimmed as well as ignoring taps.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class ViewEnabledObserver(private val fragment: NetBankingDetailsFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value) {
            fragment.btnPay?.alpha = 1.0f
            fragment.btnPay?.isEnabled = true
        } else {
            fragment.btnPay?.alpha = 0.5f
            fragment.btnPay?.isEnabled = false
        }
    }
}
