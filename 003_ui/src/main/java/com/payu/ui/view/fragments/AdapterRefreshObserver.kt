/*
 * Turns the saved-cards adapter's delete icons on or off from the observed flag and notifies a
 * full data change, so every row rebinds; a null flag throws at the assertion.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class AdapterRefreshObserver(private val savedCardsFragment: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(isDeleted: Boolean?) {
        if (isDeleted!!) {
            savedCardsFragment.cardsAdapter?.showDeleteIcon = true
            savedCardsFragment.cardsAdapter?.notifyDataSetChanged()
        } else {
            savedCardsFragment.cardsAdapter?.showDeleteIcon = false
            savedCardsFragment.cardsAdapter?.notifyDataSetChanged()
        }

    }
}
