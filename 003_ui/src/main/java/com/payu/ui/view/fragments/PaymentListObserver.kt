/*
 * Hands each observed payment-mode list to the saved-cards adapter and refreshes it, but only
 * while the fragment has both a shared view model and a context.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.base.models.PaymentMode

class PaymentListObserver(private val savedCardsFragment: SavedCardsFragment) : Observer<ArrayList<PaymentMode>> {
    override fun onChanged(paymentModes: ArrayList<PaymentMode>?) {
        if (savedCardsFragment.sharedViewModel != null && savedCardsFragment.context != null) {
            savedCardsFragment.cardsAdapter?.savedCardsList = paymentModes!!
            savedCardsFragment.cardsAdapter?.notifyDataSetChanged()
        }
    }
}
