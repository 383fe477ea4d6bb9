/*
 * Applies each emitted drawable resource id as the background of the fragment's rlAccountNumber
 * view, and does nothing while that view is null.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class BackgroundResourceObserver3(private val fragment: NetBankingDetailsFragment) :
    Observer<Int> {
    override fun onChanged(value: Int) {
        fragment.rlAccountNumber?.setBackgroundResource(value)
    }
}
