/*
 * Applies each background drawable resource id it receives to the host's confirm-account-number
 * layout, and does nothing while that layout is null.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class BackgroundObserver(val host: AddNetBankingDetailsFragment) : Observer<Int> {
    override fun onChanged(integer: Int) {
        host.confirmAccountNumberLayout?.setBackgroundResource(integer)
    }
}
