/*
 * Drives the AddNetBankingDetailsFragment pay button from a boolean: true makes it fully opaque
 * and enabled, false dims it to half alpha and disables it.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class ViewEnableObserver<T>(private val statusFragment: AddNetBankingDetailsFragment) : Observer<Boolean> {
    override fun onChanged(it: Boolean?) {

        if (it!!) {
            // apply returns the button itself, so isEnabled is set on the same view, and a missing
            // button skips both steps.
            statusFragment.payButton?.apply {
                alpha = 1f
            }?.isEnabled = true

        } else {
            statusFragment.payButton?.apply {
                alpha = .5f
            }?.isEnabled = false
        }
    }

}
