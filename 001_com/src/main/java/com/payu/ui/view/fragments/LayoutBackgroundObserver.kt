/*
 * Sets the account holder name row's background to each emitted drawable resource ID.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class LayoutBackgroundObserver<T>(private val fragment: NetBankingDetailsFragment) : Observer<Int> {
    override fun onChanged(t: Int) {
        fragment.rlAccountHolderName?.setBackgroundResource(t)
    }
}
