/*
 * Pushes each emitted PaymentMode list into the saved-cards adapter and redraws it; emissions are
 * ignored while the fragment lacks a shared view model or a context.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.base.models.PaymentMode

class BanksListObserver<T>(private val fragment: SavedCardsFragment) : Observer<ArrayList<PaymentMode>> {
    override fun onChanged(filteredAllNbList: ArrayList<PaymentMode>) {
        if (fragment.sharedViewModel == null || fragment.context == null) return
        if (fragment.cardsAdapter != null) {
            fragment.cardsAdapter?.savedCardsList = filteredAllNbList
        }
        fragment.cardsAdapter?.notifyDataSetChanged()
    }
}
