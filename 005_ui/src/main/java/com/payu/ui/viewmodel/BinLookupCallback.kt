/*
 * Handles a BIN lookup response: stops loading, copies fee combinations, card type and BIN info
 * onto the checkout view model, then passes on the selected offer. A null response sets the fee
 * fields and card type to null.
 */
package com.payu.ui.viewmodel

import com.payu.base.models.BinBaseDetails

class BinLookupCallback(val viewModel: CheckoutViewModel2) : (Any?) -> Unit {
    override fun invoke(response: Any?) {
        val binBaseDetails = response as BinBaseDetails?
        viewModel.loading.value = Event(false)
        viewModel.selectedPaymentOption?.feeCombinations = binBaseDetails?.feeCombinations
        viewModel.selectedPaymentOption?.feeCombinationsSI = binBaseDetails?.feeCombinationsSi
        viewModel.cardType = binBaseDetails?.cardBinInfo?.cardType
        viewModel.onCardBinInfo(binBaseDetails?.cardBinInfo)
        viewModel.setSelectedOffer(binBaseDetails?.selectedOfferInfo)
    }
}
