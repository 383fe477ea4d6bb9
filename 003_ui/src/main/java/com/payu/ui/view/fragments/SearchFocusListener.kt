/*
 * When the net-banking search field loses focus, non-empty search text sets bankLoading to true,
 * while empty text resets the view model's state.
 */
package com.payu.ui.view.fragments

import android.view.View

class SearchFocusListener(private val netBankingFragment: NetBankingFragment) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        val netBankingViewModel = netBankingFragment.netBankingViewModel
        when {
            // Gaining focus is ignored, and so is a missing view model.
            !hasFocus and (netBankingViewModel != null) -> {
                val text = netBankingFragment.searchText?.text.toString()
                when {
                    text.isNotEmpty() -> netBankingViewModel?.bankLoading?.value = true
                    else -> netBankingViewModel?.resetState()
                }
            }
        }
    }
}
