/*
 * Passes a chosen EMI option with its tenure and total-amount texts to the view model's
 * selectEmiOption, when a view model exists.
 */
package com.payu.ui.view.fragments

import com.payu.base.models.EMIOption

internal class EmiTenureSelectionHandler(private val owner: AddCardFragment) : (EMIOption?, String, String) -> Unit {

    override fun invoke(emiOption: EMIOption?, tenureText: String, totalAmountText: String) {
        owner.viewModel?.selectEmiOption(emiOption, tenureText, totalAmountText)
    }
}
