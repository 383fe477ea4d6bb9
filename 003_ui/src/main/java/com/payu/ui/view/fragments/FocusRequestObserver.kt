package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

// Requests focus for the search text if needed
class FocusRequestObserver(private val fragment: NetBankingFragment) : Observer<Boolean> {

    // onChanged function is called whenever search text must be focused
    override fun onChanged(requestFocus: Boolean) {
        // Focus is requested if true value is passed
        if (requestFocus) {
            // A false value does nothing, and focus is never cleared here.
            fragment.searchText?.requestFocus()
        }
    }
}
