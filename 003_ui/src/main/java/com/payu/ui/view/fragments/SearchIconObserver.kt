/*
 * On true, puts the search hint icon at the start of the net-banking search text. The padding is
 * the 8dp dimension resolved to pixels and truncated to Int. False, null or a missing text view do
 * nothing.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.ui.R

class SearchIconObserver(private val fragment: NetBankingFragment) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        val searchText = fragment.searchText
        if (value == true && searchText != null) {
            searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.payu_search_hint, 0, 0, 0)
            searchText.setCompoundDrawablePadding(fragment.activity!!
                .resources.getDimension(R.dimen.payu_dimen_8dp).toInt())
        }
    }
}
