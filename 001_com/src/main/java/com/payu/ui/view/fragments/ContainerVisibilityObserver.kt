package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class ContainerVisibilityObserver(private val owner: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(hasCards: Boolean) {
        when {
            // The header is left as it is while both flags are set
            owner.shouldHideAddCard && owner.shouldShowManageCards -> { }
            // Saved cards hide the add-card header; with none it is shown.
            hasCards -> owner.topBar?.visibility = View.GONE
            else -> owner.topBar?.visibility = View.VISIBLE
        }
    }
}
