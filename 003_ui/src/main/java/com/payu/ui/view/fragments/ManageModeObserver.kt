/*
 * Hides the saved-cards top bar while the observed manage flag is true and shows it again when the
 * flag is false.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class ManageModeObserver(private val savedCardsFragment: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean?) {
        when {
            // With add-card hidden and manage-cards shown, the top bar is left as it is, and a
            // null flag does not throw.
            savedCardsFragment.shouldHideAddCard && savedCardsFragment.shouldShowManageCards ->{
            }
            else ->{
                when {
                    value!! -> savedCardsFragment.topBar?.visibility = View.GONE
                    else -> savedCardsFragment.topBar?.visibility = View.VISIBLE
                }
            }
        }
    }
}
