/*
 * Handles the quick options result. It marks the payment as changed and shows loading while saved
 * modes are stored and offer-filtered and the recommended and saved lists are forwarded, then
 * hides loading and fetches the Sodexo balance.
 */
package com.payu.ui.viewmodel

import com.payu.base.models.PaymentMode
import com.payu.base.models.QuickOptionsModel

class QuickOptionsLambda(private val viewModel: CheckoutViewModel2) :
    (QuickOptionsModel?) -> Unit {
    override fun invoke(model: QuickOptionsModel?) {
        viewModel.paymentChanged.value = true
        viewModel.quickPayLoading.value = true
        processQuickPay(model?.quickOptionsList)
        viewModel.onQuickPayModesFetched(model?.recommendedOptionsList)
        viewModel.onSavedOptionsFetched(model?.quickOptionsList)
        viewModel.quickPayLoading.value = false

        viewModel.fetchSodexoBalance();

    }

    private fun processQuickPay(paymentOptions: ArrayList<PaymentMode>?) {
        // A null or empty list clears paymentModes; otherwise savedModes keeps the full list while
        // paymentModes gets the offer-filtered one.
        if (!paymentOptions.isNullOrEmpty()) {
            paymentOptions?.let {
                viewModel.savedModes = it
            }
            val filteredList = paymentOptions?.let {
                viewModel.filterSavedModesForOffer(it)
            }
            viewModel.paymentModes.value = filteredList
        } else {
            viewModel.paymentModes.value = null
        }
    }

}
