package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class BackgroundObserver2(private val accountTypeLayout: AddNetBankingDetailsFragment?): Observer<Int?> {
    
    override fun onChanged(it: Int?) {
        // The value is a drawable resource id; a null value or null fragment throws.
        accountTypeLayout!!.accountTypeRow?.setBackgroundResource(it!!)
        }
}
