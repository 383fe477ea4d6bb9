/*
 * Reacts to a Boolean loading flag by disabling the installment text and the EMI installment
 * layout of an AddCardFragment while loading is true.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

internal class ButtonEnabledObserver(private val fragment: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(loading: Boolean) {
        fragment.selectInstallmentText?.isEnabled = !loading
        fragment.emiInstallmentLayout?.isEnabled = !loading
        fragment.setEmiEnabled(loading)
    }
}
