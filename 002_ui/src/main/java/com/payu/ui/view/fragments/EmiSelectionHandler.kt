package com.payu.ui.view.fragments

import com.payu.base.models.EMIOption

class EmiSelectionHandler(private val fragment: AddCardFragment): ((
    EMIOption?,
    String,
    String
) -> Unit) {
    override fun invoke(
        selectedEmiOption: EMIOption?,
        tenureText: String,
        totalAmountText: String
    ) {

        // A null option leaves the selection as it is. Charges then go out as a null additional charge and
        // zero GST.
        fragment.viewModel?.selectEmiOption(
            selectedEmiOption,
            tenureText,
            totalAmountText
        )
        // The checkout then recomputes its totals with the new EMI charges.
        fragment.sharedViewModel?.updateAmounts(
            cfFromRes = selectedEmiOption?.additionalCharge,
            taxValFlat = selectedEmiOption?.cardBinInfo?.gstFlatValue ?: 0.0,
            taxValPer = selectedEmiOption?.gstPercentageValue ?: 0.0
        )
    }
}
