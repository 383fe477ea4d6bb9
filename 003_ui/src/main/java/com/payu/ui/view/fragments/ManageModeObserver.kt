package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class ManageModeObserver(private val savedCardsFragment: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean?) {
        when {
            // With add card hidden and manage cards shown, the header stays as it is.
            savedCardsFragment.hideAddCard!! && savedCardsFragment.showManageCards ->{
            }
            else ->{
                when {
                    value!! -> savedCardsFragment.addNewCardHeader?.visibility = View.GONE
                    else -> savedCardsFragment.addNewCardHeader?.visibility = View.VISIBLE
                }
            }
        }
    }
}
