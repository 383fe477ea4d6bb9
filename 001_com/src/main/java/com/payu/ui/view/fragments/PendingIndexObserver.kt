/*
 * Reloads the saved cards once the pending flag turns false, passing the fragment's card height
 * and initiatedFrom.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class PendingIndexObserver(private val owner: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(isPending: Boolean) {
        if (!isPending) {
            owner.cardViewModel?.loadCards(owner.savedCardHeight!!, owner.initiatedFrom)
        }
    }
}
