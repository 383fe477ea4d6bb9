/*
 * Stores a non-empty quick-options list in savedModes and publishes the offer-filtered modes;
 * whatever the list holds, it then requests the Sodexo balance through QuickOptionsHandler.
 */
package com.payu.ui.viewmodel

import com.payu.base.models.QuickOptionsModel
import com.payu.ui.SdkUiInitializer

internal class QuickOptionsCallback(private val viewModel: CheckoutViewModel2) : (QuickOptionsModel?) -> Unit {
    override fun invoke(model: QuickOptionsModel?) {
        if (!model?.quickOptionsList.isNullOrEmpty()) {
            model?.quickOptionsList?.let { viewModel.savedModes = it }
            viewModel.paymentModes.value = viewModel.filterSavedModesForOffer(viewModel.savedModes)
        }
        SdkUiInitializer.apiLayer?.getBalanceFromSodexo(QuickOptionsHandler(viewModel))
    }
}
