package com.payu.ui.viewmodel

import com.payu.base.models.PaymentOption
import com.payu.base.models.QuickOptionsModel

class QuickOptionsLambda(private val viewModel: CheckoutViewModel2) :
    (QuickOptionsModel?) -> Unit {
    /**
     * The loading flag wraps the synchronous updates, and the wallet balance is fetched only after
     * loading is cleared.
     */
    override fun invoke(model: QuickOptionsModel?) {
        viewModel.paymentChanged.value = true
        viewModel.quickOptionsLoading.value = true
        processQuickPay(model?.quickOptionsList)
        viewModel.updateRecommendedOffers(model?.recommendedOptionsList)
        viewModel.updateVaultState(model?.quickOptionsList)
        viewModel.quickOptionsLoading.value = false

        viewModel.fetchWalletBalance();

    }

    /**
     * A null or empty list clears paymentModes to null. Otherwise the full list becomes
     * sourceOffersList and only the filtered saved modes are published.
     */
    private fun processQuickPay(paymentOptions: ArrayList<PaymentOption>?) {
        if (!paymentOptions.isNullOrEmpty()) {
            paymentOptions?.let {
                viewModel.sourceOffersList = it
            }
            val filteredList = paymentOptions?.let {
                viewModel.filterSavedModes(it)
            }
            viewModel.paymentModes.value = filteredList
        } else {
            viewModel.paymentModes.value = null
        }
    }

}
