/*
 * Applies each background drawable resource id it receives to the host's account-holder row, and
 * does nothing while that row is null.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class SecondaryBackgroundObserver(val host: AddNetBankingDetailsFragment) : Observer<Int> {
    override fun onChanged(secondaryBackground: Int) {
        host.accountHolderRow?.setBackgroundResource(secondaryBackground)
    }
}
