/*
 * Stores a non-empty quick options list as the checkout view model's saved modes and publishes the
 * offer-filtered version as its payment modes. A null or empty list changes nothing.
 */
package com.payu.ui.viewmodel

import com.payu.base.models.QuickOptionsModel

class SavedCardsUpdater(private val viewModel: CheckoutViewModel2): (QuickOptionsModel?) -> Unit {

    override fun invoke(quickOptionsModel: QuickOptionsModel?) {
        if (!quickOptionsModel?.quickOptionsList.isNullOrEmpty()){

            quickOptionsModel?.quickOptionsList?.let { viewModel.savedModes = it }
            val savedPaymentModes = viewModel.filterSavedModesForOffer(viewModel.savedModes)
            viewModel.paymentModes.value = savedPaymentModes

        }

    }


}
