package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class AdapterRefreshObserver(private val savedCardsFragment: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(isDeleted: Boolean?) {
        // Adapter manage mode mirrors the value; a full refresh redraws every row.
        if (isDeleted!!) {
            savedCardsFragment.adapter?.isManageMode = true
            savedCardsFragment.adapter?.notifyDataSetChanged()
        } else {
            savedCardsFragment.adapter?.isManageMode = false
            savedCardsFragment.adapter?.notifyDataSetChanged()
        }

    }
}
