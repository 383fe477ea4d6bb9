package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

// Observer for the scroll offset of transparent layer
class ScrollOffsetObserver(private val fragment: AddNetBankingDetailsFragment) : Observer<Int> {

    // onChanged() is called when scroll offset is changed
    override fun onChanged(verticalOffset: Int?) {
        // Showing the bottom sheet
        fragment.showAccountTypeSheet(verticalOffset!!)
    }
}
