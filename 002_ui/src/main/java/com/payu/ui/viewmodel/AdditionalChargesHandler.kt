/*
 * Applies a fetched convenience-fee and additional-charge response to the view model's selected
 * payment option, then recomputes that option's amounts. The caller supplies two things: a shared
 * reference holding the key that picks fee combinations, and a flag saying whether to apply the
 * response's offer info. The key is read only when the response arrives.
 */
package com.payu.ui.viewmodel

import com.payu.base.models.AdditionalCharge
import com.payu.base.models.CFandAdditionalCharges
import com.payu.base.models.FeeCombinations
import com.payu.base.models.SelectedOfferInfo
import kotlin.jvm.internal.Ref

/**
 * Handler for additional charges fetch response.
 */
internal class AdditionalChargesHandler(
    private val viewModel: CheckoutViewModel2,
    private val selectedKey: Ref.ObjectRef<String?>,
    private val applyOffer: Boolean,
) : Function2<CFandAdditionalCharges, SelectedOfferInfo, Unit> {
    override fun invoke(cfACwrapper: CFandAdditionalCharges, selectedOfferInfo: SelectedOfferInfo) {
        viewModel.loading.value = Event(false)
        val cfAndAc: AdditionalCharge? = cfACwrapper.additionalCharge
        val feeCombinationsMap: Map<String, FeeCombinations>? = cfACwrapper.feeCombinations
        val feeCombinationsSIMap: Map<String, FeeCombinations>? = cfACwrapper.feeCombinationsSi
        if (cfAndAc != null) {
            viewModel.selectedPaymentOption?.additionalCharge = cfAndAc.convenienceFee?.toDoubleOrNull()
            viewModel.selectedPaymentOption?.gstValue = cfAndAc.gst?.toDoubleOrNull()
            viewModel.selectedPaymentOption?.gstPercentageValue = null
        }
        // Fee-combination maps are used only when there is no direct charge, and only if they
        // contain the selected key.
        if (cfAndAc == null && feeCombinationsMap != null && feeCombinationsMap.containsKey(selectedKey.element)) {
            viewModel.selectedPaymentOption?.feeCombinations = feeCombinationsMap[selectedKey.element]
        }

        if (cfAndAc == null && feeCombinationsSIMap != null && feeCombinationsSIMap.containsKey(selectedKey.element)) {
            viewModel.selectedPaymentOption?.feeCombinationsSI = feeCombinationsSIMap[selectedKey.element]
        }
        if (applyOffer) {
            viewModel.setSelectedOffer(selectedOfferInfo)
        }
        viewModel.updateAmountsForOption(viewModel.selectedPaymentOption)
    }
}
