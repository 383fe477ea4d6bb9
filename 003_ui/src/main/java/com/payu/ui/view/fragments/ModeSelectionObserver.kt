/*
 * When the observed flag is false, reloads saved cards using the fragment's saved card height and
 * initiatedFrom; true does nothing.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class ModeSelectionObserver(private val savedCardsFragment: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean?) {
        when {
            !value!! -> savedCardsFragment.cardViewModel?.loadCards(savedCardsFragment.savedCardHeight!!, savedCardsFragment.initiatedFrom)
        }
    }
}
