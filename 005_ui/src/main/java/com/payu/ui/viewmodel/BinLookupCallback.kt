package com.payu.ui.viewmodel

import com.payu.base.models.BinBaseDetails

class BinLookupCallback(val viewModel: PaymentViewModel) : (Any?) -> Unit {
    override fun invoke(response: Any?) {
        val binBaseDetails = response as BinBaseDetails?
        viewModel.loaderState.value = Event(false)
        viewModel.selectedPaymentOption?.feeCombinations = binBaseDetails?.feeCombinations
        viewModel.selectedPaymentOption?.feeCombinationsSI = binBaseDetails?.feeCombinationsSi
        viewModel.selectedCardType = binBaseDetails?.cardBinInfo?.cardType
        viewModel.onCardBinInfo(binBaseDetails?.cardBinInfo)
        viewModel.applyOffer(binBaseDetails?.selectedOfferInfo)
    }
}
