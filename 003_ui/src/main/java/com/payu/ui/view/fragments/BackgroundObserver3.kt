package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

// Updates the background of the account number layout
class BackgroundObserver3(private val fragment: AddNetBankingDetailsFragment) : Observer<Int> {

    // onChanged() is called whenever the background resource changes
    override fun onChanged(backgroundResource: Int?) {

        // Setting the bacground
        fragment.accountNumberRow?.setBackgroundResource(backgroundResource!!)
    }
}
