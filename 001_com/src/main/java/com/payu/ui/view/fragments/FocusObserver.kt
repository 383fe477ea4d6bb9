/*
 * Moves focus to the search field each time the list reports that it is expanded.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class FocusObserver(val fragment: NetBankingFragment) : Observer<Boolean> {
    override fun onChanged(isExpanded: Boolean) {
        if (isExpanded) fragment.searchSourceText?.requestFocus()
    }
}
