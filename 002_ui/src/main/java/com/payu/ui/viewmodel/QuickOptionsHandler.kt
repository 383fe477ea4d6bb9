/*
 * Runs when quick options arrive: a non-empty list is stored as the view model's savedModes, and
 * its offer-filtered version is published to paymentModes; null or empty input changes nothing.
 */
package com.payu.ui.viewmodel

import com.payu.base.models.QuickOptionsModel

class QuickOptionsHandler(
    private val viewModel: CheckoutViewModel2
) : (QuickOptionsModel?) -> Unit {

    override fun invoke(quickOptions: QuickOptionsModel?) {
        quickOptions?.quickOptionsList?.takeIf { it.isNotEmpty() }?.let { list ->
            quickOptions.let { viewModel.savedModes = list }
            viewModel.paymentModes.value = viewModel.filterSavedModesForOffer(
                viewModel.savedModes
            )
        }
    }
}
