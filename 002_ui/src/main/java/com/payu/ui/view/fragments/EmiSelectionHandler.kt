package com.payu.ui.view.fragments

import com.payu.base.models.EMIOption

class EmiSelectionHandler(private val fragment: AddCardFragment): ((
    selectedEmiOption: EMIOption?,
    tenureText: String,
    totalAmountText: String
) -> Unit) {
    override fun invoke(
        selectedEmiOption: EMIOption?,
        tenureText: String,
        totalAmountText: String
    ) {

        // A null option clears the selection. Charges then go out as a null additional charge and
        // zero GST.
        fragment.baseCardViewModel?.setEmiSelection(
            selectedEmiOption,
            tenureText,
            totalAmountText
        )
        // refreshCheckout makes the checkout recompute its totals with the new EMI charges.
        fragment.checkoutViewModel?.updateEmiCharges(
            additionalCharge = selectedEmiOption?.additionalCharge,
            gstFlatValue = selectedEmiOption?.cardBinInfo?.gstFlatValue ?: 0.0,
            gstPercentageValue = selectedEmiOption?.gstPercentageValue ?: 0.0,
            refreshCheckout = true
        )
    }
}
