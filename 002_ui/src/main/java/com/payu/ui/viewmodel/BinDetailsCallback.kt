/*
 * Handles a card BIN lookup result for a CheckoutViewModel2: clears loading, copies fee
 * combinations and card type onto its state, forwards the BIN info, then applies the returned
 * offer.
 */
package com.payu.ui.viewmodel

import com.payu.base.models.BinBaseDetails

/**
 * Callback to get card option and fee bin info.
 */
internal class BinDetailsCallback(
    private val viewModel: CheckoutViewModel2
) : (BinBaseDetails?) -> Unit {

    override fun invoke(binBaseDetails: BinBaseDetails?) {
        viewModel.run {
            loading.value = Event(false)
            selectedPaymentOption?.feeCombinations = binBaseDetails?.feeCombinations
            selectedPaymentOption?.feeCombinationsSI = binBaseDetails?.feeCombinationsSi
            // getAmountForPaymentMode uses this card type to pick its free-trial key.
            cardType = binBaseDetails?.cardBinInfo?.cardType
            onCardBinInfo(binBaseDetails?.cardBinInfo)
            setSelectedOffer(binBaseDetails?.selectedOfferInfo)
        }
    }
}
