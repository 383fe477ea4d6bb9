/*
 * When the bank search field loses focus, shows all banks if the field holds text. If it is empty,
 * asks the view model for its error state.
 */
package com.payu.ui.view.fragments

import android.view.View

class SearchFocusListener(
    private val owner: NetBankingFragment
) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        val netBankingViewModel = owner.netBankingViewModel
        if (hasFocus || netBankingViewModel == null) {
            return
        }
        // A missing view or text becomes the string "null"
        val input = owner.searchSourceText?.text.toString()
        // A missing view yields "null", so it also takes this branch.
        if (input.length > 0) {
            netBankingViewModel.isAllBanksVisible.value = true
        } else {
            netBankingViewModel.showErrorState()
        }
    }
}
