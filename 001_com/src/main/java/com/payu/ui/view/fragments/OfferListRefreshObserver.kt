/*
 * On true, tells the net banking adapter to reset its bank selection; false is ignored.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class OfferListRefreshObserver<T>(private val fragment: NetBankingFragment) : Observer<Boolean> {
    override fun onChanged(t: Boolean) {
        if (t) {
            fragment.netBankingAdapter.setResetBankSelection()
        }
    }
}
